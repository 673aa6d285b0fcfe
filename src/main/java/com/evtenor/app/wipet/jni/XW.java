/*
 * Declares the Java side of the native library "camo" as a lazily created singleton. Every method
 * except getInst is native, and the int constants cover sample types, live sub-stream kinds and
 * image setting ids. The library loads once, when the class initializes, so it is in place before
 * getInst or any native method can run. Several calls take strings or nothing and return a long,
 * such as CamoConnect, InitUpload, BLECreate, CreateDeviceFinder, RtmpCreate, CreatePlayer and
 * rtspConnect, and most other calls take a long as their first argument. The Java code keeps no
 * state besides the singleton and never inspects those numbers.
 */
package com.evtenor.app.wipet.jni;

public class XW {
    /**
     * Holds the single instance; it stays null until the first getInst call creates it.
     */
    private static XW libCamo = null;

    /**
     * Private, so getInst is the only way code outside this class can obtain an instance.
     */
    private XW(){
    }

    /**
     * The first call creates the instance with the private constructor, and every later call
     * returns that same object. Since all the native methods are instance methods, callers reach
     * them through this object.
     */
    public static XW getInst(){
        if(libCamo == null)
            libCamo = new XW();
        return libCamo;
    }

    static {
        // Runs once, when the class initializes, before any native method can be linked. If the
        // library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
        // cannot be used.
        System.loadLibrary("camo");
    }

    /** RTSP Audio/Video sample type. The identification for native decoder */
    public static final int EN_TYPE_NONE = -1;
    /**
     * The sample type codes run from -1 to 7 with no gaps. STOP is 0, so an int field left at its
     * default 0 reads as STOP, not as EN_TYPE_NONE.
     */
    public static final int EN_TYPE_STOP = 0;
    public static final int EN_TYPE_H264_SPS = 1;
    public static final int EN_TYPE_H264_PPS = 2;
    public static final int EN_TYPE_H264_IDR = 3;
    public static final int EN_TYPE_H264_P = 4;
    public static final int EN_TYPE_AAC = 5;
    public static final int EN_TYPE_GYRO = 6;
    public static final int EN_TYPE_GPS = 7;

    /** RTSP sub-live received */
    public static final int EN_LIVE_ADTS = 1;
    /**
     * The live codes reuse the numbers 1 to 6 that several sample type codes also use. For
     * example, 1 is both EN_LIVE_ADTS and EN_TYPE_H264_SPS, so a bare int has to be read against
     * the right group of constants.
     */
    public static final int EN_LIVE_H264 = 2;
    public static final int EN_LIVE_VINF = 3; /* video height and width */
    public static final int EN_LIVE_AINF = 4; /* audio channel/sample rate/bit */
    public static final int EN_LIVE_GYRO = 5; /* Sensor G */
    public static final int EN_LIVE_GPS = 6;  /* GPS information */

    /** RTSP sample type keyframe flag for NAL */
    public static final int RTSP_SAMPLE_TYPE_KEYFRAME = 0x1;

    /** Image quality setting IDs */
    public static final int IQ_SETTING_HUE = 1;
    /**
     * Setting ids run from 1 (IQ_SETTING_HUE) to 14 (IQ_SETTING_METERING) with no 0, so 0 never
     * stands for any of these settings.
     */
    public static final int IQ_SETTING_BRIGHTNESS = 2;
    public static final int IQ_SETTING_SATURATION = 3;
    public static final int IQ_SETTING_CONTRAST = 4;
    public static final int IQ_SETTING_SHARPNESS = 5;
    public static final int IQ_SETTING_AWB = 6;
    public static final int IQ_SETTING_AE = 7;
    public static final int IQ_SETTING_GAIN = 8;
    public static final int IQ_SETTING_SHUTTERTIMER = 9;
    public static final int IQ_SETTING_EV = 10;
    public static final int IQ_SETTING_LOCALEXPOSURE = 11;
    public static final int IQ_SETTING_BACKLIGHTCOMPOSITION = 12;
    public static final int IQ_SETTING_ANTIFLICKER = 13;
    public static final int IQ_SETTING_METERING = 14;

    /** Camo connection */
    public native void CamoFree(long lCtxId);
    /**
     * Takes the address as a string and returns a long. CamoFree and the rest of this group take a
     * long lCtxId, whose meaning only the native library knows.
     */
    public native long CamoConnect(String strIP);
    public native boolean IsCamoConnected(long lCtxId);
    public native boolean CheckSta(long lCtxId);
    /**
     * Returns raw bytes; nothing in this class parses them, so their layout is whatever the native
     * library writes.
     */
    public native byte[] CamoGetDeviceInfo(long lCtxId);
    public native boolean StartLive(long lCtxId, String strUri);
    public native boolean StopLive(long lCtxId);
    public native boolean QueryLive(long lCtxId);
    /**
     * Both calls return a String straight from native code; whether they block, and what they
     * return on failure, is decided on the native side.
     */
    public native String WaitCmd(long lCtxId);
    public native String WaitNotify(long lCtxId);

    /** Camo connection break/retry */
    public native void CamoBreak(long lDcID);
    /**
     * Break and retry take lDcID instead of lCtxId, but both are plain long, so the compiler
     * cannot catch a value passed to the wrong kind of call.
     */
    public native boolean CamoRetry(long lDcID);

    /** Upload file to Camo */
    public native long InitUpload(String wsIP);
    /**
     * Besides the long, takes a URL, a long session number and a string robj; the boolean is the
     * only result this call returns.
     */
    public native boolean StartUpload(long lDcID, String url, long lSessID, String robj);
    public native long UnInitUpload(long lDcID);

    /** Download file from Camo */
    public native long InitDownload(String wsIP);
    public native boolean StartDownload(long lDcID, String url, long lSessID, String robj);
    public native long UnInitDownload(long lDcID);

    /** Upgrade from image url file. */
    public native boolean StartUpgrade(long lDcID, String url);

    /** Camo JPG file helper */
    public native int JPGGetWidth(long lCtxId);
    public native int JPGGetHeight(long lCtxId);
    /**
     * Width, height and size come back as int. An int holds at most 2147483647, so a size in bytes
     * above about 2 GB cannot be represented by JPGGetFileSize or MP4GetFileSize.
     */
    public native int JPGGetFileSize(long lCtxId);
    public native byte[] JPGGetThumbnail(long lCtxId);
    public native void FreeJPGInfo(long lCtxId);

    /** append duration to jpg file tail */
    public native boolean appendDuration2JPG(String strFile, long time);
    /**
     * This pair works on a file path instead of a long, so neither needs a value from another call
     * first. appendDuration2JPG takes the duration as a long and this method returns a long.
     */
    public native long getDurationFromJPG(String strFile);

    /** Camo MP4 file helper */
    public native int MP4GetWidth(long lCtxId);
    public native int MP4GetHeight(long lCtxId);
    public native int MP4GetFileSize(long lCtxId);
    public native int MP4GetDuration(long lCtxId);
    public native byte[] MP4GetThumbnail(long lCtxId);
    public native byte[] MP4GetSPS(long lCtxId);
    public native byte[] MP4GetPPS(long lCtxId);
    public native byte[] MP4GetGPS(long lCtxId);
    public native byte[] MP4GetGYRO(long lCtxId);
    public native void FreeMP4Info(long lCtxId);

    /** Camo MP4 file fix */
    public native boolean FixMP4(long lCtxId, String strLocation);

    /** Camo marks */
    public native boolean MarkSet(long lCtxId, String strUri);
    public native boolean MarkDel(long lCtxId, String strUri);
    public native boolean MarkGet(long lCtxId);

    /** Camo lens data */
    public native boolean GetLenData(long lCtxId);
    /**
     * Pan and tilt go in as ints, while GetLenData returns only a boolean, so the current pan and
     * tilt are not part of its return value.
     */
    public native boolean SetLenData(long lCtxId, int pan, int tilt);

    /** Camo Auto Start recording function */
    public native boolean GetAutoRec(long lCtxId);
    public native boolean SetAutoRec(long lCtxId, boolean bOnOff);

    /** Camo Loop recording function */
    public native boolean GetLoopRec(long lCtxId);
    public native boolean SetLoopRec(long lCtxId, boolean bOnOff);

    /** Camo BLE function call*/
    public native boolean ScanSSID(long lCtxId);
    public native boolean GetSSID(long lCtxId);
    public native boolean GetIndexList(long lCtxId);
    /**
     * Takes a name and returns a long; the BLE calls below take a long named bdt.
     */
    public native long BLECreate(String name);
    public native String BLESearch(long bdt);
    public native boolean BLEConnect(long bdt, String strDev);
    public native String BLEQueryConnection(long bdt);
    public native void BLECloseConnection(long bdt);
    public native boolean BLEReset(long bdt);
    public native void BLEDestroy(long bdt);
    public native boolean WifiReset(long lCtxId);

    /** Camo WiFi and battery */
    public native boolean SetSSID(long lCtxId, String strSSID, String strPasswd);
    public native boolean SetSSID2(long lCtxId, String old, String now);
    /**
     * Like most Get calls here, this returns only a boolean, so the battery level itself is not in
     * the return value.
     */
    public native boolean GetBattery(long lCtxId);
    public native boolean IsCharging(long lCtxId);
    public native boolean GetGPSLevel(long lCtxId);

    /** Camo setup API */
    public native boolean SendShutdown(long lCtxId);
    public native boolean SendReboot(long lCtxId);
    public native boolean SetMode(long lCtxId, int nMode);
    public native boolean GetMode(long lCtxId);
    public native boolean GetID(long lCtxId);
    public native boolean GetDevicePasswd(long lCtxId);
    public native boolean SetDevicePasswd(long lCtxId, String strPasswd);
    public native boolean GetDeviceName(long lCtxId);
    public native boolean SetDeviceName(long lCtxId, String name);
    public native boolean GetDeviceSpace(long lCtxId);
    public native boolean Format(long lCtxId);
    public native boolean FormatOTG(long lCtxId, String name);
    public native boolean QueryOTG(long lCtxId);
    public native boolean GetState(long lCtxId);
    public native boolean GetMenu(long lCtxId);
    public native boolean GetRecResolution(long lCtxId);
    public native boolean Action(long lCtxId);
    public native boolean GetDeviceTime(long lCtxId);
    public native boolean SetDeviceTime(long lCtxId, String time);
    /**
     * Takes nothing and returns a long. Start, Stop and Destroy below, and GetDeviceCount and
     * GetDeviceIP further down, each take a long as well.
     */
    public native long CreateDeviceFinder();
    public native boolean StartDeviceFinder(long lCtxId);
    public native void StopDeviceFinder(long lCtxId);
    public native void DestroyDeviceFinder(long lCtxId);
    public native boolean EnableMute(long lCtxId, boolean bOnOff);
    public native boolean QueryMute(long lCtxId);
    public native boolean GetVibrate(long lCtxId);
    public native boolean SetVibrate(long lCtxId, boolean bOnOff);

    /** Live bitrate */
    public native boolean GetLiveBR(long lCtxId);
    public native boolean SetLiveBR(long lCtxId, int brpsec);

    /** Get WiFi host 5G */
    public native boolean GetWifi5G(long lCtxId);
    public native boolean SetWifi5G(long lCtxId, boolean bOnOff);
    /**
     * Takes only the seconds, with no context value, unlike GetHibernateTime, so on the Java side
     * it is not tied to any one connection value.
     */
    public native boolean SetHibernateTime(int seconds);
    public native boolean GetHibernateTime(long lCtxId);

    /** Camo BTH switch */
    public native boolean EnableBTH(long lCtxId, boolean bOnOff);
    public native boolean QueryBTH(long lCtxId);

    /** Camo station mode */
    public native boolean EnableSta(long lCtxId, boolean bOnOff);
    public native boolean QuerySta(long lCtxId);

    /** Camo RTMP Class Object */
    public native long RtmpCreate(String uri, int snd, int vid, byte rate[], byte format[], int hz, int bits);
    /**
     * Sends one buffer per call, each with its own keyframe flag, and returns an int whose meaning
     * is set natively.
     */
    public native int RtmpSend(long lCtxId, byte[] buf, boolean keyframe);
    public native void RtmpDestroy(long lCtxId);

    /** Camo Preview Player Class Object */
    public native long CreatePlayer(String strIP, String uri, int evnet);
    public native long WipetDetect(String wsName);
    public native String WipetGUID(long lCtxId);
    public native int WipetHardVer(long lCtxId);
    public native int WipetSoftVer(long lCtxId);
    public native void WipetWait(long lCtxId);
    public native void WipetFree(long lCtxId);

    public native long WipetGetInfo(String uri);
    public native void WipetVersionFree(long lCtxId);

    public native void FreePlayer(long lCtxId);
    public native int PlayerGetWidth(long lCtxId);
    public native int PlayerGetHeight(long lCtxId);
    public native int PlayerGetAudioSampleRate(long lCtxId);
    public native int PlayerGetAudioSampleSize(long lCtxId);
    public native int PlayerGetAudioChannels(long lCtxId);
    public native long PlayerGetDuration(long lCtxId);
    public native int PlayerGetScale(long lCtxId);
    public native byte[] PlayerGetSPS(long lCtxId);
    public native byte[] PlayerGetPPS(long lCtxId);
    public native byte[] PlayerGetAACConfig(long lCtxId);
    public native long PlayerGetVideoTime(long lCtxId);
    /**
     * Returns a long, not the sample bytes; PlayerReleaseSample takes only lCtxId and no sample
     * argument.
     */
    public native long PlayerGetNextSample(long lCtxId);
    public native void PlayerReleaseSample(long lCtxId);
    public native void PlayerStop(long lCtxId);
    /**
     * The fd parameter is a long, so an int descriptor passed in is widened to long on the way.
     */
    public native void PlayerRun(long lCtxId, long fd);

    /** Camo Preview Player file helper */
    public native void FreePreviewInfo(long lCtxId);
    public native int PrvGetWidth(long lCtxId);
    public native int PrvGetHeight(long lCtxId);
    public native int PrvGetSizeFile(long lCtxId);
    public native int PrvGetDuration(long lCtxId);
    public native int PrvGetCount(long lCtxId);
    public native byte[] PrvGetDataSPS(long lCtxId);
    public native byte[] PrvGetDataPPS(long lCtxId);
    public native void PrvSeek(long lCtxId, int pos);
    public native long PrvGetNextSample(long lCtxId);

    /** Patch install and media info */
    public native boolean QueryPatch(long lCtxId, String url);
    public native boolean InstallPatch(long lCtxId, String url);
    public native long GetJPGInfo(String strUri, String strIP);
    public native long GetMP4Info(String strUri, String strIP);
    public native long GetPreviewInfo(String strUri, String strIP, int PlayerID);

    public native long CreateLive(String uri, int event);
    public native void FreeLive(long lCtxId);
    public native long LiveGetNextSample(long lCtxId);
    public native void LiveReleaseSample(long lCtxId);
    public native boolean LiveSampleIsIDR(long lCtxId);
    public native byte[] LiveGetSPS(long lCtxId);
    public native byte[] LiveGetPPS(long lCtxId);

    /** Camo WiFi Camera USB function */
    public native boolean SetUSBNet(long lCtxId, String strIP, String strAddr, String strMask);
    public native boolean CheckUSBNet(long lCtxId);
    public native boolean GetUSBNet(long lCtxId);
    public native boolean ClrUSBNet(long lCtxId);
    public native boolean IsUSB2PC(long lCtxId);

    /** Camo media query */
    public native boolean GetImageFolders(long lCtxId);
    public native boolean GetImageCounts(long lCtxId);
    public native boolean GetImageFiles(long lCtxId, String strUri);
    public native boolean GetVideoFolders(long lCtxId);
    public native boolean GetVideoCounts(long lCtxId);
    public native boolean GetVideoFiles(long lCtxId, String strUri);
    public native boolean RemoveFile(long lCtxId, String strFile);
    /**
     * These four sizes are long, unlike the int file sizes above, so values past 2147483647 fit.
     */
    public native long GetTotalSizeUpload(long lCtxId);
    public native long GetTotalSizeDownload(long lCtxId);
    public native long GetUploadSize(long lCtxId);
    public native long GetDownloadSize(long lCtxId);
    public native boolean IsUploading(long lCtxId);
    public native boolean IsDownloading(long lCtxId);

    /** Camo recording query */
    public native boolean GetRecordingTime(long lCtxId);
    public native boolean GetRecordingFile(long lCtxId);

    /** Camo image setting */
    public native boolean GetImageSetting(long lCtxId);
    /**
     * action and progress are plain ints; nothing in this class checks them against the IQ_SETTING
     * ids or any range.
     */
    public native boolean ChangeImageSetting(long lCtxId, int action, int progress);

    /** Camo info and device finder results */
    public native long CamoGetInfo(String uri);
    public native void CamoFreeInfo(long lCtxId);
    public native long CamoGetStartPts(long lCtxId);
    public native int GetDeviceCount(long lCtxId);
    /**
     * The index is an int and the result a long, so whatever the native side reports for a device
     * comes back as a number, not a String.
     */
    public native long GetDeviceIP(long lCtxId, int index);

    /** Camo error code */
    public native int GetErrorcode(long lCtxId);

    /** Unmount */
    public native boolean Umount(long lCtxId);

    /** Sample access */
    public native int getSampleType(long lCtxId);
    /**
     * data is declared as Object, so the compiler accepts any reference type; which types work and
     * what the int result means are set natively.
     */
    public native int getSampleData(long lCtxId, Object data);
    public native long getSampleTime(long lCtxId);
    public native long getNextSample(long lCtxId);
    public native void releaseSample(long lCtxId);

    /** RTSP Streaming functions */
    public native long rtspConnect(String url);
    public native int rtspGetWidth(long lCtxId);
    public native int rtspGetHeight(long lCtxId);
    public native int rtspGetTrackCount(long lCtxId);
    public native long rtspGetTrackInfo(long lCtxId, int index);
    /**
     * Takes a track string rather than a long, so it needs no value from rtspConnect to be called.
     */
    public native long rtspDecodeSpsPps(String track);
    public native byte[] rtspGetSPS(long lCtxId);
    public native byte[] rtspGetPPS(long lCtxId);
    public native long rtspSetup(long lCtxId, int streamID);
    public native String rtspGetTrackInfoValue(long lCtxId, String key);
    public native boolean rtspRun(long lCtxId);
    /**
     * rtspStop, rtspClose, rtspFree and rtpClose all return void, so none of them reports failure
     * to the caller.
     */
    public native void rtspStop(long lCtxId);
    public native void rtspClose(long lCtxId);
    public native void rtspFree(long lCtxId);
    public native void rtpClose(long lCtxId);
}
