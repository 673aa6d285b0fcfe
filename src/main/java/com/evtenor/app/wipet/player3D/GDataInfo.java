/*
 * Public-field record that LibGL.DrawEIS receives on each call.
 */
package com.evtenor.app.wipet.player3D;

public class GDataInfo {
    public short x, y, z;
    public short ax, ay, az;
    public float fps;
    public int frameIndex;
}
