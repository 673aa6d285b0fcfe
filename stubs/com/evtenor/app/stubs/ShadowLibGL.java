package com.evtenor.app.stubs;

import com.evtenor.app.wipet.player3D.LibGL;
import com.evtenor.app.wipet.player3D.OverlayInfo;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;
import com.evtenor.app.wipet.player3D.ZoomVRInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the panorama renderer: the native libraries "dc" and "gl" behind
 * com.evtenor.app.wipet.player3D.LibGL. It keeps, per handle, what is set on it (model, angles, zoom,
 * filters, style, textures, viewports, PIP, VR zoom...) so that the getters give it back; it draws nothing.
 */
@Implements(LibGL.class)
public class ShadowLibGL {

    /** What one render handle holds. Public so that tests and other stand-ins can read it. */
    public static class State {
        public int width, height;            // SetResolution / OnSurfaceChange
        public int aspect, aspectRes, mediaAspect;
        public boolean movie;
        public int videoTarget, videoTexture, imageTarget, imageTexture;
        public int waterMarkTexture, logoTexture, pipTexture;
        public boolean waterMark;
        public int[] waterMarkRect = new int[4];
        public OverlayInfo[] overlays;
        public float x, y, z, fovy = 65;
        public int model = 6, lensDir, style, performance;
        public int orgYaw, orgPitch;
        public float hue = 0.5f, brightness = 0.5f, saturation = 0.5f, contrast = 0.5f, sharpen = 0.5f, beautify;
        public float[] stMatrix;
        public ZoomVRInfo zoomVR = new ZoomVRInfo();
        public boolean pip;
        public SubViewPortInfo[] viewPorts;
        public int pipFocus;
        public volatile long frames;         // OnDrawFrame calls
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, State> HANDLES = new ConcurrentHashMap<>();
    private static final int STATE_LENGTH = SubViewPortInfo.ModelStateBufLength;

    /** Skips System.loadLibrary("dc"/"gl"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The state of a live handle, or null. */
    public static State state(long handle) {
        return HANDLES.get(handle);
    }

    /** The handles now alive. */
    public static Map<Long, State> handles() {
        return HANDLES;
    }

    private static State s(long h) {
        State st = HANDLES.get(h);
        return st != null ? st : new State(); // a dead handle takes calls and keeps nothing
    }

    @Implementation
    public long InitRender() {
        long h = NEXT.getAndIncrement();
        State st = new State();
        st.zoomVR.screenWidth = 0;
        st.zoomVR.EyeSep = 0.06f;
        st.zoomVR.VRAspect = 1f;
        HANDLES.put(h, st);
        return h;
    }

    @Implementation
    public void SetResolution(long h, int w, int hh) {
        State st = s(h);
        st.width = w;
        st.height = hh;
    }

    @Implementation
    public boolean OnSurfaceChange(long h, int w, int hh) {
        State st = s(h);
        st.width = w;
        st.height = hh;
        return HANDLES.containsKey(h);
    }

    @Implementation
    public void UnInitRender(long h) {
        HANDLES.remove(h);
    }

    @Implementation
    public void UnInitRenderWithoutDC(long h) {
        HANDLES.remove(h);
    }

    @Implementation
    public boolean OnDrawFrame(long h) {
        State st = HANDLES.get(h);
        if (st == null) {
            return false;
        }
        st.frames++;
        return true;
    }

    @Implementation
    public void SetImageTexture(long h, int target, int tex) {
        s(h).imageTarget = target;
        s(h).imageTexture = tex;
    }

    @Implementation
    public void SetVideoTexture(long h, int target, int tex) {
        s(h).videoTarget = target;
        s(h).videoTexture = tex;
    }

    @Implementation
    public void SetWaterMarkTexture(long h, int target, int tex) {
        s(h).waterMarkTexture = tex;
    }

    @Implementation
    public void SetLogoTexture(long h, int target, int tex) {
        s(h).logoTexture = tex;
    }

    /** Pinch: the field of view shrinks as s grows, kept within 10..150 degrees. */
    @Implementation
    public void Zoom(long h, float scale, int x, int y) {
        State st = s(h);
        if (scale > 0) {
            st.fovy = clamp(st.fovy / scale, 10, 150);
        }
    }

    /** Drag: turns the view (x yaw, y pitch within -90..90). */
    @Implementation
    public void Move2(long h, float dx, float dy) {
        State st = s(h);
        st.x = wrap(st.x + dx);
        st.y = clamp(st.y + dy, -90, 90);
    }

    @Implementation
    public void Move3(long h, float dx, float dy, float dz) {
        State st = s(h);
        st.x = wrap(st.x + dx);
        st.y = clamp(st.y + dy, -90, 90);
        st.z = wrap(st.z + dz);
    }

    @Implementation
    public void EnableOverlay(long h, boolean enable, OverlayInfo[] info) {
        s(h).overlays = enable ? info : null;
    }

    /** Turns the view to look at the screen point (x, y). */
    @Implementation
    public void MoveTo(long h, int x, int y) {
        State st = s(h);
        if (st.width > 0 && st.height > 0) {
            st.x = wrap(st.x + (x - st.width / 2f) * st.fovy / st.height);
            st.y = clamp(st.y + (y - st.height / 2f) * st.fovy / st.height, -90, 90);
        }
    }

    @Implementation
    public void EnableWaterMark(long h, boolean enable, int w, int hh, int x, int y) {
        State st = s(h);
        st.waterMark = enable;
        st.waterMarkRect = new int[]{w, hh, x, y};
    }

    @Implementation
    public void SwitchSide(long h, int side) {
        s(h).lensDir = side;
    }

    @Implementation
    public void SaveLenFrontThetaZ(long h) {
    }

    @Implementation
    public void AdjustPosition(long h) {
    }

    @Implementation
    public float GetX(long h) {
        return s(h).x;
    }

    @Implementation
    public float GetY(long h) {
        return s(h).y;
    }

    @Implementation
    public float GetZ(long h) {
        return s(h).z;
    }

    @Implementation
    public float GetFovy(long h) {
        return s(h).fovy;
    }

    @Implementation
    public void SetXYZ(long h, float x, float y, float z) {
        State st = s(h);
        st.x = x;
        st.y = y;
        st.z = z;
    }

    /** The model state as a 70-byte block (angles, fov, model, lens side, filters, style). */
    @Implementation
    public byte[] GetState(long h) {
        State st = s(h);
        ByteBuffer b = ByteBuffer.allocate(STATE_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        b.putFloat(st.x).putFloat(st.y).putFloat(st.z).putFloat(st.fovy);
        b.putInt(st.model).putInt(st.lensDir).putInt(st.style);
        b.putFloat(st.hue).putFloat(st.brightness).putFloat(st.saturation).putFloat(st.contrast)
                .putFloat(st.sharpen).putFloat(st.beautify);
        return b.array();
    }

    @Implementation
    public void SetModelState(long h, byte[] state) {
        if (state == null || state.length < 52) {
            return;
        }
        State st = s(h);
        ByteBuffer b = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN);
        st.x = b.getFloat();
        st.y = b.getFloat();
        st.z = b.getFloat();
        st.fovy = b.getFloat();
        st.model = b.getInt();
        st.lensDir = b.getInt();
        st.style = b.getInt();
        st.hue = b.getFloat();
        st.brightness = b.getFloat();
        st.saturation = b.getFloat();
        st.contrast = b.getFloat();
        st.sharpen = b.getFloat();
        st.beautify = b.getFloat();
    }

    @Implementation
    public void SetFovy(long h, float fovy) {
        s(h).fovy = fovy;
    }

    @Implementation
    public void SetAspect(long h, int aspect, int res) {
        s(h).aspect = aspect;
        s(h).aspectRes = res;
    }

    @Implementation
    public void SetHue(long h, float v) {
        s(h).hue = v;
    }

    @Implementation
    public void SetBrightness(long h, float v) {
        s(h).brightness = v;
    }

    @Implementation
    public void SetSaturation(long h, float v) {
        s(h).saturation = v;
    }

    @Implementation
    public void SetContrast(long h, float v) {
        s(h).contrast = v;
    }

    @Implementation
    public void SetSharpen(long h, float v) {
        s(h).sharpen = v;
    }

    @Implementation
    public void SetBeautify(long h, float v) {
        s(h).beautify = v;
    }

    @Implementation
    public float GetHue(long h) {
        return s(h).hue;
    }

    @Implementation
    public float GetBrightness(long h) {
        return s(h).brightness;
    }

    @Implementation
    public float GetSaturation(long h) {
        return s(h).saturation;
    }

    @Implementation
    public float GetContrast(long h) {
        return s(h).contrast;
    }

    @Implementation
    public float GetSharpen(long h) {
        return s(h).sharpen;
    }

    @Implementation
    public float GetBeautify(long h) {
        return s(h).beautify;
    }

    @Implementation
    public void SetSTMatrix(long h, float[] m) {
        s(h).stMatrix = m == null ? null : m.clone();
    }

    @Implementation
    public boolean SetRenderMode(long h, int mode) {
        if (mode < LibGL.RENDER_MODE_DISC || mode > LibGL.RENDER_MODE_CUSTOMIZE) {
            return false;
        }
        s(h).model = mode;
        return true;
    }

    /** Copies the VR zoom geometry into pState; true when the handle is alive. */
    @Implementation
    public boolean GetZoomVRState(long h, ZoomVRInfo pState) {
        State st = s(h);
        if (pState == null) {
            return false;
        }
        pState.setLocalValue(st.zoomVR);
        if (pState.screenWidth == 0) {
            pState.screenWidth = st.width;
            pState.width = st.width / 2;
            pState.height = st.height;
            pState.xr = st.width / 2;
        }
        pState.bZoomVR = st.zoomVR.bZoomVR;
        return HANDLES.containsKey(h);
    }

    @Implementation
    public void SetZoomVR(long h, ZoomVRInfo info) {
        if (info == null) {
            return;
        }
        State st = s(h);
        st.zoomVR.setLocalValue(info);
        st.zoomVR.bConfig = info.bConfig;
        st.zoomVR.bZoomVR = info.bZoomVR;
    }

    @Implementation
    public void SetOrgPos(long h, int yaw, int pitch) {
        s(h).orgYaw = yaw;
        s(h).orgPitch = pitch;
    }

    @Implementation
    public int GetLensDir(long h) {
        return s(h).lensDir;
    }

    @Implementation
    public void SetMediaAspect(long h, int aspect) {
        s(h).mediaAspect = aspect;
    }

    @Implementation
    public void SetMediaType(long h, boolean movie) {
        s(h).movie = movie;
    }

    @Implementation
    public void SetPIPFrameTexture(long h, int target, int tex) {
        s(h).pipTexture = tex;
    }

    @Implementation
    public void EnablePIP(long h, boolean enable, SubViewPortInfo[] state) {
        State st = s(h);
        st.pip = enable;
        if (state != null) {
            st.viewPorts = new SubViewPortInfo[state.length];
            for (int i = 0; i < state.length; i++) {
                st.viewPorts[i] = state[i] == null ? null : new SubViewPortInfo(state[i]);
            }
        }
    }

    @Implementation
    public void SetPIPFocus(long h, int focus) {
        s(h).pipFocus = focus;
    }

    /** Writes viewport focus's state into pState: the focused one carries the current view and filters. */
    @Implementation
    public void GetPIPState(long h, int focus, SubViewPortInfo pState) {
        State st = s(h);
        if (pState == null || st.viewPorts == null || focus < 0 || focus >= st.viewPorts.length
                || st.viewPorts[focus] == null) {
            return;
        }
        SubViewPortInfo v = st.viewPorts[focus];
        pState.fLeft = v.fLeft;
        pState.fTop = v.fTop;
        pState.fWidth = v.fWidth;
        pState.fHeight = v.fHeight;
        pState.x = v.x;
        pState.y = v.y;
        pState.w = v.w;
        pState.h = v.h;
        pState.bPIP = v.bPIP;
        pState.direction = v.direction;
        pState.ext = v.ext;
        pState.Zn = v.Zn;
        pState.Zf = v.Zf;
        if (focus == st.pipFocus) {
            pState.dx = st.x;
            pState.dy = st.y;
            pState.dz = st.z;
            pState.fovy = st.fovy;
            pState.mode = st.model;
            pState.state = GetState(h);
            pState.hue = st.hue;
            pState.brightness = st.brightness;
            pState.saturation = st.saturation;
            pState.contrast = st.contrast;
            pState.sharpen = st.sharpen;
            pState.beautify = st.beautify;
        } else {
            pState.dx = v.dx;
            pState.dy = v.dy;
            pState.dz = v.dz;
            pState.fovy = v.fovy;
            pState.mode = v.mode;
            pState.state = v.state;
            pState.hue = v.hue;
            pState.brightness = v.brightness;
            pState.saturation = v.saturation;
            pState.contrast = v.contrast;
            pState.sharpen = v.sharpen;
            pState.beautify = v.beautify;
        }
    }

    @Implementation
    public int GetStyle(long h) {
        return s(h).style;
    }

    @Implementation
    public void SetStyle(long h, int style) {
        s(h).style = style;
    }

    /** A capW x capH RGBA capture of the view (the stand-in draws nothing: its pixels are those of picture()). */
    @Implementation
    public byte[] GetShareImage2(long h, int planeW, int planeH, int capW, int capH, int viewPort) {
        return picture(h, Math.max(capW, 1), Math.max(capH, 1));
    }

    /** The 2:1 expanded panorama as RGBA, twice as wide as high (the height of the view, 512 before one is set). */
    @Implementation
    public byte[] GetShareImage4(long h, int viewPort) {
        int hh = s(h).height > 0 ? s(h).height : 512;
        return picture(h, hh * 2, hh);
    }

    /** The pixels of a w x h capture; blank here, since nothing is drawn. */
    protected byte[] picture(long h, int w, int hh) {
        return new byte[w * hh * 4];
    }

    @Implementation
    public int GetModel(long h) {
        return s(h).model;
    }

    @Implementation
    public void SetDevicePerformance(long h, int perf) {
        s(h).performance = perf;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float wrap(float deg) {
        float d = deg % 360;
        return d > 180 ? d - 360 : (d < -180 ? d + 360 : d);
    }

    @Resetter
    public static void reset() {
        HANDLES.clear();
    }
}
