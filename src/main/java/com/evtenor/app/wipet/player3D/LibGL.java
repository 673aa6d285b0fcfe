/*
 * Declares the Java entry points to the native render libraries "dc" and "gl". It also defines int
 * constants for performance level, aspect, style and render mode. Apart from these constants the
 * class has no Java logic. InitRender returns a long, and every other native method takes a long
 * lEyeCtxId as its first argument, so only native code decides what that number refers to. Richer
 * arguments travel as the public-field classes of this package: OverlayInfo, AddonInfo,
 * SubViewPortInfo, ZoomVRInfo and GDataInfo.
 */
package com.evtenor.app.wipet.player3D;

/**
 * Unlike XW, this class has an implicit public constructor and no getInst, so any number of
 * instances can exist. All of them share the libraries loaded by the static block.
 */
public class LibGL {
    public static final int PERFORM_HIGH = 0;
    public static final int PERFORM_MEDIUM = 1;
    public static final int PERFORM_LOW = 2;

    public static final int ASPECT_11_CAMO = 0;
    public static final int ASPECT_43_WIPET = 1;
    public static final int ASPECT_21_CAMO = 2;

    /**
     * STYLE_NONE is 0 and the styles run from 1 to 9. GetStyle and SetStyle pass the style as a
     * plain int, so nothing on the Java side stops a value outside this range.
     */
    public static final int STYLE_NONE = 0;
    public static final int STYLE_ORIGINAL = 1;
    public static final int STYLE_FLEETINGTIME = 2;
    public static final int STYLE_RETRO = 3;
    public static final int STYLE_CLASSICAL = 4;
    public static final int STYLE_BLACKWHITE = 5;
    public static final int STYLE_SKETCH = 6;
    public static final int STYLE_BEAUTIFY = 7;
    public static final int STYLE_SHARPEN = 8;
    public static final int STYLE_CAR = 9;

    public static final int RENDER_MODE_DISC = 0;
    public static final int RENDER_MODE_EXPAND = 1;
    public static final int RENDER_MODE_2SIDES = 2;
    public static final int RENDER_MODE_CYLINDER_OUTSIDE = 3;
    public static final int RENDER_MODE_CYLINDER_INSIDE = 4;
    public static final int RENDER_MODE_SPHERE_OUTSIDE = 5;
    public static final int RENDER_MODE_SPHERE_INSIDE = 6;
    public static final int RENDER_MODE_POINT = 7;
    public static final int RENDER_MODE_H5 = 8;
    public static final int RENDER_MODE_ASTEROID = 9;
    public static final int RENDER_MODE_CUSTOMIZE = 10;

    static {
        // Loads dc before gl, once, when the class initializes. If either library cannot be found,
        // an UnsatisfiedLinkError is thrown and the native methods cannot be used.
        System.loadLibrary("dc");
        System.loadLibrary("gl");
    }
    public native long InitRender();

    public native void SetResolution(long lEyeCtxId, int w, int h);

    public native boolean OnSurfaceChange(long lEyeCtxId, int w, int h);
    /**
     * Has the same signature as UnInitRenderWithoutDC, so the Java side cannot tell the two apart;
     * what each one releases is decided natively.
     */
    public native void UnInitRender(long lEyeCtxId);
    public native void UnInitRenderWithoutDC(long lEyeCtxId);

    public native boolean OnDrawFrame(long lEyeCtxId);
    public native void SetImageTexture(long lEyeCtxId, int w, int h);
    public native void SetVideoTexture(long lEyeCtxId, int w, int h);
    public native void SetWaterMarkTexture(long lEyeCtxId, int w, int h);
    public native void SetLogoTexture(long lEyeCtxId, int w, int h);
    public native void Zoom(long lEyeCtxId, float s, int x, int y);

    public native void Move2(long lEyeCtxId, float dx, float dy);
    public native void Move3(long lEyeCtxId, float dx, float dy, float dz);

    /**
     * Native code can read the public fields of each OverlayInfo through JNI by name, so renaming
     * or retyping texID, x, y, w or h may break this call.
     */
    public native void EnableOverlay(long lEyeCtxId, boolean bEnable, OverlayInfo []pInfo);

    public native void MoveTo(long lEyeCtxId, int x, int y);
    public native void EnableWaterMark(long lEyeCtxId, boolean bEnable, int w, int h, int x, int y);

    public native void SwitchSide(long lEyeCtxId, int s);

    public native void SaveLenFrontThetaZ(long lEyeCtxId);
    public native void AdjustPosition(long lEyeCtxId);

    public native float GetX(long lEyeCtxId);
    public native float GetY(long lEyeCtxId);
    public native float GetZ(long lEyeCtxId);
    public native float GetFovy(long lEyeCtxId);

    public native void SetXYZ(long lEyeCtxId, float x, float y, float z);
    public native byte[] GetState(long lEyeCtxId);
    public native void SetModelState(long lEyeCtxId, byte[] state);
    public native void SetFovy(long lEyeCtxId, float fovy);

    public native void SetAspect(long lEyeCtxId, int aspect, int res);
    public native void SetHue(long lEyeCtxId, float hue);
    public native void SetBrightness(long lEyeCtxId, float bri);
    public native void SetSaturation(long lEyeCtxId, float sat);
    public native void SetContrast(long lEyeCtxId, float con);
    public native void SetSharpen(long lEyeCtxId, float pec);
    public native void SetBeautify(long lEyeCtxId, float ben);

    public native float GetHue(long lEyeCtxId);
    public native float GetBrightness(long lEyeCtxId);
    public native float GetSaturation(long lEyeCtxId);
    public native float GetContrast(long lEyeCtxId);
    public native float GetSharpen(long lEyeCtxId);
    public native float GetBeautify(long lEyeCtxId);
    public native void SetSTMatrix(long lEyeCtxId, float[] stMatrix);

    public native void Set360Expand(long lEyeCtxId, float midx, float midy, float radius);
    public native boolean SetRenderMode(long lEyeCtxId, int mode);
    public native void SetVR(long lEyeCtxId, boolean vr, float screenWidth);

    /**
     * Any values beyond the boolean can reach the caller only through the fields of pState.
     */
    public native boolean GetZoomVRState(long lEyeCtxId, ZoomVRInfo pState);
    public native void SetZoomVR(long lEyeCtxId, ZoomVRInfo pInfo);

    public native void SetOrgPos(long lEyeCtxId, int yaw, int pitch);
    public native int GetLensDir(long lEyeCtxId);

    public native void SetMediaAspect(long lEyeCtxId, int aspect);
    public native void SetMediaType(long lEyeCtxId, boolean bMovie);

    public native void SetAddonImages(long lEyeCtxId, AddonInfo [] pImg);

    //Picture-in-picture
    public native void SetPIPFrameTexture(long lEyeCtxId, int w, int h);
    /**
     * No separate count is passed, so the length of the array is the only count the native side
     * gets.
     */
    public native void EnablePIP(long lEyeCtxId, boolean bEnable, SubViewPortInfo [] pState);
    public native void SetPIPFocus(long lEyeCtxId, int focus);
    /**
     * Returns void, so whatever it reports for the focus index reaches the caller only through the
     * fields of pState, which must be an existing object.
     */
    public native void GetPIPState(long lEyeCtxId, int focus, SubViewPortInfo pState);
    public native int GetStyle(long lEyeCtxId);
    public native void SetStyle(long lEyeCtxId, int style);

    public native byte[] GetShareImage2(long lEyeCtxId, int planeW, int planeH, int capW, int capH, int ViewPort);
    public native byte[] GetShareImage4(long lEyeCtxId, int ViewPort);
    public native int GetModel(long lEyeCtxId);
    public native void SetDevicePerformance(long lEyeCtxId, int nPerf);   //0:High  1:Medium 2:Low
    public native byte[] GetStyledDisc(long lEyeCtxId, int ViewPort);
    public native boolean DrawEIS(long lEyeCtxId, GDataInfo gdata);
    public native byte[] OutputDbgData(long lEyeCtxId, String strFileName);
}
