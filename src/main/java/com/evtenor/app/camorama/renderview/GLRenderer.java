/*
 * Every call passes the native handle render; when it is 0, the GL callbacks and destroy return at
 * once. init creates the SurfaceTexture. onSurfaceCreated makes four textures and attaches the
 * SurfaceTexture to the video one, uploading the picture in picture mode. onSurfaceChanged sizes
 * the renderer and builds the overlays. onDrawFrame latches the newest frame, advances editor key
 * frames and the meter and track, draws, then serves pending captures. A capture crosses threads:
 * a caller arms a flag, the GL thread fills the bytes after a draw and calls notifyAll, and a
 * second call waits on the same monitor.
 */
package com.evtenor.app.camorama.renderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.editor.ModelControl;
import com.evtenor.app.camorama.editor.VideoTemplate;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.gdata.AutoMeter;
import com.evtenor.app.camorama.gdata.GPSData;
import com.evtenor.app.camorama.gdata.GSensorData;
import com.evtenor.app.camorama.gdata.LibGData;
import com.evtenor.app.camorama.gdata.RaceTrack;
import com.evtenor.app.camorama.gdata.TrackData;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.PlayerActivity;
import com.evtenor.app.wipet.player3D.LibGL;
import com.evtenor.app.wipet.player3D.OverlayInfo;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;
import com.evtenor.app.wipet.player3D.ZoomVRInfo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Panoramic renderer of the players, the live view and the editor. It wraps a native LibGL handle
 * the way EncoderGLRenderer does and owns the SurfaceTexture the players decode into. The hosting
 * activity (a PlayerActivity) hears 11000 once the texture is attached to the GL context, 11001 on
 * every surface change and 14000 for each new frame.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    private Context mContext;
    private LibGL libGL;
    /**
     * Native handle from InitRender; destroy sets it to 0.
     */
    private long render = 0;
    private boolean multiSamples = false;

    private SurfaceTexture surfaceTexture;
    /**
     * Set once the SurfaceTexture has been attached to a GL context; a later onSurfaceCreated uses
     * it to replace the texture.
     */
    private boolean bAttached = false;
    /**
     * The 4x4 column-major transform read from the SurfaceTexture each frame, then flipped.
     */
    private float[] stMatrix = new float[16];
    private int textureVideo = 0;
    private int textureImage = 0;
    private int textureAutoMeter = 0;
    private int textureRaceTrack = 0;
    /**
     * Must be set before onSurfaceCreated: loadImage runs only there.
     */
    private String picPath = null;

    private int showWidth;
    private int showHeight;
    /**
     * onSurfaceChanged applies it again, so a mode chosen before the surface exists still takes
     * effect.
     */
    private int curMode = USModel.MODEL[0];
    private ZoomVRInfo zoomVRInfo = new ZoomVRInfo();

    // share and screenshot images are read back on the GL thread after a draw
    private boolean bShareImage = false;
    private byte[] shareImage;
    private boolean bScreenShotImage = false;
    /**
     * Side of the square screenshot.
     */
    private int screenShotWidth;
    private byte[] screenShotImage;
    private boolean bScreenShot = false;

    private ModelControl modelControl;
    private LibGData libGData = null; // sensor data
    private boolean showMeter = false;
    private boolean showTrack = false;
    /**
     * Only left and top are read; changeMeterAndTrackRect rewrites right and bottom from the
     * overlay size.
     */
    private Rect meterRect = new Rect(100, 500, 0, 0);
    private Rect trackRect = new Rect(600, 900, 0, 0);
    /**
     * Base height for a 1080-pixel short side, scaled once in initMeterAndTrack.
     */
    private int meterHeight = 280;
    private AutoMeter autoMeter; // speed meter
    private RaceTrack raceTrack; // track
    private OverlayInfo[] overlayInfo;

    public GLRenderer(Context context) {
        mContext = context;
        libGL = new LibGL();
        // The handle exists before the GL thread starts, so setters called early reach the native
        // side.
        render = libGL.InitRender();
    }

    /**
     * The SurfaceTexture is made here, before the GL thread runs, so players can always wrap it in
     * a Surface; onSurfaceCreated moves it onto the video texture. multiSamples asks for mipmapped
     * sampling of a picture.
     */
    public void init(boolean multiSamples) {
        this.multiSamples = multiSamples;
        // The name 0 is not kept: onSurfaceCreated detaches the texture and attaches it to
        // textureVideo.
        surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                // Each decoded frame goes to the host activity as message 14000 instead of drawing
                // here.
                sendEmptyMessage(14000);
            }
        });
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setPicPath(String path) {
        picPath = path;
    }

    public boolean isImage() {
        return picPath != null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (render == 0) {
            return;
        }
        // Generated again for each GL context: video, picture, meter and track in that order.
        int[] textures = new int[4];
        GLES20.glGenTextures(4, textures, 0);
        textureVideo = textures[0];
        textureImage = textures[1];
        textureAutoMeter = textures[2];
        textureRaceTrack = textures[3];

        // A new GL context (the view was re-attached) cannot take over the old texture.
        if (bAttached) {
            surfaceTexture.release();
            // The released SurfaceTexture is replaced, so getSurfaceTexture returns the new object
            // from then on.
            init(multiSamples);
        }
        // attachToGLContext requires a detached SurfaceTexture.
        surfaceTexture.detachFromGLContext();
        surfaceTexture.attachToGLContext(textureVideo);
        bAttached = true;
        libGL.SetVideoTexture(render, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureVideo);

        // loadBmpError is posted to the UI thread because this runs on the GL thread. Returning
        // early skips SetMediaType and message 11000, and the cast requires a PlayerActivity host.
        if (isImage() && !loadImage()) {
            final PlayerActivity activity = (PlayerActivity) mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadBmpError();
                }
            });
            return;
        }
        libGL.SetMediaType(render, isImage());
        sendEmptyMessage(11000);
    }

    private boolean loadImage() {
        // decodeFile returns null for a missing or undecodable file, which counts as a load
        // failure.
        Bitmap bitmap = BitmapFactory.decodeFile(picPath);
        if (bitmap == null) {
            return false;
        }
        bitmap = Utils.GetTextureImage(bitmap);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureImage);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (multiSamples) {
            // Mipmaps give trilinear filtering when the picture is drawn smaller than its texture.
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR_MIPMAP_LINEAR);
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping stops the opposite edge from bleeding into the seam.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        libGL.SetImageTexture(render, GLES20.GL_TEXTURE_2D, textureImage);
        // texImage2D has copied the pixels into GL, so the bitmap can be freed.
        bitmap.recycle();
        return true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (render == 0) {
            return;
        }
        showWidth = width;
        showHeight = height;
        // The performance level passed to the native renderer is always 0, as in the encoder.
        libGL.SetDevicePerformance(render, 0);
        libGL.SetResolution(render, showWidth, showHeight);
        libGL.OnSurfaceChange(render, showWidth, showHeight);
        libGL.SetAspect(render, showWidth, showHeight);
        libGL.SetRenderMode(render, curMode);
        libGL.AdjustPosition(render);
        // Runs after sizing, because the meter size derives from the surface's short side.
        initMeterAndTrack();
        sendEmptyMessage(11001);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (render == 0) {
            return;
        }
        if (bAttached) {
            // Same vertical flip as EncoderGLRenderer.drawFrame.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            // Flips t to 1 - t: the identity's 1 at index 5 and 0 at index 13 become -1 and 1.
            stMatrix[5] = -stMatrix[5];
            stMatrix[13] = 1.0f - stMatrix[13];
            libGL.SetSTMatrix(render, stMatrix);
        }

        // key frames (while the editor plays; paused, the view is the user's) and the speed
        // meter / track follow the player position
        if (modelControl != null || autoMeter != null) {
            long pos = getCurrentPosUS();
            // The cast means a ModelControl is only used with an EditorActivity host.
            if (modelControl != null && ((EditorActivity) mContext).isPlayerStateRun()) {
                modelControl.updateModelData(pos);
            }
            if (autoMeter != null) {
                updateGPS(pos);
                updateGForce(pos);
                autoMeter.updatTexture(showMeter);
                raceTrack.updatTexture(showTrack);
            }
        }

        // The same size as set in onSurfaceChanged.
        GLES20.glViewport(0, 0, showWidth, showHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        libGL.OnDrawFrame(render);

        if (bScreenShot) {
            // Cleared first so one request saves one picture; SavePNG reads what was just drawn.
            bScreenShot = false;
            Utils.SavePNG(showWidth, showHeight, gl, mContext);
        }
        synchronized (this) {
            if (bShareImage) {
                shareImage = libGL.GetShareImage4(render, 0);
                bShareImage = false;
                // Wakes the caller waiting in getShareImage; the flag is cleared first so its loop
                // ends.
                notifyAll();
            }
            if (bScreenShotImage) {
                // Both output dimensions are screenShotWidth, giving the square image.
                screenShotImage = libGL.GetShareImage2(render, screenShotWidth, screenShotWidth,
                        screenShotWidth, screenShotWidth, 0);
                bScreenShotImage = false;
                notifyAll();
            }
        }
    }

    private long getCurrentPosUS() {
        // Only the editor has a position; other hosts get 0, so the meter and track show time 0.
        if (mContext instanceof EditorActivity) {
            return ((EditorActivity) mContext).getCurretnPosUS();
        }
        return 0;
    }

    private void sendEmptyMessage(int what) {
        ((BaseActivity) mContext).sendEmptyMessage(what);
    }

    /**
     * Releases the native renderer and the SurfaceTexture. The GL textures go with the context.
     */
    public synchronized void destroy() {
        if (render == 0) {
            return;
        }
        // Overlays are switched off before the handle is released.
        libGL.EnableOverlay(render, false, null);
        libGL.UnInitRender(render);
        // With the handle at 0, later GL callbacks do nothing and the waiting getters leave their
        // loops.
        render = 0;
        surfaceTexture.release();
        synchronized (this) {
            // Wakes any thread still waiting in a capture getter.
            notifyAll();
        }
    }

    //------------------------------------capture---------------------------------------------

    /**
     * true arms a capture at the next draw; false waits for it and returns ARGB bytes of a 2:1
     * image, or null once the renderer is gone.
     */
    public synchronized byte[] getShareImage(boolean arm) {
        if (arm) {
            shareImage = null;
            bShareImage = true;
            return null;
        }
        // Loops until the GL thread clears the flag or the renderer is destroyed; after destroy it
        // returns null, because arming cleared shareImage. Waiting must not happen on the GL
        // thread, the only one that clears the flag.
        while (bShareImage && render != 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt gives up and returns null.
                return null;
            }
        }
        return shareImage;
    }

    /**
     * As getShareImage, for a width x width ARGB image.
     */
    public synchronized byte[] getScreenShotImage(boolean arm, int width) {
        if (arm) {
            screenShotImage = null;
            screenShotWidth = width;
            bScreenShotImage = true;
            // a paused or ended video draws no frame by itself
            sendEmptyMessage(14000);
            return null;
        }
        while (bScreenShotImage && render != 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return screenShotImage;
    }

    /**
     * The next draw saves the screen as a picture (Utils.SavePNG).
     */
    public void screenShotWithOutShare() {
        bScreenShot = true;
    }

    //------------------------------------model and VR----------------------------------------

    public void setModel(int mode) {
        // Stored so onSurfaceChanged can apply it again.
        curMode = mode;
        if (render != 0) {
            libGL.SetAspect(render, showWidth, showHeight);
        }
        libGL.SetRenderMode(render, mode);
    }

    public int getModel() {
        return libGL.GetModel(render);
    }

    public void setWatchType(int type) {
        libGL.SwitchSide(render, type);
    }

    /**
     * Takes the saved VR geometry when there is one, otherwise the renderer's own.
     */
    public void initZoomVRInfo() {
        ZoomVRInfo saved = new Configs(mContext).getZoomVRInfo();
        // A saved entry is copied into the existing zoomVRInfo object; otherwise the native
        // renderer fills that object.
        if (saved.bConfig) {
            zoomVRInfo.setLocalValue(saved);
        } else {
            libGL.GetZoomVRState(render, zoomVRInfo);
        }
    }

    public void setZoomVR(boolean on) {
        zoomVRInfo.bZoomVR = on;
        libGL.SetZoomVR(render, zoomVRInfo);
    }

    public void setZoomVROffset(int offset) {
        zoomVRInfo.yOffset = offset;
        libGL.SetZoomVR(render, zoomVRInfo);
    }

    public void saveZoomVRInfo() {
        // Reads the native state first, so changes made by gestures are saved.
        libGL.GetZoomVRState(render, zoomVRInfo);
        new Configs(mContext).setZoomVRInfo(zoomVRInfo);
    }

    //------------------------------------gestures and pose-----------------------------------

    public void move2(float dx, float dy) {
        libGL.Move2(render, dx, dy);
    }

    public void moveTo(int x, int y) {
        libGL.MoveTo(render, x, y);
    }

    public void rotate(float r) {
        // Turns only about the third axis.
        libGL.Move3(render, 0, 0, r);
    }

    public void zoom(float s, int x, int y) {
        libGL.Zoom(render, s, x, y);
    }

    public void setOrgPos(int x, int y) {
        libGL.SetOrgPos(render, x, y);
    }

    public float getX() {
        return libGL.GetX(render);
    }

    public float getY() {
        return libGL.GetY(render);
    }

    public float getZ() {
        return libGL.GetZ(render);
    }

    public float getFovy() {
        return libGL.GetFovy(render);
    }

    public void setXYZ(float xDeg, float yDeg, float zDeg) {
        libGL.SetXYZ(render, xDeg, yDeg, zDeg);
    }

    public void setFovy(float fov) {
        libGL.SetFovy(render, fov);
    }

    public int getLensDir() {
        return libGL.GetLensDir(render);
    }

    public void setLensDir(int dir) {
        libGL.SwitchSide(render, dir);
    }

    public byte[] getState() {
        return libGL.GetState(render);
    }

    public void setModelState(byte[] bytes) {
        libGL.SetModelState(render, bytes);
    }

    //------------------------------------filters---------------------------------------------

    public float getBrightness() {
        return libGL.GetBrightness(render);
    }

    public void setBrightness(float value) {
        libGL.SetBrightness(render, value);
    }

    public float getSaturation() {
        return libGL.GetSaturation(render);
    }

    public void setSaturation(float value) {
        libGL.SetSaturation(render, value);
    }

    public float getContrast() {
        return libGL.GetContrast(render);
    }

    public void setContrast(float value) {
        libGL.SetContrast(render, value);
    }

    public float getHue() {
        return libGL.GetHue(render);
    }

    public void setHue(float value) {
        libGL.SetHue(render, value);
    }

    public float getBeautify() {
        return libGL.GetBeautify(render);
    }

    public void setBeautify(float value) {
        libGL.SetBeautify(render, value);
    }

    public float getSharpen() {
        return libGL.GetSharpen(render);
    }

    public void setSharpen(float value) {
        libGL.SetSharpen(render, value);
    }

    public void setStyle(int style) {
        libGL.SetStyle(render, style);
    }

    /**
     * 0 for 1:1, 2 for 2:1, 1 for any other media.
     */
    public void setMediaAspect(int aspect) {
        libGL.SetMediaAspect(render, aspect);
    }

    //------------------------------------editor----------------------------------------------

    public void setModelControl(ModelControl control) {
        modelControl = control;
    }

    public void setVP(boolean enable, SubViewPortInfo[] subViewPorts) {
        libGL.EnablePIP(render, enable, subViewPorts);
    }

    public void setPIPFocus() {
        // Focuses the sub viewport whose index is in VideoTemplate.subViewIdx.
        libGL.SetPIPFocus(render, VideoTemplate.subViewIdx);
    }

    /**
     * The renderer writes the sub viewport's state into info, which is returned.
     */
    public SubViewPortInfo getPIPState(SubViewPortInfo info, int index) {
        libGL.GetPIPState(render, index, info);
        return info;
    }

    public void setLibGData(LibGData libGData) {
        this.libGData = libGData;
    }

    public void setShowMeter(boolean showMeter) {
        this.showMeter = showMeter;
    }

    public void setShowTrack(boolean showTrack) {
        this.showTrack = showTrack;
    }

    public Rect getMeterRect() {
        return meterRect;
    }

    public Rect getTrackRect() {
        return trackRect;
    }

    /**
     * Keeps the caller's Rect and writes right and bottom into it.
     */
    public void setMeterRect(Rect rect) {
        // Later changes the caller makes to this Rect take effect at the next
        // changeMeterAndTrackRect.
        meterRect = rect;
        changeMeterAndTrackRect();
    }

    public void setTrackRect(Rect rect) {
        trackRect = rect;
        changeMeterAndTrackRect();
    }

    /**
     * Builds the meter and the track once sensor data and the surface size are known. Both are
     * always kept as overlays (meter in slot 0, track in slot 1); hidden ones draw empty.
     */
    private void initMeterAndTrack() {
        // Without sensor data there are no overlays.
        if (libGData == null) {
            return;
        }
        // Later surface changes reuse the objects; only the texture ids and overlay slots are
        // refreshed.
        if (autoMeter != null) {
            // a new GL context brings new texture ids
            autoMeter.setTextureId(textureAutoMeter);
            raceTrack.setTextureId(textureRaceTrack);
            changeMeterAndTrackRect();
            return;
        }
        // Scales the meter size from a 1080-pixel short side, as the encoder does.
        meterHeight = (int) (Math.min(showWidth, showHeight) / 1080.0f * meterHeight);
        autoMeter = new AutoMeter(mContext);
        autoMeter.setTextureId(textureAutoMeter);
        autoMeter.init((int) (2.5 * meterHeight), meterHeight);

        raceTrack = new RaceTrack(mContext.getResources());
        raceTrack.setTextureId(textureRaceTrack);
        raceTrack.init(meterHeight, meterHeight);
        // Track points are fitted to the square track box.
        TrackData[] trackData = libGData.GetTrackData(meterHeight, meterHeight);
        raceTrack.setTrackData(trackData);

        overlayInfo = new OverlayInfo[2];
        overlayInfo[0] = new OverlayInfo();
        overlayInfo[1] = new OverlayInfo();
        changeMeterAndTrackRect();
    }

    /**
     * if rect of meter or track have been changed, this function will be called
     */
    public void changeMeterAndTrackRect() {
        // Null until initMeterAndTrack has run, so an earlier rect change is only stored.
        if (overlayInfo == null) {
            return;
        }
        overlayInfo[0].texID = textureAutoMeter;
        overlayInfo[0].x = meterRect.left;
        overlayInfo[0].y = meterRect.top;
        overlayInfo[0].w = autoMeter.getWidth();
        overlayInfo[0].h = autoMeter.getHeight();
        meterRect.right = meterRect.left + autoMeter.getWidth();
        meterRect.bottom = meterRect.top + autoMeter.getHeight();

        overlayInfo[1].texID = textureRaceTrack;
        overlayInfo[1].x = trackRect.left;
        overlayInfo[1].y = trackRect.top;
        overlayInfo[1].w = raceTrack.getWidth();
        overlayInfo[1].h = raceTrack.getHeight();
        trackRect.right = trackRect.left + raceTrack.getWidth();
        trackRect.bottom = trackRect.top + raceTrack.getHeight();

        // Both overlays are passed each time with the current textures and positions.
        libGL.EnableOverlay(render, true, overlayInfo);
    }

    private void updateGPS(long curTime) {
        // A null sample leaves the meter and track as they were.
        GPSData gpsData = libGData.GetGPSData(curTime);
        if (gpsData != null) {
            autoMeter.setCurGPSData(gpsData);
            raceTrack.setCurGPSData(gpsData);
            TrackData trackData = libGData.GetTrackPos(gpsData.latitude, gpsData.longitude);
            raceTrack.setCurPostion(trackData);
        }
    }

    private void updateGForce(long curTime) {
        GSensorData alldata = libGData.GetGSensorData(curTime);
        if (alldata != null) {
            float forceValue = libGData.GetGForceValue(alldata);
            // The g-force box is a fifth of the meter height.
            int gForceSize = autoMeter.getHeight() / 5;
            Rect gForceRect = new Rect(0, 0, gForceSize, gForceSize);
            // The ball's position inside the box, from the sensor sample.
            Point gForcepostion = libGData.GetGForcePostion(alldata, gForceRect);
            autoMeter.SetCurGForce(forceValue, gForceRect, gForcepostion);
        }
    }
}
