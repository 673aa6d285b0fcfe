/*
 * Wraps a native LibGL renderer handle that draws each encoded frame. It owns the GL textures for
 * video, logo, watermark and the optional speed-meter and track overlays, and forwards view and
 * filter settings to the native side. creatTexture must run first, on the GL thread, with the
 * output size; it allocates textures, builds the overlays and pushes the surface size to the
 * renderer. Per frame, drawFrame adjusts the SurfaceTexture matrix, clears the frame, refreshes
 * the overlays from sensor data at the capture time and lets the native side draw, and expandImage
 * can then fetch pixels. destroy frees the textures, uninitialises the native handle and drops
 * libGL.
 */
package com.evtenor.app.camorama.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.gdata.AutoMeter;
import com.evtenor.app.camorama.gdata.GPSData;
import com.evtenor.app.camorama.gdata.GSensorData;
import com.evtenor.app.camorama.gdata.LibGData;
import com.evtenor.app.camorama.gdata.RaceTrack;
import com.evtenor.app.camorama.gdata.TrackData;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.player3D.LibGL;
import com.evtenor.app.wipet.player3D.OverlayInfo;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;

import java.io.File;

public class EncoderGLRenderer {

    private static final String TAG = "EncoderGLRenderer";

    /**
     * Only read in creatTexture to tell the native side the media type; nothing in this class
     * assigns it.
     */
    private boolean isImage = false;
    /**
     * Native renderer handle from InitRender; 0 means there is none, and several calls check for
     * that.
     */
    private long render = 0;
    private int textureVideo = 0;
    private int textureLogo = 0;
    private int textureWatermark = 0;
    /**
     * Render mode handed to SetRenderMode; setModel updates it, and creatTexture and changeSurface
     * apply it again.
     */
    public int curMode = 9;

    /**
     * 4x4 column-major texture transform read from the SurfaceTexture on each frame.
     */
    private float[] inSTMatrix = new float[16];
    /**
     * Starts as external OES so drawFrame pulls the SurfaceTexture matrix; setVideoTextureId
     * switches to 2D, and drawFrame then skips that step.
     */
    private int videoTextureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    private EncodeModelControl encodeModelControl;

    private LibGL libGL;
    private Context mContext;    // context
    private LibGData libGData = null; // sensor data
    private int textureAutoMeter = 0; // speed meter
    private int textureRaceTrack = 0; // track

    private int showWidth;
    private int showHeight;

    private boolean showMeter = true;
    private boolean showTrack = true;
    /**
     * Only left and top are inputs (100, 500); right and bottom are recomputed from the meter
     * size.
     */
    private Rect meterRect = new Rect(100, 500, 0, 0);
    private Rect trackRect = new Rect(600, 900, 0, 0);
    /**
     * Base height of 280 px for a 1080-pixel short side; creatTexture scales it to the real output
     * size.
     */
    private int meterHeight = 280;
    private AutoMeter autoMeter; // speed meter
    private RaceTrack raceTrack; // track
    /**
     * Slot 0 holds the meter and the last slot holds the track; with only one overlay shown, both
     * refer to the single slot 0.
     */
    private OverlayInfo[] overlayInfo;

    public EncoderGLRenderer() {
        libGL = new LibGL();
        render = libGL.InitRender();
    }

    public int getVideoTextureId() {
        return textureVideo;
    }

    /**
     * For callers that supply their own 2D texture instead of a SurfaceTexture-backed one.
     */
    public void setVideoTextureId(int texVideoID) {
        textureVideo = texVideoID;
        libGL.SetVideoTexture(render, GLES20.GL_TEXTURE_2D, textureVideo);
        videoTextureType = GLES20.GL_TEXTURE_2D;
    }

    /**
     * Links the two objects both ways so the controller can push view settings into this renderer.
     */
    public void setModelControl(EncodeModelControl modelControl) {
        encodeModelControl = modelControl;
        modelControl.setGLRender(this);
    }

    /**
     * surface is read only in OES mode; captureRealTime selects which GPS and G-sensor sample the
     * overlays show.
     */
    public void drawFrame(SurfaceTexture surface, boolean textureUpdate, long captureRealTime) {
        if (videoTextureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            surface.getTransformMatrix(inSTMatrix);
            // Negates the v scale and sets the v offset to 1 minus the old offset, flipping the
            // image vertically. For the identity matrix (scale 1, offset 0) this gives scale -1
            // and offset 1, so v=0 maps to 1 and v=1 maps to 0.
            inSTMatrix[5] = -inSTMatrix[5];
            inSTMatrix[13] = 1.0f - inSTMatrix[13];
            libGL.SetSTMatrix(render, inSTMatrix);
        }

        GLES20.glViewport(0, 0, showWidth, showHeight);
        // Clears to opaque green before the native pass draws.
        GLES30.glClearColor(0, 1, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        long startRenderTime = System.currentTimeMillis();

        // 更新速度表和赛道图
        if (showMeter || showTrack) {
            // Sensor samples must be fed in before the textures are redrawn, so the meter and
            // track show this frame's values.
            updateGPS(captureRealTime); // gps
            updateGForce(captureRealTime); // gsensor
            if (autoMeter != null) {
                autoMeter.updatTexture(showMeter);
            }
            if (raceTrack != null) {
                raceTrack.updatTexture(showTrack);
            }
        }

        // render is 0 after destroy, so drawing is skipped.
        if (render != 0) {
            // 渲染到图片
            libGL.OnDrawFrame(render);
        }

        long renderTime = System.currentTimeMillis() - startRenderTime;
    }

    /**
     * Returns the native side's shared image bytes for the given type, or null when there is no
     * renderer handle.
     */
    public byte[] expandImage(int ARRayType) {
        byte[] argb;
        if (render != 0) {
            argb = libGL.GetShareImage4(render, ARRayType);
            return argb;
        }
        return null;
    }

    public void creatTexture(int width, int height, int textureType) {
        showWidth = width;
        showHeight = height;
        // Scales by the shorter side: 1920x1080 keeps 280, while 1280x720 gives 720/1080*280,
        // which truncates to 186. The field is overwritten, so a second call scales the already
        // scaled value.
        if (width < height) {
            meterHeight = (int) (width / 1080.0f * meterHeight);
        } else {
            meterHeight = (int) (height / 1080.0f * meterHeight);
        }
        libGL.SetMediaType(render, isImage);
        libGL.SetRenderMode(render, curMode);

        if (textureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            // Base ids for video, logo and watermark, plus one for each shown overlay; with both
            // shown there are 5 ids, with the meter at index 3 and the track at index 4.
            int idCount = 3;
            if (showMeter && !showTrack) {
                idCount += 1;
            }
            if (!showMeter && showTrack) {
                idCount += 1;
            }
            if (showMeter && showTrack) {
                idCount += 2;
            }
            int[] textures = new int[idCount];
            GLES30.glGenTextures(idCount, textures, 0);
            textureVideo = textures[0];
            textureLogo = textures[1];
            textureWatermark = textures[2];
            if (showMeter && !showTrack) {
                textureAutoMeter = textures[idCount - 1];
            }
            if (!showMeter && showTrack) {
                textureRaceTrack = textures[idCount - 1];
            }
            if (showMeter && showTrack) {
                textureAutoMeter = textures[idCount - 2];
                textureRaceTrack = textures[idCount - 1];
            }

            // Must follow the id assignment, because initMeterAndTrack returns early while the
            // overlay texture ids are still 0.
            initMeterAndTrack();

            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureVideo);
            checkGlError("glBindTexture textureVideo");
            // External OES textures allow no mipmap filtering and only clamp-to-edge wrapping,
            // hence these parameters.
            GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);

            libGL.SetVideoTexture(render, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureVideo);
        } else {
            // Non-OES path: only logo and watermark ids are created; the video texture comes from
            // setVideoTextureId, and no overlays are set up here.
            int[] textures = new int[2];
            GLES30.glGenTextures(2, textures, 0);
            textureLogo = textures[0];
            textureWatermark = textures[1];
        }
        changeSurface();
        // Recorded last so drawFrame knows whether to apply the SurfaceTexture matrix.
        videoTextureType = textureType;
    }

    private void deleteTexture(int texId) {
        // 0 is never a generated texture name, so ids that were never created or were already
        // cleared are skipped.
        if (texId == 0) {
            return;
        }
        int[] textures = new int[]{texId};
        GLES30.glDeleteTextures(1, textures, 0);
    }

    /**
     * Throws on the first pending GL error, with the operation name and the error code.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Refreshes the aspect from the current output size before changing the mode.
     */
    public void setModel(int mode) {
        curMode = mode;
        if (render != 0) {
            libGL.SetAspect(render, showWidth, showHeight);
        }
        libGL.SetRenderMode(render, mode);
    }

    public void enablePIP(boolean enable, SubViewPortInfo[] subViewPorts) {
        libGL.EnablePIP(render, enable, subViewPorts);
    }

    /**
     * Needs textureLogo from creatTexture and a current GL context; returns quietly if the logo
     * file is absent or cannot be decoded. The bitmap can be recycled after upload because
     * texImage2D copies its pixels into GL.
     */
    public void setLogoTexture() {
        File filePath = new File(Constants.PATH_DIY_LOGO);
        if (!filePath.isFile()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(Constants.PATH_DIY_LOGO);
        if (bitmap == null) {
            return;
        }

        GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, textureLogo);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        libGL.SetLogoTexture(render, GLES20.GL_TEXTURE_2D, textureLogo);

        bitmap.recycle();
    }

    /**
     * Watermark size is scaled by the encode height over 1080 (720 gives about 0.667). It is
     * placed 50 px from the right edge and 30 px from the top: with a width of 1920 and w 200, x
     * is 1670. It is disabled when the config turns it off or the file cannot be decoded.
     */
    public void showWaterMark(Configs configs) {
        if (configs == null) {
            return;
        }

        if (!configs.isShowWatermark()) {
            libGL.EnableWaterMark(render, false, 0, 0, 0, 0);
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(Constants.PATH_WATERMARK);
        if (bitmap != null) {
            Bitmap decoded = bitmap;
            bitmap = Utils.changeBitmapSize(bitmap, (float) configs.getEncodeHeight() / 1080.0f);
            GLES30.glBindTexture(GLES20.GL_TEXTURE_2D, textureWatermark);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            libGL.SetWaterMarkTexture(render, GLES20.GL_TEXTURE_2D, textureWatermark);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            bitmap.recycle();
            decoded.recycle();
            int x = showWidth - w - 50;
            int y = 30;
            libGL.EnableWaterMark(render, true, x, y, w, h);
        } else {
            libGL.EnableWaterMark(render, false, 0, 0, 0, 0);
        }
    }

    /**
     * Needs the GL context current for glDeleteTextures; overlays are disabled before their
     * textures are deleted, and the ids are zeroed so deleteTexture skips them afterwards.
     */
    public void destroy() {
        libGL.EnableOverlay(render, false, null);

        deleteTexture(textureVideo);
        deleteTexture(textureLogo);
        deleteTexture(textureWatermark);
        deleteTexture(textureAutoMeter);
        deleteTexture(textureRaceTrack);

        textureVideo = 0;
        textureLogo = 0;
        textureWatermark = 0;
        textureAutoMeter = 0;
        textureRaceTrack = 0;

        libGL.UnInitRenderWithoutDC(render);
        render = 0;
        libGL = null;
    }

    /**
     * Serialized native view state; setModelState feeds such bytes back, as EncodeModelControl
     * does for a single keyframe.
     */
    public byte[] getState() {
        return libGL.GetState(render);
    }

    public void setModelState(byte[] bytes) {
        libGL.SetModelState(render, bytes);
    }

    public void setFovy(float fov) {
        libGL.SetFovy(render, fov);
    }

    public void setXYZ(float xDeg, float yDeg, float zDeg) {
        libGL.SetXYZ(render, xDeg, yDeg, zDeg);
    }

    public void setLensDir(int dir) {
        libGL.SwitchSide(render, dir);
    }

    /**
     * Style 9 is selected, only when not already active, before the six filter values are applied.
     */
    public void setFilters(float brightness, float saturation, float contrast, float hue, float beautify, float sharpen) {
        int style = 9;
        if (libGL.GetStyle(render) != style) {
            libGL.SetStyle(render, style);
        }
        libGL.SetBrightness(render, brightness);
        libGL.SetSaturation(render, saturation);
        libGL.SetContrast(render, contrast);
        libGL.SetHue(render, hue);
        libGL.SetBeautify(render, beautify);
        libGL.SetSharpen(render, sharpen);
    }

    /**
     * Order: performance level 0, resolution, surface size, aspect, mode, then position
     * adjustment; all of it is skipped without a handle.
     */
    private void changeSurface() {
        if (render != 0) {
            int performance = 0;
            setDevicePerformance(performance);
            libGL.SetResolution(render, showWidth, showHeight);
            libGL.OnSurfaceChange(render, showWidth, showHeight);
            libGL.SetAspect(render, showWidth, showHeight);
            libGL.SetRenderMode(render, curMode);
            libGL.AdjustPosition(render);
        }
    }

    private void setDevicePerformance(int devideLev) {
        libGL.SetDevicePerformance(render, devideLev);
    }

    public void setContext(Context context) {
        mContext = context;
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

    /**
     * Sizes the overlay array to the number of shown overlays and fills meter then track; it
     * returns early if the matching texture ids were not allocated.
     */
    private void initMeterAndTrack() {
        if (showMeter && showTrack) {
            if (textureAutoMeter == 0 || textureRaceTrack == 0) {
                return;
            }
            overlayInfo = new OverlayInfo[2];
            overlayInfo[0] = new OverlayInfo();
            overlayInfo[1] = new OverlayInfo();
        } else if (showMeter || showTrack) {
            if (textureAutoMeter == 0 && textureRaceTrack == 0) {
                return;
            }
            overlayInfo = new OverlayInfo[1];
            overlayInfo[0] = new OverlayInfo();
        }

        if (overlayInfo == null) {
            return;
        }
        int totalOverLayCount = overlayInfo.length;

        // Right and bottom follow the meter size: with meterHeight 280 the meter is 700x280, so
        // the rect becomes 100..800 by 500..780.
        if (showMeter && initAutoMeter()) {
            overlayInfo[0].texID = textureAutoMeter;
            overlayInfo[0].x = meterRect.left;
            overlayInfo[0].y = meterRect.top;
            overlayInfo[0].w = autoMeter.getWidth();
            overlayInfo[0].h = autoMeter.getHeight();
            meterRect.right = meterRect.left + autoMeter.getWidth();
            meterRect.bottom = meterRect.top + autoMeter.getHeight();
        }

        if (showTrack && initRaceTrack()) {
            overlayInfo[totalOverLayCount - 1].texID = textureRaceTrack;
            overlayInfo[totalOverLayCount - 1].x = trackRect.left;
            overlayInfo[totalOverLayCount - 1].y = trackRect.top;
            overlayInfo[totalOverLayCount - 1].w = raceTrack.getWidth();
            overlayInfo[totalOverLayCount - 1].h = raceTrack.getHeight();
            trackRect.right = trackRect.left + raceTrack.getWidth();
            trackRect.bottom = trackRect.top + raceTrack.getHeight();
        }

        if (showMeter || showTrack) {
            libGL.EnableOverlay(render, true, overlayInfo);
        }
    }

    /**
     * init speed meter
     *
     * @return true if sensor data is available
     */
    private boolean initAutoMeter() {
        // setLibGData and setContext must be called before creatTexture for the overlays to be
        // created.
        if (libGData != null) {
            autoMeter = new AutoMeter(mContext);
            autoMeter.setTextureId(textureAutoMeter);
            // Meter width is 2.5 times its height, so 280 gives 700x280.
            autoMeter.init((int) (2.5 * meterHeight), meterHeight);
            return true;
        }
        return false;
    }

    /**
     * init track
     *
     * @return true if sensor data is available
     */
    private boolean initRaceTrack() {
        if (libGData != null) {
            raceTrack = new RaceTrack(mContext.getResources());
            raceTrack.setTextureId(textureRaceTrack);
            // The track is a square of meterHeight, and its track data is requested at the same
            // size so the points fit that square.
            raceTrack.init(meterHeight, meterHeight);

            TrackData[] trackData = libGData.GetTrackData(meterHeight, meterHeight);
            raceTrack.setTrackData(trackData);
            return true;
        }
        return false;
    }

    /**
     * Only left and top of the given rect are used; right and bottom are overwritten from the
     * meter size.
     */
    public void setMeterRect(Rect rect) {
        meterRect = rect;
        changeMeterAndTrackRect();
    }

    public void setTrackRect(Rect rect) {
        trackRect = rect;
        changeMeterAndTrackRect();
    }

    /**
     * if rect of meter or track have been changed, this function will be called
     */
    public void changeMeterAndTrackRect() {
        if (showMeter && autoMeter != null) {
            overlayInfo[0].texID = textureAutoMeter;
            overlayInfo[0].x = meterRect.left;
            overlayInfo[0].y = meterRect.top;
            overlayInfo[0].w = autoMeter.getWidth();
            overlayInfo[0].h = autoMeter.getHeight();
            meterRect.right = meterRect.left + autoMeter.getWidth();
            meterRect.bottom = meterRect.top + autoMeter.getHeight();
        }

        if (showTrack && raceTrack != null && trackRect != null) {
            int totalOverLayCount = overlayInfo.length;
            overlayInfo[totalOverLayCount - 1].texID = textureRaceTrack;
            overlayInfo[totalOverLayCount - 1].x = trackRect.left;
            overlayInfo[totalOverLayCount - 1].y = trackRect.top;
            overlayInfo[totalOverLayCount - 1].w = raceTrack.getWidth();
            overlayInfo[totalOverLayCount - 1].h = raceTrack.getHeight();
            trackRect.right = trackRect.left + raceTrack.getWidth();
            trackRect.bottom = trackRect.top + raceTrack.getHeight();
        }

        if (showMeter || showTrack) {
            libGL.EnableOverlay(render, true, overlayInfo);
        }
    }

    /**
     * The GPS sample at the capture time feeds both overlays; the track marker position is looked
     * up from its latitude and longitude.
     */
    private void updateGPS(long curTime) {
        if (libGData == null) {
            return;
        }
        GPSData gpsData = libGData.GetGPSData(curTime);
        if (gpsData != null) {
            if (autoMeter != null) {
                autoMeter.setCurGPSData(gpsData);
            }
            if (raceTrack != null) {
                raceTrack.setCurGPSData(gpsData);
                TrackData trackData = libGData.GetTrackPos(gpsData.latitude, gpsData.longitude);
                raceTrack.setCurPostion(trackData);
            }
        }
    }

    private void updateGForce(long curTime) {
        if (libGData == null || autoMeter == null) {
            return;
        }
        GSensorData alldata = libGData.GetGSensorData(curTime);
        if (alldata != null) {
            float forceValue = libGData.GetGForceValue(alldata);
            // The G-force indicator area is a square at the origin, one fifth of the meter height:
            // 280 gives 56x56, and the dot position is computed inside it.
            int gForceSize = autoMeter.getHeight() / 5;
            Rect gForceRect = new Rect(0, 0, gForceSize, gForceSize);
            Point gForcepostion = libGData.GetGForcePostion(alldata, gForceRect);
            autoMeter.SetCurGForce(forceValue, gForceRect, gForcepostion);
        }
    }
}
