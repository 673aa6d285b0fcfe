/*
 * Holds app-wide constants and shared mutable settings: message ids, media type codes, timeouts,
 * page sizes, storage folders and server fields. Folder constants are built at class
 * initialization by prefixing SDCARD. The many non-final static fields start as null or 0 unless
 * given a value here, then hold whatever was last assigned. The SdCardPath lint warning is
 * suppressed for the literal paths.
 */
package com.evtenor.app.camorama.general;

import android.annotation.SuppressLint;
import android.graphics.Typeface;

@SuppressLint("SdCardPath")
public class Constants {
    public static final String SUPPORT_4K = "support_4k";


    public static final String FIRM_NAME = "firmware0916.zip";
    public static final String BASE_PATCH_NAME = "patch_3.3.6.zip";
    /**
     * Because this field is non-final, the folder constants below are not compile-time constants.
     * They read it at class initialization, which works only because it is declared above them;
     * moved below them, they would begin with "null". Reassigning it later leaves them unchanged.
     */
    private static String SDCARD = "/Camorama";



    public final static float FOVY = 65f;
    public final static int TIMEOUT_EDIT = 150000;
    public final static int TIMEOUT_MERGE = 10000;

    /**
     * Handler message ids; none equal 8801 or 8802, which BaseFragmentActivity's handler consumes
     * first.
     */
    public static final int MSG_ONLINE_PROCESS_RESUME = 9008;
    public static final int MSG_ONLINE_PROCESS_PAUSE = 9009;
    public static final int MSG_ONLINE_EXCEPTION = 9010;
    public static final int MSG_REFRESH_LOCAL_FILE = 1010;

    public static final int MSG_PLAY_CONNECT = 9001;
    public static final int MSG_FINISH = 9002;
    public static final int MSG_PRV_END = 9006;
    public static final int MSG_EDITOR_CLICK = 9003;
    public static final int MSG_SCREENSHOT_IMAGE = 9004;
    public static final int MSG_SCREENSHOT_VIDEO = 9005;
    public static final int MSG_REFRESH_MODE = 9020;

    /**
     * The server fields get no value here and stay null until some code assigns them.
     */
    public static String HTTP_SERVER;
    public static final int PORT_NEW = 17878;

    public static String HTTP_DATA_SERVER;
    public static String HTTP_DATA_THUMBTAIL_SERVER;
    public static String HTTP_DATA_IFS_SERVER;
    public static String SERVER;
    public static String SERVER_MYSPACE;
    public static String SERVER_TRANSFER;
    public static String SERVER_UPLOAD;
    public static String WIPET_UPGRADE_SERVER;


    public static String FAQ;
    public static String SERVICE_TERMS;
    public static String PRIVACY_POLICY;
    public static String SYBZ;

    /**
     * These end in '?' so query parameters can follow directly.
     */
    public static final String FUNCTION_INDEX = "mobile/index.php?";
    public static final String FUNCTION_LIST = "mobile/list.php?";

    /**
     * Intent action strings; sender and receiver must use identical values.
     */
    public static final String WipetConnectAction = "com.forward.WipetConnectAction";
    public static final String WipetBreakAction = "com.forward.WipetBreakAction";

    /**
     * Relative to SDCARD only, with no storage root prepended. CAMORAMA_PATH_CLOUD is the same
     * folder as the album.
     */
    public static final String CAMORAMA_ALBUM = SDCARD + "/Camorama Album";
    public static final String CAMORAMA_ICON = SDCARD + "/.icon";
    public static final String CAMORAMA_TMP = SDCARD + "/.tmp";
    public static final String CAMORAMA_LOG = SDCARD + "/.log";
    public static final String CAMORAMA_THUMB = SDCARD + "/.thumbnail";
    public static final String CAMORAMA_PATH_CLOUD = CAMORAMA_ALBUM;
    public static final String PATH_HTML5 = SDCARD + "/.html5";
    public static final String CAMORAMA_WATERMARK = SDCARD + "/.watermark";
    public static final String CAMERA_THUMB = SDCARD + "/.camerathumbnail";
    public static final String PATH_SAVEEDITED = SDCARD + "/ScreenShotEdited";
    public static final String CAMORAMA_EDIT = SDCARD + "/Camorama Share";
    public static final String GDATA_PATH = SDCARD + "/gdata";

    /**
     * Runtime paths, null until assigned.
     */
    public static String PATH_ALBUM;
    public static String PATH_ICON;
    public static String PATH_TMP;
    public static String PATH_LOG;
    public static String PATH_THUMB;
    public static String PATH_SHARE_VIDEO;
    public static String PATH_WATERMARK;
    public static String PATH_WATERMARK0;
    public static String PATH_WATERMARK1;
    public static String PATH_WATERMARK2;


    public static final long SD_CARD_LAST_SIZE = 104857600;

    /**
     * IMAGE (10) and FILE_TYPE_IMG (100) belong to separate code sets, so a value from one set
     * must not be tested against the other.
     */
    public static final int IMAGE = 10;
    public static final int VIDEO = 11;
    public static final int VIDEO_ONLINE = 12;
    public static final int VIDEO_LIVE = 13;
    public static final int VIDEO_EDIT = 14;
    public static final int MODEL = 6;
    /**
     * TYPE_SHOW_IMAGE shares 10000 with THIRD_PARTY_LOGIN, and TYPE_SHOW_VIDEO shares 10001 with
     * CAMORAMA_CONNECT_SHOW, so only context tells these codes apart.
     */
    public final static int TYPE_SHOW_IMAGE = 10000;
    public final static int TYPE_SHOW_VIDEO = 10001;
    public final static int TYPE_SHOW_LIVE_MODE = 10002;
    public final static int TYPE_SHOW_LIVE_PRO = 10003;

    /**
     * These are 0 until assigned, so code that divides by them must run after that.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int saveWidth;
    /**
     * Non-final despite the upper-case name, so it can change at runtime.
     */
    public static int HTML5_HEIGHT = 1100 ;
    public static int HE = 1;

    public final static int SETTING_TYPE_MODE = 1;
    public final static int SETTING_TYPE_RESOLUTION = 2;
    public final static int SETTING_TYPE_INTERVAL_CONTINUES = 3;
    public final static int SETTING_TYPE_FRAME_RATE = 4;
    /**
     * Null until a typeface is loaded into them.
     */
    public static Typeface typeface;
    public static Typeface typeface_yy;


    public static final String S = "S";
    public final static int TYPE_LOCAL = 1;
    public final static int TYPE_EDIT = 2;
    public final static int TYPE_CAMORA_FOLDER = 5;

    public static float physicalWidth, physicalHeight;

    public final static int FILE_TYPE_IMG = 100;
    public final static int FILE_TYPE_VIDEO = 101;
    public final static int FILE_TYPE_SCREENSHOOT = 102;
    public final static int FILE_TYPE_EDIT = 103;

    public final static String USB_MODE = "-254";
    public final static long SHOW_CONTROLLER = 400;
    public final static long SEEK_FRAME_NEXT = 165L;
    public final static long SEEK_FRAME_PREVIOUS = 495L;
    public final static int SHOW_COUNT = 3;
    public final static int SPACING = 2;

    public static int PLAY_ACTIVITY_SCREENOFF_TIME = 120000;
    /**
     * IP starts empty and is kept separately from the fixed IPS candidates.
     */
    public static String IP = "";
    public static String[] IPS = {
            "192.168.42.1",
            "192.168.43.1",
            "192.168.44.1"
    };

    public final static int CROP_TIME = 10000;
    public static final String DATABASE_NAME = "CAMORAMA_DATABASE";
    /**
     * These names begin with '/' so they can be appended directly to a folder path;
     * ONLINE_AUDIO_FILE_NAME has no slash.
     */
    public static final String AVATER_NAME = "/avater.jpg";
    public static final String DIY_LOGO_NAME = "/diylogo.jpg";
    public static final String AVATER_NAME_CAMERA_SAVE = "/avater_camera.jpg";
    public static final String DIY_LOGO_NAME_CAMERA_SAVE = "/diylogo_camera.jpg";
    public static final String ONLINE_AUDIO_FILE_NAME = "online_audio.mp4";
    public static final int REFRESH = 9999;

    public static String PATH_AVATER;
    public static String PATH_DIY_LOGO;
    public static String PATH_AVATER_CAMERA_SAVE;
    public static String PATH_DIY_LOGO_CAMERA_SAVE;
    public static String LIVE_TITLE = "";

    /**
     * The suffixes include the dot, so "bgm1" + AUDIO_WAV gives "bgm1.wav".
     */
    public static String AUDIO_WAV = ".wav";
    public static String AUDIO_TXT = ".txt";
    public static String AUDIO_WAV1 = "bgm1";
    public static String AUDIO_WAV2 = "bgm2";
    public static String AUDIO_WAV3 = "bgm3";

    public static String TRACK_BACKGROUNG;
    public static String METER_BACKGROUNG;
    public static String METER_G_BACKGROUND;
    public static String METER_RIGHT_PAN;

    /**
     * Empty strings, not null, until set.
     */
    public static String CLICK_SAVE_LOCAL = "";
    public static String CLICK_SAVE_EDIT = "";

    public static String CLICK_SAVE_CAMORA = "";
    public static String CLICK_SAVE_CAMORA_FOLDER = "";
    public static String THUMB_NAME_END = ".jpg";
    public final static int CAMORAMA_CONNECT_SHOW = 10001;
    public final static int CAMORAMA_CONNECT_TRY = 10002;
    public final static int CAMORAMA_CONNECT_WIFI = 10003;

    public final static int THIRD_PARTY_LOGIN = 10000;
    public final static int THIRD_PARTY_LOGIN_OK = 200;

    public static String IMEI = "";

    /**
     * Page sizes: folder lists take 100 entries per page and cloud lists take 10.
     */
    public final static int FOLDER_PAGESIZE = 100;
    public final static int CLOUD_PAGESIZE = 10;

}
