/*
 * Reads and writes app settings in the context's default SharedPreferences, one key or one key
 * family per setting. Each setter opens an editor, puts its values and calls commit, and each
 * getter supplies a default when its key is absent. Grouped settings such as viewport, meter,
 * track and key frame data live under key prefixes built from ids, so a getter must be called with
 * the same ids the matching setter used. A few getters also write: getMaxTime migrates an old
 * value, and the two first-run checks clear their own flag.
 */
package com.evtenor.app.camorama.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.evtenor.app.camorama.encoder.KeyFrame;
import com.evtenor.app.camorama.general.Mylog;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;
import com.evtenor.app.wipet.player3D.ZoomVRInfo;

/**
 * Configs
 * 保存、读取应用设置
 */
public class Configs {
    private static final String TAG = "Configs";
    /**
     * Stored by setVideoRatio; getVideoRatio defaults to 0, the first of these.
     */
    public static final int VIDEO_RATIO_9_16 = 0;
    public static final int VIDEO_RATIO_6_7 = 1;
    public static final int VIDEO_RATIO_TILE = 2;

    /**
     * getResolution defaults to the first entry, and the encode size getters test only for the
     * second.
     */
    public static final String[] OUTPUT_RESOLUTION = new String[]{"1080p", "720p"};
    /**
     * Choices for max_time; getMaxTime defaults to the first and migrates the old value 10 to the
     * second.
     */
    public static final String[] OUTPUT_DURATION = new String[]{"30", "120"};

    private SharedPreferences sharedPreferences;

    public Configs(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * M：获取补丁信息版本
     */
    public String getPatchVer() {
        // Returns null when no patch version has been stored yet.
        return sharedPreferences.getString("patchVer", null);
    }

    /**
     * M:保存补丁信息版本
     */
    public void setPatchVer(String patchVer) {
        // commit writes synchronously and returns a success flag, which this setter and all the
        // others here ignore.
        Editor editor = sharedPreferences.edit();
        editor.putString("patchVer", patchVer);
        editor.commit();
    }

    /**
     * M：获取补丁信息的下载URL
     */
    public String getPatchURL() {
        return sharedPreferences.getString("patchURL", null);
    }

    /**
     * M:补丁信息的下载URL
     */
    public void setPatchURL(String patchURL) {
        Editor editor = sharedPreferences.edit();
        editor.putString("patchURL", patchURL);
        editor.commit();
    }

    /**
     * 是否显示水印
     */
    public boolean isShowWatermark() {
        // Defaults to true, so the watermark is shown until it is turned off.
        return sharedPreferences.getBoolean("watermark", true);
    }

    /**
     * 设置是否显示水印
     */
    public void showWatermark(boolean enable) {
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("watermark", enable);
        editor.commit();
    }

    /**
     * 获取水印文字
     */
    public String getWatermarkTxt() {
        return sharedPreferences.getString("watertxt", "");
    }

    /**
     * 设置水印文字
     */
    public void setWatermarkTxt(String watermarkTxt) {
        Editor editor = sharedPreferences.edit();
        editor.putString("watertxt", watermarkTxt);
        editor.commit();
    }

    public int getWaterImgType() {
        // Defaults to 1 when no watermark image type was set.
        return sharedPreferences.getInt("WaterImgType", 1);
    }

    /**
     * 设置水印图片
     */
    public void setWatermarkImgType(int type) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("WaterImgType", type);
        editor.commit();
    }

    public String getResolution() {
        return sharedPreferences.getString("resolution", OUTPUT_RESOLUTION[0]);
    }

    /**
     * Only the stored value 720p selects 1280; 1080p, the default or any other string gives 1920,
     * and getEncodeHeight pairs 720 with 1080 the same way.
     */
    public int getEncodeWidth() {
        String res = getResolution();
        if (res.equals(OUTPUT_RESOLUTION[1])) {
            return 1280;
        } else {
            return 1920;
        }
    }

    public int getEncodeHeight() {
        String res = getResolution();

        if (res.equals(OUTPUT_RESOLUTION[1])) {
            return 720;
        } else {
            return 1080;
        }
    }

    public void setResolution(String value) {
        Editor editor = sharedPreferences.edit();
        editor.putString("resolution", value);
        editor.commit();
    }

    public String getMaxTime() {
        // A stored 10 is rewritten to 120 and committed, so the migration runs once and later
        // reads return 120 directly.
        String maxTime = sharedPreferences.getString("max_time", OUTPUT_DURATION[0]);
        if ("10".equals(maxTime)) {
            Editor editor = sharedPreferences.edit();
            editor.putString("max_time", OUTPUT_DURATION[1]);
            editor.commit();
            maxTime = OUTPUT_DURATION[1];
        }
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        Editor editor = sharedPreferences.edit();
        editor.putString("max_time", maxTime);
        editor.commit();
    }

    public int getAudioVolume() {
        // Defaults to 100, which AudioSetting.getVolumeFloat would turn into 1.0.
        return sharedPreferences.getInt("audio_volume", 100);
    }

    public void setAudioVolumn(int volumn) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("audio_volume", volumn);
        editor.commit();
    }

    public boolean getAudioOriginalBoolean() {
        return sharedPreferences.getBoolean("audio_original", true);
    }

    /**
     * Maps the stored boolean to 1 or 0, the int form AudioSetting keeps and reads back with
     * original == 1.
     */
    public int getAudioOriginal() {
        return getAudioOriginalBoolean() ? 1 : 0;
    }

    public void setAudioOriginal(boolean original) {
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("audio_original", original);
        editor.commit();

    }

    public int getSupport4KShowCount() {
        return sharedPreferences.getInt("Support4KShowCount", 0);
    }

    public void addSupport4KShowCount() {
        // Reads, increments and writes back, starting from 0 when no count is stored; e.g. a
        // stored 2 becomes 3.
        int count = sharedPreferences.getInt("Support4KShowCount", 0);
        count++;
        Editor editor = sharedPreferences.edit();
        editor.putInt("Support4KShowCount", count);
        editor.commit();
    }

    public int getVerticalSeekBarProgress() {
        // Defaults to 100 until setVerticalSeekBarProgress stores another value.
        return sharedPreferences.getInt("VerticalSeekBar", 100);
    }

    public void setVerticalSeekBarProgress(int value) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("VerticalSeekBar", value);
        editor.commit();
    }

    public ZoomVRInfo getZoomVRInfo() {
        ZoomVRInfo info = new ZoomVRInfo();
        // bConfig stays false until setZoomVRInfo has run once, because that setter always stores
        // true; every other field defaults to 0.
        info.bConfig = sharedPreferences.getBoolean("vr_bConfig", false);
        info.screenWidth = sharedPreferences.getFloat("vr_screenWidth", 0);
        info.EyeSep = sharedPreferences.getFloat("vr_EyeSep", 0);
        info.VRAspect = sharedPreferences.getFloat("vr_VRAspect", 0);
        info.yOffset = sharedPreferences.getInt("vr_yOffset", 0);
        info.xl = sharedPreferences.getInt("vr_xl", 0);
        info.yl = sharedPreferences.getInt("vr_yl", 0);
        info.xr = sharedPreferences.getInt("vr_xr", 0);
        info.yr = sharedPreferences.getInt("vr_yr", 0);
        info.width = sharedPreferences.getInt("vr_width", 0);
        info.height = sharedPreferences.getInt("vr_height", 0);
        return info;
    }

    public void setZoomVRInfo(ZoomVRInfo info) {
        Editor editor = sharedPreferences.edit();
        // Always writes true rather than info.bConfig, marking the stored values as present.
        editor.putBoolean("vr_bConfig", true);
        editor.putFloat("vr_screenWidth", info.screenWidth);
        editor.putFloat("vr_EyeSep", info.EyeSep);
        editor.putFloat("vr_VRAspect", info.VRAspect);
        editor.putInt("vr_yOffset", info.yOffset);
        editor.putInt("vr_xl", info.xl);
        editor.putInt("vr_yl", info.yl);
        editor.putInt("vr_xr", info.xr);
        editor.putInt("vr_yr", info.yr);
        editor.putInt("vr_width", info.width);
        editor.putInt("vr_height", info.height);
        editor.commit();
    }

    public void setVPInfo(int templateID, int current, SubViewPortInfo info) {
        // The prefix joins the ids with no separator, e.g. templateID 3, current 1 and direction 0
        // give vp2_310_; getVPInfo must be given the same three values to read this entry back.
        String name = "vp2_" + templateID + current + info.direction + "_";
        Mylog.e("setVPInfo templateID:" + templateID + "  current:" + current
                + "  direction:" + info.direction + "  model:" + info.mode
                + "  name:" + name);
        Editor editor = sharedPreferences.edit();
        // Always true here, so a false bLocalSave on read means nothing was saved under this
        // prefix.
        editor.putBoolean(name + "bLocalSave", true);
        editor.putBoolean(name + "bSet", info.bSet);
        editor.putFloat(name + "left", info.fLeft);
        editor.putFloat(name + "top", info.fTop);
        editor.putFloat(name + "width", info.fWidth);
        editor.putFloat(name + "height", info.fHeight);
        editor.putBoolean(name + "bPIP", info.bPIP);
        editor.putInt(name + "mode", info.mode);
        editor.putInt(name + "direction", info.direction);
        editor.putFloat(name + "ext", info.ext);
        editor.putFloat(name + "dx", info.dx);
        editor.putFloat(name + "dy", info.dy);
        editor.putFloat(name + "dz", info.dz);
        editor.putFloat(name + "fovy", info.fovy);
        editor.putFloat(name + "Zn", info.Zn);
        editor.putFloat(name + "Zf", info.Zf);
        editor.putFloat(name + "hue", info.hue);
        editor.putFloat(name + "brightness", info.brightness);
        editor.putFloat(name + "saturation", info.saturation);
        editor.putFloat(name + "contrast", info.contrast);
        editor.putFloat(name + "sharpen", info.sharpen);
        editor.putFloat(name + "beautify", info.beautify);

        // Copies 16 entries of each array, so both arrays must hold at least 16 elements.
        for (int i = 0; i < 16; i++) {
            editor.putFloat(name + "MatWorld" + i, info.MatWorld[i]);
            editor.putFloat(name + "MatView" + i, info.MatView[i]);
        }

        String state = null;
        // The raw bytes are Base64-encoded into a string; a null state is stored as null and reads
        // back as null.
        if (info.state != null) {
            state = new String(Base64.encode(info.state, Base64.DEFAULT));
        }
        editor.putString(name + "_state", state);
        editor.commit();
    }

    public SubViewPortInfo getVPInfo(int templateID, int current, int direction) {
        // Uses the direction argument, while setVPInfo takes info.direction, so callers must pass
        // the direction the entry was saved with.
        String name = "vp2_" + templateID + current + direction + "_";
        SubViewPortInfo info = new SubViewPortInfo();
        info.bLocalSave = sharedPreferences.getBoolean(name + "bLocalSave", false);
        // Falls back to whatever bSet the freshly built object already holds.
        info.bSet = sharedPreferences.getBoolean(name + "bSet", info.bSet);
        info.fLeft = sharedPreferences.getFloat(name + "left", 0);
        info.fTop = sharedPreferences.getFloat(name + "top", 0);
        // An unsaved viewport defaults to origin 0,0 with width and height 1.0.
        info.fWidth = sharedPreferences.getFloat(name + "width", 1.0f);
        info.fHeight = sharedPreferences.getFloat(name + "height", 1.0f);
        Log.d(TAG, "Get ID=" + templateID + " info.x=" + info.fLeft + " info.y=" + info.fTop
                + " info.w=" + info.fWidth + " info.h=" + info.fHeight);
        info.bPIP = sharedPreferences.getBoolean(name + "bPIP", false);
        // Defaults for an unsaved prefix: mode 6, fovy 65, the four colour values and sharpen at
        // 0.5, beautify at 0.
        info.mode = sharedPreferences.getInt(name + "mode", 6);
        info.direction = sharedPreferences.getInt(name + "direction", 0);
        info.ext = sharedPreferences.getFloat(name + "ext", 0.0f);
        info.dx = sharedPreferences.getFloat(name + "dx", 0.0f);
        info.dy = sharedPreferences.getFloat(name + "dy", 0.0f);
        info.dz = sharedPreferences.getFloat(name + "dz", 0.0f);
        info.fovy = sharedPreferences.getFloat(name + "fovy", 65.0f);
        info.Zn = sharedPreferences.getFloat(name + "Zn", 0.0f);
        info.Zf = sharedPreferences.getFloat(name + "Zf", 0.0f);
        info.hue = sharedPreferences.getFloat(name + "hue", 0.5f);
        info.brightness = sharedPreferences.getFloat(name + "brightness", 0.5f);
        info.saturation = sharedPreferences.getFloat(name + "saturation", 0.5f);
        info.contrast = sharedPreferences.getFloat(name + "contrast", 0.5f);
        info.sharpen = sharedPreferences.getFloat(name + "sharpen", 0.5f);
        info.beautify = sharedPreferences.getFloat(name + "beautify", 0.0f);

        for (int i = 0; i < 16; i++) {
            // Missing entries read as 0, so an unsaved prefix yields all-zero arrays.
            info.MatWorld[i] = sharedPreferences.getFloat(name + "MatWorld" + i,
                    0);
            info.MatView[i] = sharedPreferences.getFloat(name + "MatView" + i,
                    0);

        }
        String state = sharedPreferences.getString(name + "_state", null);
        if (state == null) {
            info.state = null;
        } else {
            // Reverses the Base64 encoding from setVPInfo to restore the original bytes.
            info.state = Base64.decode(state.getBytes(), Base64.DEFAULT);
        }
        return info;
    }

    public void setAutoNext(boolean next) {
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("auto_next", next);
        editor.commit();
    }

    public boolean getAutoNext() {
        // Defaults to false until setAutoNext stores true.
        return sharedPreferences.getBoolean("auto_next", false);
    }

    public void setMergePath(String path) {
        Editor editor = sharedPreferences.edit();
        editor.putString("merge_path", path);
        editor.commit();
    }

    public String getMergePath() {
        // Returns null until a merge path is stored.
        return sharedPreferences.getString("merge_path", null);
    }

    public boolean isAppFirstRun() {
        // Returns true only on the first call ever and then stores false, so every later call
        // returns false; calling this getter consumes the flag.
        boolean result = sharedPreferences.getBoolean("isFirstRun_V3", true);
        Editor editor = sharedPreferences.edit();
        if (result) {
            editor.putBoolean("isFirstRun_V3", false);
            editor.commit();
        }
        return result;
    }

    public int getLensDir() {
        // Defaults to 1; lensInstallationDir below defaults to 0 and buttonInstallationDir to 1.
        return sharedPreferences.getInt("lensDir", 1);

    }

    public void setLensDir(int dir) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("lensDir", dir);
        editor.commit();
    }

    public boolean isShowMeter() {
        // The meter and the track overlay both default to shown.
        return sharedPreferences.getBoolean("showMeter", true);

    }

    public void setShowMeter(boolean enable) {
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("showMeter", enable);
        editor.commit();
    }

    public boolean isShowTrack() {
        return sharedPreferences.getBoolean("showTrack", true);

    }

    public void setShowTrack(boolean enable) {
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("showTrack", enable);
        editor.commit();
    }

    public Rect getMeterPostion(int templateID, int lensIndex) {
        // Key prefix is meter_<template>_<lens>; only left and top are filled, so right and bottom
        // stay 0. Unsaved positions default to (20, 800).
        String name = "meter_" + templateID + "_" + lensIndex;
        Rect rect = new Rect();
        rect.left = sharedPreferences.getInt(name + "x", 20);
        rect.top = sharedPreferences.getInt(name + "y", 800);
        return rect;
    }

    public void setMeterPostion(int templateID, int lensIndex, int x, int y) {
        Editor editor = sharedPreferences.edit();
        String name = "meter_" + templateID + "_" + lensIndex;
        editor.putInt(name + "x", x);
        editor.putInt(name + "y", y);
        editor.commit();
    }

    public Rect getTrackPostion(int templateID, int lensIndex) {
        // Prefix is track<template>_<lens>, without the underscore after track that the meter keys
        // have; unsaved positions default to (700, 800).
        String name = "track" + templateID + "_" + lensIndex;
        Rect rect = new Rect();
        rect.left = sharedPreferences.getInt(name + "x", 700);
        rect.top = sharedPreferences.getInt(name + "y", 800);
        return rect;
    }

    public void setTrackPostion(int templateID, int lensIndex, int x, int y) {
        Editor editor = sharedPreferences.edit();
        String name = "track" + templateID + "_" + lensIndex;
        editor.putInt(name + "x", x);
        editor.putInt(name + "y", y);
        editor.commit();
    }

    public int getLastTemplateID() {
        // Defaults to template 0 when none was stored.
        return sharedPreferences.getInt("lastTemplate", 0);
    }

    public void setLastTemplate(int lastTemplate) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("lastTemplate", lastTemplate);
        editor.commit();
    }

    public int getVideoRatio() {
        return sharedPreferences.getInt("videoRatio", 0);
    }

    public void setVideoRatio(int ratio) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("videoRatio", ratio);
        editor.commit();
    }

    public boolean isFirstSetCameraInstallationDir() {
        // Like isAppFirstRun, but writes false on every call, so only the first call returns true.
        boolean data=sharedPreferences.getBoolean("firstSetCameraInstallationDir", true);
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("firstSetCameraInstallationDir",false);
        editor.commit();
        return data;
    }

    public int getLensInstallationDir() {
        return sharedPreferences.getInt("lensInstallationDir", 0);
    }

    public void setLensInstallationDir(int dir) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("lensInstallationDir", dir);
        editor.commit();
    }

    public int getButtonInstallationDir() {
        return sharedPreferences.getInt("buttonInstallationDir", 1);
    }

    public void setButtonInstallationDir(int dir) {
        Editor editor = sharedPreferences.edit();
        editor.putInt("buttonInstallationDir", dir);
        editor.commit();
    }

    public boolean isCheckNewVersion() {
        // False until setCheckNewVersion is called.
        return sharedPreferences.getBoolean("checkNewVersion", false);
    }

    /**
     * Only ever stores true; no method here sets the flag back to false.
     */
    public void setCheckNewVersion(){
        Editor editor = sharedPreferences.edit();
        editor.putBoolean("checkNewVersion",true);
        editor.commit();
    }

    public void saveKeyFrame(int index, KeyFrame kf) {
        Editor editor = sharedPreferences.edit();
        // Each index gets its own keyFrame_<index>_ prefix plus a saved marker that getKeyFrame
        // checks first.
        String name = "keyFrame_" + index + "_";
        editor.putFloat(name + "x", kf.x);
        editor.putFloat(name + "y", kf.y);
        editor.putFloat(name + "z", kf.z);
        editor.putFloat(name + "fovy", kf.fovy);
        editor.putInt(name + "model", kf.model);
        editor.putInt(name + "lensDir", kf.lensDir);
        editor.putBoolean(name + "saved", true);
        editor.commit();
    }

    public KeyFrame getKeyFrame(int index) {
        String name = "keyFrame_" + index + "_";
        // Returns null unless saveKeyFrame ran for this index; the stored fields fall back to the
        // defaults of a new KeyFrame.
        boolean result = sharedPreferences.getBoolean(name + "saved", false);
        if (!result)
            return null;
        KeyFrame kf = new KeyFrame();
        kf.x = sharedPreferences.getFloat(name + "x", kf.x);
        kf.y = sharedPreferences.getFloat(name + "y", kf.y);
        kf.z = sharedPreferences.getFloat(name + "z", kf.z);
        kf.fovy = sharedPreferences.getFloat(name + "fovy", kf.fovy);
        kf.model = sharedPreferences.getInt(name + "model", kf.model);
        kf.lensDir = sharedPreferences.getInt(name + "lensDir", kf.lensDir);
        return kf;
    }
}
