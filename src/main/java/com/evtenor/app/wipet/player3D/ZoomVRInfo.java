/*
 * Holds zoom VR settings exchanged with LibGL.GetZoomVRState and SetZoomVR.
 */
package com.evtenor.app.wipet.player3D;

public class ZoomVRInfo {
    public boolean bConfig;
    public boolean bZoomVR;

    public float screenWidth;
    public float EyeSep;
    public float VRAspect;

    public int yOffset;

    public int xl, yl;
    public int xr, yr;
    public int width, height;

    /**
     * Copies every field except bConfig and bZoomVR, which keep their current values; a null info
     * throws NullPointerException.
     */
    public void setLocalValue(ZoomVRInfo info) {
        screenWidth = info.screenWidth;
        EyeSep = info.EyeSep;
        VRAspect = info.VRAspect;

        yOffset = info.yOffset;
        xl = info.xl;
        yl = info.yl;
        xr = info.xr;
        yr = info.yr;
        width = info.width;
        height = info.height;
    }
}
