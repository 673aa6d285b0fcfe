/*
 * Runs the video editing screen. It plays a local file or a remote clip in a GL render view and
 * lets the user trim it on a timeline, set up to three camera key frames or a picture-in-picture
 * template, and choose filters, background music and a watermark before encoding the result. Most
 * UI work goes through OnMsg, which handles the message codes queued by click handlers, the
 * player, the timeline and the encoder. A save closes the preview player in beforeEdit, gets
 * progress through onProgress and ends in saveEnd; when the progress popup is dismissed,
 * MSG_SAVE_CANCEL runs afterEdit, which rebuilds the player. State is shared through
 * VideoTemplate's static fields, through Configs (template, overlay positions, audio and watermark
 * choices) and through per-video music settings kept in DatabaseHelper.
 */
package com.evtenor.app.camorama.editor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.encoder.EncodeStatus;
import com.evtenor.app.camorama.encoder.Encoder;
import com.evtenor.app.camorama.encoder.KeyFrame;
import com.evtenor.app.camorama.encoder.KeyFrames;
import com.evtenor.app.camorama.encoder.OnlineEncoder;
import com.evtenor.app.camorama.entity.AudioSetting;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.entity.FilterInfo;
import com.evtenor.app.camorama.gdata.LibGData;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.playback.OnlinePlayerActivity;
import com.evtenor.app.camorama.playback.PlayerActivity;
import com.evtenor.app.camorama.player.BasePlayer;
import com.evtenor.app.camorama.player.LocalPlayer;
import com.evtenor.app.camorama.player.OnlinePlayer;
import com.evtenor.app.camorama.renderview.USPlayBackView;
import com.evtenor.app.camorama.wipetcloud.SavePopView;
import com.evtenor.app.wipet.jni.XW;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements EncodeStatus so the Encoder can report progress and a state code back through
 * onProgress.
 */
public class EditorActivity extends PlayerActivity implements EncodeStatus {
    private static final String TAG = "EditorActivity";
    /**
     * Message codes handled in OnMsg. They are switch labels, so each must stay distinct from the
     * others and from the raw codes 9004, 9005, 9006 and 11001 used there.
     */
    private final int MSG_FIRST_PLAY = 100;
    private final int MSG_SAVE_OK = 101;
    private final int MSG_SAVE_CANCEL = 102;
    private final int MSG_SEEKBAR_PROGRESS = 103;
    private final int MSG_SAVE_ERROR0 = 105;
    private final int MSG_SAVE_ERROR1 = 106;
    private final int MSG_SAVE_ERROR5 = 107;
    private final int MSG_SAVE_CHECK_TIMEOUT = 108;
    private final int MSG_SHARE = 109;    /*播放器控制消息*/
    private final int MSG_PLAYER_SEEK_TO_0 = 150;
    private final int MSG_REQUEST_RENDER = 151;
    private final int MSG_FINISH = 152;    /*编辑界面相关 2xx*/
    private final int MSG_ERROR = 200;
    private final int MSG_INIT = 201;
    public static final int MSG_SCROLL = 202;
    public static final int MSG_CROP_SHOW = 203;
    private final int MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR = 21;    /*5xx 音乐相关*/
    private final int MSG_REFRESH_FILTER = 888;
    private final int MSG_REFRESH_LVJING_SEEKBAR = 889;
    private final int MSG_AUDIO_VOLUME = 500;
    private final int MSG_AUDIO_ORIGINAL = 501;
    public static final int MSG_AUDIO_MSG_SCROLL = 502;
    private final int MSG_AUDIO_PROGRESS = 503;
    public static final int MSG_RESET_PANEL = 504;
    // upload logs
    private final int MSG_UPLOAD_LOGS0 = 6001;
    private final int MSG_UPLOAD_LOGS1 = 6002;
    private final int MSG_SHOW_WATER_MARK = 508;
    private final int MSG_RESET_PANEL_T3 = 509;
    private final int MSG_TEMPLATE_INIT = 600;
    public static final int MSG_CHECK_BORDER = 601;
    /**
     * This is not a message code, even though it sits among them. setKeyFrameTime subtracts it
     * from the right panel time, so keyFrame3 lands 602 units before the right edge.
     */
    public static final long RIGHT_PANEL_OFFSET = 602;
    private final int MSG_SHOW_METER = 611;
    private final int MSG_SHOW_TRACK = 612;
    public static final int MSG_LESS_SDCARD = 16;
    public static final int MSG_PANEL_ONCLICK = 900;
    public static final int MSG_GET_STATE = 910;
    /*编辑界面*/
    private LinearLayout usview_top;
    private LinearLayout usview_bottom;
    private Timeline timeline;
    private TextViewEx show_total;
    private RelativeLayout div_edit;
    /**
     * Clip length from the launching intent, or 0 when the extra is absent; it is handed to the
     * timeline through setCount.
     */
    private int duration;
    //分享
    private RelativeLayout btn_share;
    private SavePopView savePopView;
    private PopupWindow popupWindow;
    private SubViewBorder subViewBorder;
    /**
     * Only savePhotoFromVideoResult clears this flag. It is separate from isSaving, which guards
     * the encode flow.
     */
    public boolean isSaveing;
    //设置选项卡
    private SettingsView settingsView;
    private LibGData gData;
    //编码器
    private Encoder encoder;
    /**
     * True from encode until saveEnd or the popup's dismissal. It blocks a second share click,
     * makes onProgress ignore callbacks and stops onResume from restarting playback.
     */
    private boolean isSaving;
    /**
     * Name from Utils.getSaveName. It is used for the temp target under PATH_TMP, for the final
     * share path and for the file cleanup in both dismiss methods.
     */
    private String saveName;
    //播放器
    private BasePlayer player;
    /**
     * Player state captured in onPause; it is -1 until the first pause. onResume resumes playback
     * only when this value is 1.
     */
    private int playStateOnPause = -1;
    /**
     * Player state saved by beforeCreate so that afterCreate can put a player that was in state 2
     * back into pause.
     */
    private int state;
    // 相机模板
    private RelativeLayout btn_view_mode;
    //播放按纽
    private RelativeLayout btn_big_play;
    //配置参数存放类
    public Configs configs;
    private CamoramaEntity fileInfo;
    private boolean isOnlinePlayer = false;
    /*模型控制*/
    private final ModelControl modelControl = new ModelControl();
    /**
     * Position saved by beforeEdit from getCurrentPosUS; afterEdit seeks the rebuilt player back
     * to it.
     */
    private long tag_current_time = 0;
    /**
     * Three camera poses tied to the left, middle and right timeline panels. bSet marks the frames
     * the user actually set; the rest are filled from their neighbours.
     */
    private final KeyFrame keyFrame1 = new KeyFrame();
    private final KeyFrame keyFrame2 = new KeyFrame();
    private final KeyFrame keyFrame3 = new KeyFrame();
    /*滤镜控制*/
    private RelativeLayout btn_filter; // 滤镜按钮
    private FilterView filterView;// 滤镜视图
    /*音乐控制*/
    private int VOLUMN;
    // 音乐按钮视图
    private RelativeLayout btn_audio;
    private AudioSetting audioFile;
    private DatabaseHelper databaseHelper;
    private AudioPlayerView audioPlayerView;
    private AudioView audioView;
    /**
     * Preview music player. audioPause releases it and sets it to null, so each playback start
     * builds a new one in audioInit.
     */
    public MediaPlayer audioPlayer;
    private boolean ORIGINAL;
    /**
     * True while the audition view is shown. It makes audioFile the music source instead of the
     * database entry, and it enables looping within the chosen range.
     */
    private boolean isAudition;
    /*水印控制*/
    private RelativeLayout div_watermark;
    private ImageView watermark_image;// 水印视图
    private String sharePath;
    /**
     * Together with needShow, this lets showSaveSuccess defer its toast to onResume when a save
     * finishes while the activity is paused.
     */
    public boolean isOnPause = false;
    private boolean needShow = false;
    private static final int INTENT_GALLERY = 8801;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = new Configs(this);
        // Passed back unchanged to the playback activity in gotoPlayBackVideoActivity.
        fileInfo = (CamoramaEntity) getIntent().getSerializableExtra("fileinfo");
        duration = getIntent().getIntExtra("mDuration", 0);
        // Only the exact string "OnlinePlayerActivity" selects the online player. A missing extra
        // becomes an empty string, so the equals call cannot throw.
        String fromActivity = getIntent().getStringExtra("fromActivity");
        if (fromActivity == null) fromActivity = "";
        if (fromActivity.equals("OnlinePlayerActivity")) {
            isOnlinePlayer = true;
        } else {
            isOnlinePlayer = false;
        }
        // mFilePath is not assigned in this class. Without it nothing can be played, so playError
        // runs before any layout is set.
        if (mFilePath == null) {
            playError();
            return;
        }
        // The last chosen template id is written to VideoTemplate's static Id before initPage,
        // which reads it for the template button icon.
        int id = configs.getLastTemplateID();
        VideoTemplate.Id = id;
        setContentView(R.layout.editor_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Order matters here. initPage binds usview and subViewBorder, and initEditorLayout binds
        // settingsView, the timeline and the panels. initGData and the orientation block below
        // both use settingsView, so they must run after initEditorLayout.
        initPage();
        initConfigs();
        if (!initPlayer()) {
            playError();
            return;
        }
        initWatermark();
        initEditorLayout();
        // Loads this video's stored music choice. audioOriginal only queues MSG_AUDIO_ORIGINAL;
        // OnMsg later applies it to the configs, to audioFile and to the player.
        audioFile = getDBAudioSetting();
        audioOriginal(configs.getAudioOriginalBoolean());
        initGData();
        // In landscape, ratio 0 hides the bars above and below the view. In portrait, videoRatio 1
        // shows them with ratio 1, and any other value hides them with ratio 2;
        // onConfigurationChanged and setVideoRatio repeat this mapping.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            usview_top.setVisibility(View.GONE);
            usview_bottom.setVisibility(View.GONE);
            usview.setShowRatio(0);
            settingsView.showVideoRatio(false);
        } else {
            if (configs.getVideoRatio() == 1) {
                usview_top.setVisibility(View.VISIBLE);
                usview_bottom.setVisibility(View.VISIBLE);
                usview.setShowRatio(1);
            } else {
                usview_top.setVisibility(View.GONE);
                usview_bottom.setVisibility(View.GONE);
                usview.setShowRatio(2);
            }
        }
    }

    private void initPage() {
        usview = (USPlayBackView) findViewById(R.id.usview);
        usview.init(false, handler, 11);
        // Remote clips get aspect type 0; local files are probed with Utils.getAspectRatioType.
        if (isOnlinePlayer) {
            usview.glRenderer.setMediaAspect(0);
        } else {
            int aspectRatio = Utils.getAspectRatioType(mFilePath, 11);
            usview.glRenderer.setMediaAspect(aspectRatio);
        }
        usview.watchType = lensDir;
        usview.setVisibility(View.VISIBLE);
        usview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout. The border overlay is offset by the view's position in the
                // window, and PIP viewports are recomputed only when the size stored in
                // VideoTemplate differs from the view's size, for example after a rotation from
                // 1080x1920 to 1920x1080.
                int[] loc = new int[2];
                usview.getLocationInWindow(loc);
                subViewBorder.setTopPadding(loc[1]);
                subViewBorder.setLeftPadding(loc[0]);
                if (VideoTemplate.width != usview.getWidth() || VideoTemplate.height != usview.getHeight()) {
                    VideoTemplate.width = usview.getWidth();
                    VideoTemplate.height = usview.getHeight();
                    if (VideoTemplate.isPIP()) {
                        VideoTemplate.showPIP(configs, usview, subViewBorder);
                        usview.requestRender();
                    }
                }
                Log.d(TAG, "usview width=" + VideoTemplate.width + ", height=" + VideoTemplate.height);
            }
        });
        usview_top = (LinearLayout) findViewById(R.id.usview_top);
        usview_bottom = (LinearLayout) findViewById(R.id.usview_bottom);
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), "CAMORAMA_DATABASE", null);
        show_total = (TextViewEx) findViewById(R.id.show_total);
        RelativeLayout model = (RelativeLayout) findViewById(R.id.btn_model);
        // Switches the render model, then queues MSG_GET_STATE. That message records the new pose
        // into a key frame (or updates the PIP viewports) and saves the meter and track positions.
        model.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                usview.changeModel();// 切换模式
                Log.d(TAG, " btn_model.setOnClickListener      sendEmptyMessage(EditorActivity.MSG_GET_STATE); ");
                sendEmptyMessage(MSG_GET_STATE);
            }
        });
        btn_view_mode = (RelativeLayout) findViewById(R.id.btn_view_mode);
        btn_view_mode.setBackgroundResource(VideoTemplate.getRes());
        btn_view_mode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions are stored per template id, so the current template's meter and track
                // must be saved before nextPIP changes VideoTemplate.Id.
                saveMeterAndTrackPoation();
                VideoTemplate.nextPIP();
                btn_view_mode.setBackgroundResource(VideoTemplate.getRes());
                sendEmptyMessage(MSG_TEMPLATE_INIT);
                configs.setLastTemplate(VideoTemplate.Id);
            }
        });
        btn_share = (RelativeLayout) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while an encode is running.
                if (!isSaving) {
                    long surplusSpace = Utils.getPhoneSDcard();
                    // Needs a surplus of 104,857,600 (100 * 1024 * 1024) or more. Anything smaller
                    // sends MSG_SAVE_ERROR0, which shows a toast and runs saveEnd; the player is
                    // left alone because encode was never called.
                    if (surplusSpace < 100 * 1024 * 1024) {
                        sendEmptyMessage(MSG_SAVE_ERROR0);
                        return;
                    }
                    saveName = Utils.getSaveName();
                    // Playback and music are paused before encode closes the player.
                    pausePlayer();
                    encode(saveName);
                }
            }
        });
        subViewBorder = (SubViewBorder) findViewById(R.id.sub_view_border);
    }

    /**
     * Stores the renderer's current meter and track corners under the active template id, with
     * orientation index 0 for landscape and 1 otherwise; setMeterAndTrackPostion reads the same
     * slots. A null rect leaves its stored value unchanged.
     */
    private void saveMeterAndTrackPoation() {
        int orientation = getResources().getConfiguration().orientation;
        int orientationIndex = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
        Rect meterRect = usview.glRenderer.getMeterRect();
        Rect trackRect = usview.glRenderer.getTrackRect();
        if (meterRect != null)
            configs.setMeterPostion(VideoTemplate.Id, orientationIndex, meterRect.left, meterRect.top);
        if (trackRect != null)
            configs.setTrackPostion(VideoTemplate.Id, orientationIndex, trackRect.left, trackRect.top);
    }

    /**
     * Creates the player that matches the source. A local path that is not an existing regular
     * file fails here, so onCreate stops before the editor UI is wired. The player is only bound
     * and started later, in firstPlay.
     */
    private boolean initPlayer() {
        if (isOnlinePlayer) {
            player = new OnlinePlayer();
            player.setHandler(handler);
        } else {
            File f = new File(mFilePath);
            if (!f.isFile()) {
                playError();
                return false;
            }
            player = new LocalPlayer(this);
        }
        return true;
    }

    /**
     * Passes each stored value back through its own setter, which re-applies the watermark,
     * resolution and max time settings from what was saved.
     */
    private void initConfigs() {
        configs.showWatermark(configs.isShowWatermark());
        configs.setResolution(configs.getResolution());
        configs.setMaxTime(configs.getMaxTime());
    }

    /**
     * Queues MSG_INIT, which loads the timeline data, resets the timeline and refreshes the crop
     * label.
     */
    public void initBar() {
        sendEmptyMessage(MSG_INIT);
    }

    /**
     * Loads the clip's GPS and motion data into LibGData. For remote clips the raw blocks come
     * from XW by handle, and the handle is freed after both reads. Only a successful GPS load
     * turns on the meter and track overlays; otherwise gData becomes null, which is why
     * updateCameraInstallation and encode check it for null.
     */
    private void initGData() {
        gData = new LibGData();
        boolean hasGPS = false;
        if (isOnlinePlayer) {
            XW xw = XW.getInst();
            long handle = xw.GetMP4Info(Constants.IP, mFilePath);
            byte[] rc = xw.MP4GetGPS(handle);
            if (rc != null) {
                hasGPS = gData.LoadGPSData(rc, rc.length);
            }
            rc = xw.MP4GetGYRO(handle);
            if (rc != null) {
                gData.LoadGSensorData(rc, rc.length);
            }
            xw.FreeMP4Info(handle);
        } else {
            hasGPS = gData.LoadGPSDataFromFile(mFilePath);
            gData.LoadGSensorDataFromFile(mFilePath);
        }
        // Installation directions come from Configs; updateCameraInstallation re-applies them
        // later.
        gData.SetLensInstallationDir(configs.getLensInstallationDir());
        gData.SetButtonInstallationDir(configs.getButtonInstallationDir());
        if (hasGPS) {
            usview.glRenderer.setShowMeter(configs.isShowMeter());
            usview.glRenderer.setShowTrack(configs.isShowTrack());
            usview.glRenderer.setLibGData(gData);
            settingsView.haveGData(true);
        } else {
            gData = null;
            settingsView.haveGData(false);
        }
    }

    /**
     * Binds the player to a new Surface over the render view's texture, which is why it is queued
     * from surfaceCreateComplete. On success it starts the seekbar loop and template setup. If
     * init fails or anything throws, it shows file_destory and finishes the activity.
     */
    public void firstPlay() {
        try {
            player.setURL(mFilePath);
            player.setSurface(new Surface(usview.getSurfaceTexture()));
            boolean isInit = player.init();
            if (isInit) {
                player.run();
                // A 100 ms sleep on the calling thread separates run from the first seekbar check
                // and from template init.
                Thread.sleep(100);
                sendEmptyMessage(MSG_SEEKBAR_PROGRESS);
                sendEmptyMessage(MSG_TEMPLATE_INIT);
            } else {
                Toast.makeText(getApplicationContext(), R.string.file_destory, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.file_destory, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void loadBmpError() {
        Toast.makeText(this, R.string.playback_image_load_error, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void surfaceCreateComplete() {
        // Template state is computed for the current orientation first. Then first play, timeline
        // init and the filter refresh are queued, in that order.
        VideoTemplate.setOrientation(getResources().getConfiguration().orientation);
        VideoTemplate.initSubViewData(configs);
        initBorderIndex();
        sendEmptyMessage(MSG_FIRST_PLAY);//开始播放
        sendEmptyMessage(MSG_INIT);//初始化进度条
        sendEmptyMessage(MSG_REFRESH_FILTER);
    }

    /**
     * Deletes the files for saveName through Utils.deleteFiles, then dismisses the popup if it is
     * showing; that dismissal fires the listener that queues MSG_SAVE_CANCEL. The isShowing check
     * keeps the second saveEnd, run by MSG_SAVE_CANCEL, from dismissing again and looping.
     */
    public void dismissProgressPopUpWindow() {
        Utils.deleteFiles(saveName);
        if ((popupWindow != null) && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (savePopView != null) {
            savePopView = null;
        }
    }

    /**
     * Shows a full-screen modal progress view that outside touches do not close. The view is kept
     * in savePopView so onProgress can post percentages to it.
     */
    public void showProcessPopupWindow() {
        savePopView = new SavePopView(this);
        savePopView.setFocusable(true);
        savePopView.setFocusableInTouchMode(true);
        popupWindow = new PopupWindow(savePopView,//设置要显示的视图
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);// 这个很重要
        popupWindow.setBackgroundDrawable(new BitmapDrawable());//設置背景 PopupWindow返回键和其他地方有衝突
        popupWindow.setOutsideTouchable(false);
        // Any dismissal, whether by the back key or by saveEnd, ends the save and queues
        // MSG_SAVE_CANCEL. Its afterEdit rebuilds the player that beforeEdit closed.
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                isSaving = false;
                cleanErrorMsg();
                sendEmptyMessage(MSG_SAVE_CANCEL);
            }
        });
        try {
            // Anchored to the first child of the content root; a failure to show is only logged.
            popupWindow.showAtLocation(((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pushes the current lens and button installation directions into gData. Does nothing when the
     * clip had no GPS data.
     */
    public void updateCameraInstallation() {
        if (gData != null) {
            int dir = configs.getLensInstallationDir();
            gData.SetLensInstallationDir(dir);
            dir = configs.getButtonInstallationDir();
            gData.SetButtonInstallationDir(dir);
        }
    }

    /**
     * Same steps as dismissProgressPopUpWindow, used for the lens-direction popup, whose dismiss
     * listener calls back here. The isShowing check ends that cycle after one pass.
     */
    public void dismissPopupWindow() {
        Utils.deleteFiles(saveName);
        if ((popupWindow != null) && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (savePopView != null) {
            savePopView = null;
        }
    }

    /**
     * Full-screen lens-direction chooser; both the back key and any dismissal route to
     * dismissPopupWindow.
     */
    public void showCameraLensDirPopupWindow() {
        CameraLensDirectionPopView cameraLensDirPopview = new CameraLensDirectionPopView(this);
        cameraLensDirPopview.setFocusable(true);
        cameraLensDirPopview.setFocusableInTouchMode(true);
        cameraLensDirPopview.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopupWindow();
                    return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(cameraLensDirPopview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);// 这个很重要
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopupWindow();
            }
        });
        try {
            popupWindow.showAtLocation(((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the base class tears the activity down.
        close();
        super.onDestroy();
    }

    /**
     * Setting player to null turns the null-guarded calls (seek, checkSeekBar, pausePlayer,
     * resumePlayer, getCurretnPosUS) into no-ops.
     */
    private void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Returning true marks a code as consumed; any code not matched here falls through to
     * PlayerActivity.OnMsg.
     */
    @Override
    protected boolean OnMsg(Message msg) {
        switch (msg.what) {
            // Consumed without action, which keeps it from reaching super.OnMsg.
            case MSG_PLAYER_SEEK_TO_0:
                return true;
            case MSG_REQUEST_RENDER:
                usview.requestRender();
                return true;
            case MSG_ERROR:
                player.close();
                playError();
                return true;
            case MSG_FIRST_PLAY:
                firstPlay();
                return true;
            case MSG_SEEKBAR_PROGRESS:
                // Self-rescheduling poll every 100. Removing pending copies first keeps a single
                // loop running, even though both firstPlay and afterEdit start it.
                removeMessages(MSG_SEEKBAR_PROGRESS);
                checkSeekBar();
                sendEmptyMessageDelayed(MSG_SEEKBAR_PROGRESS, 100);
                return true;
            case MSG_INIT:
                timeline.initData();
                timeline.reset();
                sendEmptyMessage(MSG_CROP_SHOW);
                // The crop label is refreshed immediately and again 800 later.
                sendEmptyMessageDelayed(MSG_CROP_SHOW, 800);
                return true;
            case MSG_SCROLL:
                timeline.handlerScroll();
                show_total.setText(timeline.getCropShow());
                // Scrolling moves the panels, so key frame times are recomputed from the panel
                // positions.
                setKeyFrameTime();
                return true;
            case MSG_CROP_SHOW:
                show_total.setText(timeline.getCropShow());
                timeline.changeCropText();
                return true;
            case MSG_RESET_PANEL:
                resetPanelForCrop();
                return true;
            // Raw codes: 9006 loops back to the trim start through playEnd, 11001 forwards a
            // surface change to the audition view, and 9004 and 9005 are consumed without action.
            case 9006:
                playEnd();
                return true;
            case 11001:
                onSurfaceChanged();
                return true;
            case 9004:
            case 9005:
                return true;
            case MSG_PANEL_ONCLICK:
                // changeKeyFrame reads the panels' bRed flags before timeline.handlerPanelClick
                // runs.
                changeKeyFrame();
                timeline.handlerPanelClick();
                return true;
            case MSG_GET_STATE:
                // In PIP mode the sub-viewports are updated instead of a key frame. Either way,
                // the meter and track positions are then saved for the current template.
                if (VideoTemplate.isPIP())
                    changeVP();
                else {
                    changeKeyFrame();
                }
                saveMeterAndTrackPoation();
                return true;
            case MSG_AUDIO_MSG_SCROLL:
                audioPlayerView.scroollToTime();
                return true;
            case MSG_AUDIO_VOLUME:
                // The stored volume is scaled by 0.01 for both MediaPlayer channels; for example,
                // 75 becomes 0.75.
                configs.setAudioVolumn(VOLUMN);
                audioFile.setVolume(VOLUMN);
                if (audioPlayer != null) {
                    audioPlayer.setVolume(VOLUMN * 0.01f, VOLUMN * 0.01f);
                }
                return true;
            case MSG_AUDIO_ORIGINAL:
                // The flag is stored on the audio setting as 1 or 0, and it is applied to the
                // player's original track when a player exists.
                configs.setAudioOriginal(ORIGINAL);
                if (audioFile != null) {
                    if (ORIGINAL)
                        audioFile.setOriginal(1);
                    else
                        audioFile.setOriginal(0);
                }
                if (player != null)
                    player.enbaleOriginalAudio(ORIGINAL);
                return true;
            case MSG_AUDIO_PROGRESS:
                checkAudioBar();
                return true;
            case MSG_REFRESH_FILTER:
                usview.glRenderer.setStyle(9);
                filterView.setRenderer(usview.glRenderer);
                return true;
            case MSG_REFRESH_LVJING_SEEKBAR:
                filterView.resetSeekbar(usview.glRenderer);
                return true;
            // Timed sequence started by uploadLogs. Each step replaces the progress dialog, the
            // steps are 3000 apart, and the second step ends with a toast.
            case MSG_UPLOAD_LOGS0: {
                closeProgressDialog();
                showProgressDialog(R.string.upload_logs_alert1, false);
                sendEmptyMessageDelayed(MSG_UPLOAD_LOGS1, 3000);
                return true;
            }
            case MSG_UPLOAD_LOGS1: {
                closeProgressDialog();
                Toast.makeText(EditorActivity.this, R.string.upload_logs_alert2, Toast.LENGTH_LONG).show();
                return true;
            }
            case MSG_SHARE:
                Utils.shareIntent(EditorActivity.this, sharePath, getResources().getString(R.string.share));
                return true;
            case MSG_SHOW_WATER_MARK:
                showWaterMark(configs.isShowWatermark());
                return true;
            case MSG_CHECK_BORDER:
                initBorderIndex();
                return true;
            // This case breaks instead of returning, so after initTemplate the message also
            // reaches super.OnMsg.
            case MSG_TEMPLATE_INIT:
                initTemplate();
                break;
            case MSG_RESET_PANEL_T3:
                resetPanelForMutilView();
                return true;
            // The three error codes and the timeout each show a toast and run saveEnd. If a
            // progress popup is showing, its dismissal then queues MSG_SAVE_CANCEL, which restores
            // the player.
            case MSG_SAVE_ERROR0:
                removeMessages(MSG_SAVE_ERROR0);
                Toast.makeText(EditorActivity.this, R.string.save_error0, Toast.LENGTH_LONG).show();
                saveEnd();
                return true;
            case MSG_SAVE_ERROR1:
                removeMessages(MSG_SAVE_ERROR1);
                Toast.makeText(EditorActivity.this, R.string.save_error1, Toast.LENGTH_LONG).show();
                saveEnd();
                return true;
            case MSG_SAVE_ERROR5:
                removeMessages(MSG_SAVE_ERROR5);
                Toast.makeText(EditorActivity.this, R.string.save_error5, Toast.LENGTH_LONG).show();
                saveEnd();
                return true;
            case MSG_SAVE_CHECK_TIMEOUT:
                Toast.makeText(EditorActivity.this, R.string.save_error5, Toast.LENGTH_LONG).show();
                saveEnd();
                return true;
            // Utils.moveFiles(saveName) must succeed first. Then the share path under
            // PATH_SHARE_VIDEO is registered with Utils.updateSDCard and the toast is shown or
            // deferred by showSaveSuccess; a failed move just ends the save.
            case MSG_SAVE_OK:
                removeMessages(MSG_SAVE_OK);
                if (Utils.moveFiles(saveName)) {
                    sharePath = Constants.PATH_SHARE_VIDEO + "/" + saveName;
                    Utils.updateSDCard(this, sharePath);
                    saveEnd();
                    showSaveSuccess();
                } else {
                    saveEnd();
                }
                return true;
            // Shared end of a save: pending errors are cleared, the encoder is stopped, and
            // afterEdit unlocks the orientation and recreates the player at the saved position.
            case MSG_SAVE_CANCEL:
                removeMessages(MSG_SAVE_CANCEL);
                saveEnd();
                afterEdit();
                return true;
            case MSG_FINISH:
                // Runs 800 after onBackPressed closes the player. The playback activity for the
                // same source is started as this one finishes.
                finish();
                gotoPlayBackVideoActivity();
                return true;
            case MSG_SHOW_METER: {
                usview.glRenderer.setShowMeter(configs.isShowMeter());
                requestRender();
                return true;
            }
            case MSG_SHOW_TRACK: {
                usview.glRenderer.setShowTrack(configs.isShowTrack());
                requestRender();
                return true;
            }
            case MSG_LESS_SDCARD:
                Toast.makeText(this, R.string.sdcard_less2, Toast.LENGTH_LONG).show();
                return true;
            case MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR:
                Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
                return true;
        }
        return super.OnMsg(msg);
    }

    @Override
    protected void onPause() {
        // The state is read before pausePlayer changes it, so onResume can tell whether playback
        // was running.
        if (player != null) {
            playStateOnPause = player.getState();
        }
        pausePlayer();
        isOnPause = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // During an encode the player is closed, so nothing is resumed and the paused flag is left
        // as it is.
        if (!isSaving) {
            isOnPause = false;
            if (needShow) {
                needShow = false;
                Toast.makeText(EditorActivity.this, R.string.save_ok, Toast.LENGTH_LONG).show();
            }
            super.onResume();
            // Only a player that was in state 1 when paused is resumed.
            if (playStateOnPause == 1) resumePlayer();
        } else {
            super.onResume();
        }
    }

    /**
     * While the activity is paused, needShow defers the success toast to onResume.
     */
    private void showSaveSuccess() {
        if (isOnPause) {
            needShow = true;
        } else {
            needShow = false;
            Toast.makeText(EditorActivity.this, R.string.save_ok, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set to null after stopping, so the repeated saveEnd on the error path and again on
     * MSG_SAVE_CANCEL stops the encoder only once.
     */
    public void stopEncode() {
        if (encoder != null) {
            encoder.stopEncode();
            encoder = null;
        }
    }

    /**
     * Back closes the innermost open layer first: the watermark chooser, then the audition view
     * (which returns to the music list), then any settings, music or filter panel. Only when none
     * is open does it close the player and leave.
     */
    @Override
    public void onBackPressed() {
        if (div_watermark.getVisibility() == View.VISIBLE) {
            div_watermark.setVisibility(View.GONE);
            return;
        }
        if (audioPlayerView.getVisibility() == View.VISIBLE) {
            audioPlayerView.viewHidden();
            return;
        }
        if (audioView.getVisibility() == View.VISIBLE
                || settingsView.getVisibility() == View.VISIBLE
                || filterView.getVisibility() == View.VISIBLE) {
            showButtons();
            return;
        }
        close();
        removeMessages(MSG_FINISH);
        sendEmptyMessageDelayed(MSG_FINISH, 800);/*等待播放器关闭*/
    }

    @Override
    public void onProgress(float progress, int state) {
        // Earlier queued error and timeout messages are dropped first, so only the outcome of the
        // latest callback stays pending.
        cleanErrorMsg();
        if (!isSaving) return;
        // any non-zero state is an encoder error
        if (state != 0) {
            // States 3, 4 and 5 map to save_error5; every other non-zero state maps to
            // save_error1.
            if (state == 5 || state == 3 || state == 4) {
                sendEmptyMessage(MSG_SAVE_ERROR5);
            } else {
                sendEmptyMessage(MSG_SAVE_ERROR1);
            }
            return;
        }
        removeMessages(MSG_SAVE_CHECK_TIMEOUT);
        // Each healthy callback pushes the 150000 timeout forward, so the timeout fires only after
        // callbacks stop arriving.
        sendEmptyMessageDelayed(MSG_SAVE_CHECK_TIMEOUT, 150000);
        if (null != savePopView) {
            // Progress is a fraction truncated to a percentage, so 0.995 gives 99; MSG_SAVE_OK is
            // queued only once progress reaches 1.0.
            final int percent = (int) (progress * 100);
            // The percentage is posted to the view, and null is checked again inside the runnable
            // because saveEnd may clear savePopView before the post runs.
            savePopView.post(new Runnable() {
                @Override
                public void run() {
                    if (savePopView != null) savePopView.updateProgress(percent);
                }
            });
            if (percent >= 100) {
                removeMessages(MSG_SAVE_OK);
                sendEmptyMessage(MSG_SAVE_OK);
            }
        }
    }

    public void cleanErrorMsg() {
        removeMessages(MSG_SAVE_CHECK_TIMEOUT);
        removeMessages(MSG_SAVE_ERROR5);
        removeMessages(MSG_SAVE_ERROR1);
        removeMessages(MSG_SAVE_ERROR0);
    }

    /**
     * Takes the timeline's values directly, on the same scale as getCurrentPosUS, which afterEdit
     * passes back in.
     */
    public void seek(long seekTo) {
        if (player != null) {
            player.seek(seekTo);
        }
    }

    /**
     * Can run twice per save, once on the error or success path and again on MSG_SAVE_CANCEL.
     * stopEncode's null check and the popup's isShowing check make the second run only clear flags
     * and delete files.
     */
    public void saveEnd() {
        cleanErrorMsg();
        stopEncode();
        isSaving = false;
        this.dismissProgressPopUpWindow();
    }

    /**
     * Starts a save. beforeEdit records the position, closes the preview player and locks the
     * orientation, and a 150000 timeout is armed. The encoder is then configured from the trim
     * range, orientation, template or key frames, filters, overlays and music, and started with
     * this activity as its EncodeStatus.
     */
    public void encode(String name) {
        isSaving = true;
        beforeEdit();
        sendEmptyMessageDelayed(MSG_SAVE_CHECK_TIMEOUT, 150000);
        if (isOnlinePlayer) {
            encoder = new OnlineEncoder();
        } else {
            encoder = new Encoder();
        }
        try {
            String filename = mFilePath;
            String target = Constants.PATH_TMP + "/" + name;
            int w = configs.getEncodeWidth();
            int h = configs.getEncodeHeight();
            // Portrait output swaps the configured width and height. With videoRatio 1 the height
            // becomes 7/6 of the width: a configured 1920x1080 gives w=1080 and
            // h=(int)(1080*7/6)=1260.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                w = configs.getEncodeHeight();
                h = configs.getEncodeWidth();
                if (configs.getVideoRatio() == 1) {
                    h = (int) (w * 7.0f / 6.0f);
                }
            }
            encoder.setParam(filename, timeline.getLeftTime(),
                    timeline.getRightTime(), target,
                    w, h, 1f);
            // Scale from on-screen pixels to output pixels. For example, an output width of 1080
            // over a 540-wide view gives wr=2.0, which is used for the PIP viewports and the
            // overlay positions below.
            float wr = w * 1.0f / usview.getWidth();
            float hr = h * 1.0f / usview.getHeight();
            // PIP output uses the template's sub-viewports; otherwise the single view gets
            // filters, lens direction and the three key frames.
            if (VideoTemplate.isPIP()) {
                SubViewPortInfo[] editViewPorts = VideoTemplate.getSubViewPortInfoForEdit(wr, hr, configs, usview.glRenderer);
                encoder.setPIPParam(true, editViewPorts);
            } else {
                FilterInfo info = filterView.getCurrentInfo();
                encoder.setFilters(info.getBrightness(), info.getSaturation(),
                        info.getContrast(), info.getHue(),
                        info.getBeautify(), info.getSharpen());
                encoder.setLensDir(lensDir);
                encoder.setKeyFrames(getKeyFrames());
            }
            encoder.setConfigs(configs);
            encoder.setContext(getApplicationContext());
            if (gData != null) {
                encoder.setLibGData(gData);
                encoder.setShowMeter(configs.isShowMeter());
                encoder.setShowTrack(configs.isShowTrack());
                Rect meterRect = usview.glRenderer.getMeterRect();
                if (meterRect != null) {
                    // Only left and top are scaled, so a meter at left 100 on a 540-wide view is
                    // placed at 200 in a 1080-wide output.
                    meterRect.left = (int) (meterRect.left * wr);
                    meterRect.top = (int) (meterRect.top * hr);
                    encoder.setMeterRect(meterRect);
                }
                Rect trackRect = usview.glRenderer.getTrackRect();
                if (trackRect != null) {
                    trackRect.left = (int) (trackRect.left * wr);
                    trackRect.top = (int) (trackRect.top * hr);
                    encoder.setTrackRect(trackRect);
                }
            }
            addAudio();
            encoder.encode(this);
            // The progress popup appears only after encoding has started.
            showProcessPopupWindow();
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(EditorActivity.this, R.string.save_error1, Toast.LENGTH_LONG).show();
            sendEmptyMessage(MSG_SAVE_CANCEL);
        }
    }

    public void checkSeekBar() {
        // The timeline is updated only while the player is in state 1.
        if (player != null && player.getState() == 1) {
            refreshSeekBar();
        }
    }

    /**
     * Loops playback inside the trim range. Timeline bounds are divided by 1000 to compare with
     * getCurrentPos: a right bound of 8,000,000 becomes 8,000, and reaching it seeks back to the
     * undivided left bound and restarts the music at its begin point. A position at or before the
     * left bound leaves the line where it is.
     */
    public void refreshSeekBar() {
        if (player != null) {
            long current = player.getCurrentPos();
            if (current >= timeline.getRightTime() / 1000) {
                seek(timeline.getLeftTime());
                if (audioFile != null)
                    audioSeek(audioFile.getBeginMS());/*配合声音*/
                return;
            }
            if (current <= timeline.getLeftTime() / 1000) return;
            timeline.seekLine(current);
        }
    }

    /**
     * Pauses only from state 1, but always releases the preview music and closes the audition view
     * if it is open.
     */
    public void pausePlayer() {
        if (player != null && player.getState() == 1) {
            btn_big_play.setBackgroundResource(R.mipmap.btn_big_play);
            player.pause();
        }
        audioPause();/*关闭声音*/
        if (audioPlayerView.getVisibility() == View.VISIBLE)
            hideAudioPlayerView();
    }

    /**
     * State 2 resumes with the stored original-audio choice. State 0 starts a fresh run and
     * returns before any music starts. Music starts only if the player ends up in state 1.
     */
    public void resumePlayer() {
        if (player == null) return;
        if (player.getState() == 2) {
            AudioSetting audioSetting = getDBAudioSetting();
            if (audioSetting != null) {
                player.enbaleOriginalAudio(audioSetting.getOriginalBoolean());
            }
            btn_big_play.setBackgroundResource(R.mipmap.btn_big_pause);
            player.resume();
        }
        if (player.getState() == 0) {
            player.run();
            btn_big_play.setBackgroundResource(R.mipmap.btn_big_pause);
            return;
        }
        if (player.getState() != 1)
            return;
        audioPlay();
    }

    /**
     * Sets all three key frames from one snapshot of the renderer's pose; the bSet flags are not
     * changed here.
     */
    private void initKeyFrame() {
        KeyFrame initKeyFrame = new KeyFrame();
        initKeyFrame.modelState = usview.glRenderer.getState();
        initKeyFrame.x = usview.glRenderer.getX();
        initKeyFrame.y = usview.glRenderer.getY();
        initKeyFrame.z = usview.glRenderer.getZ();
        initKeyFrame.fovy = usview.glRenderer.getFovy();
        initKeyFrame.model = usview.glRenderer.getModel();
        initKeyFrame.lensDir = usview.glRenderer.getLensDir();
        keyFrame1.setKeyFrame(initKeyFrame);
        keyFrame2.setKeyFrame(initKeyFrame);
        keyFrame3.setKeyFrame(initKeyFrame);
    }

    /**
     * The preview player is closed for the whole encode, and its position in getCurrentPosUS units
     * is kept for afterEdit.
     */
    private void beforeEdit() {
        if (player != null) {
            tag_current_time = player.getCurrentPosUS();
            player.close();
            player = null;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);//锁定当前状态
        // After the lock, the orientation is pinned explicitly; encode then reads this same
        // orientation to choose the output width and height.
        int o = getResources().getConfiguration().orientation;
        if (o == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Undoes beforeEdit. Sensor rotation returns, the PIP viewports and overlay positions are
     * rebuilt for the current orientation, and a new player is bound to the render surface, sought
     * to tag_current_time and given a fresh seekbar loop.
     */
    private void afterEdit() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        resetPIP();
        setMeterAndTrackPostion();
        usview.glRenderer.changeMeterAndTrackRect();
        if (!isOnlinePlayer)
            player = new LocalPlayer(this);
        else
            player = new OnlinePlayer();/*重置播放器*/
        try {
            player.setHandler(handler);
            player.setURL(mFilePath);
            player.setSurface(new Surface(usview.getSurfaceTexture()));
            boolean isInit = player.init();
            if (isInit) {
                seek(tag_current_time);
                sendEmptyMessage(MSG_SEEKBAR_PROGRESS);
            } else {
                Toast.makeText(getApplicationContext(), R.string.file_destory, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.file_destory, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Resets the static template id to 0 before leaving. Then it hands the source path, thumbnail,
     * cloud flag, picture info, current watch type and fileinfo to the matching playback activity.
     */
    private void gotoPlayBackVideoActivity() {
        VideoTemplate.Id = 0;
        Intent intent = new Intent();
        if (!isOnlinePlayer) {
            intent.setClass(this, LocalPlayerActivity.class);
        } else {
            intent.setClass(this, OnlinePlayerActivity.class);
        }
        intent.putExtra("mFilePath", mFilePath);
        intent.putExtra("mThumbFilePath", mThumbFilePath);
        intent.putExtra("isFromCloud", isFromCloud);
        intent.putExtra("pictureInfo", pictureInfo_json);
        intent.putExtra("mWatchType", usview.watchType);
        intent.putExtra("fileinfo", fileInfo);
        intent.putExtra("fromActivity", "EditorActivity");
        this.startActivity(intent);
    }

    @Override
    public void requestRender() {
        // Coalesces render requests: pending ones are removed, so several calls in a row lead to a
        // single MSG_REQUEST_RENDER.
        removeMessages(MSG_REQUEST_RENDER);
        sendEmptyMessage(MSG_REQUEST_RENDER);
    }

    private RelativeLayout btn_settings;

    /**
     * Binds the timeline, the play button and the three panel buttons. Each panel button hides the
     * button row and pauses playback before showing its panel, and showButtons reverses this.
     */
    private void initEditorLayout() {
        div_edit = (RelativeLayout) findViewById(R.id.div_edit);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        timeline = (Timeline) findViewById(R.id.etit_timeline);
        timeline.setCount(duration);
        btn_big_play = (RelativeLayout) findViewById(R.id.btn_player);
        btn_big_play.setBackgroundResource(R.mipmap.btn_big_pause);
        btn_big_play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // State 1 toggles to pause. Any other state resumes playback and rebuilds
                    // model control from the current key frames.
                    if (player.getState() == 1) {
                        pausePlayer();
                    } else {
                        resumePlayer();
                        initModelControl();
                    }
                }
            }
        });
        settingsView = (SettingsView) findViewById(R.id.settings_view);
        btn_settings = (RelativeLayout) findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideButtons();
                settingsView.setVisibility(View.VISIBLE);
                pausePlayer();
            }
        });
        audioView = (AudioView) findViewById(R.id.audio_view);
        btn_audio = (RelativeLayout) findViewById(R.id.btn_audio);
        btn_audio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideButtons();
                pausePlayer();
                audioView.setVisibility(View.VISIBLE);
                audioView.refresh();
            }
        });
        audioPlayerView = (AudioPlayerView) findViewById(R.id.audio_player_view);
        filterView = (FilterView) findViewById(R.id.edit_filter_view);
        btn_filter = (RelativeLayout) findViewById(R.id.btn_filter);
        btn_filter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideButtons();
                pausePlayer();
                filterView.setVisibility(View.VISIBLE);
                // The filter seekbars are refreshed through a message after the filter view is
                // made visible.
                sendEmptyMessage(MSG_REFRESH_LVJING_SEEKBAR);
            }
        });
    }

    public AudioSetting getAudioSetting() {
        return audioFile;
    }

    /**
     * Clearing the selection (null) also turns original audio back on, in both the configs and the
     * player.
     */
    public void setAudioSetting(AudioSetting audioFile) {
        this.audioFile = audioFile;
        if (audioFile == null) {
            if (configs != null) {
                configs.setAudioOriginal(true);
            }
            if (player != null) {
                player.enbaleOriginalAudio(true);
            }
        }
    }

    /**
     * Hands background music to the encoder when this video has a valid stored music setting whose
     * file exists. A temporary MediaPlayer reads the track length, which MediaPlayer reports in
     * milliseconds, so 185,400 becomes max 185. If the begin value is not below that, no music is
     * added; the finally block releases the probe player on every path, including the early
     * return.
     */
    private void addAudio() {
        AudioSetting audioSetting = getDBAudioSetting();
        if (audioSetting == null) return;
        if (!audioSetting.isValid()) return;
        String audiopath = audioSetting.getPath();
        File file = new File(audiopath);
        if (!file.exists() || !file.isFile()) return;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(audiopath);
            player.prepare();
            int max = player.getDuration() / 1000;
            int min = audioSetting.getBegin();
            if (max <= min)
                return;
            // The end value is then derived by AudioSetting from the trim bounds and the track
            // length.
            max = audioSetting.getEndEditTime(timeline.getLeftTime(), timeline.getRightTime(), max);
            encoder.setBGM(audiopath, min, max, audioSetting.getVolumeFloat(), audioSetting.getOriginalBoolean());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            player.release();
        }
    }

    /**
     * Refreshes frame times from the panels and fills unset frames from earlier ones. When frame 2
     * is unset, it and an unset frame 3 copy frame 1; when only frame 3 is unset, it copies frame
     * 2. All three frames are returned in order.
     */
    private KeyFrames getKeyFrames() {
        setKeyFrameTime();
        if (!keyFrame2.bSet) {
            keyFrame2.setKeyFrameForPrevious(keyFrame1);
            if (!keyFrame3.bSet) {
                keyFrame3.setKeyFrameForPrevious(keyFrame1);
            }
        } else if (!keyFrame3.bSet) {
            keyFrame3.setKeyFrameForPrevious(keyFrame2);
        }
        KeyFrames keyFrames = new KeyFrames();
        keyFrames.addKeyFrame(keyFrame1);
        keyFrames.addKeyFrame(keyFrame2);
        keyFrames.addKeyFrame(keyFrame3);
        return keyFrames;
    }

    /**
     * Stores the renderer's current pose in the key frame of the highlighted (bRed) panel, marks
     * that frame set and fills gaps from it. For example, with only the middle panel red, frame 2
     * takes the pose, an unset frame 1 copies it and an unset frame 3 copies frame 2. With no
     * panel red, nothing is marked set and only gaps are filled; nothing happens at all in PIP
     * mode.
     */
    public void changeKeyFrame() {
        if (VideoTemplate.isPIP()) return;
        usview.requestRender();
        setKeyFrameTime();
        KeyFrame keyFrame = new KeyFrame();
        keyFrame.modelState = usview.glRenderer.getState();
        keyFrame.x = usview.glRenderer.getX();
        keyFrame.y = usview.glRenderer.getY();
        keyFrame.z = usview.glRenderer.getZ();
        keyFrame.fovy = usview.glRenderer.getFovy();
        keyFrame.model = usview.glRenderer.getModel();
        keyFrame.lensDir = usview.glRenderer.getLensDir();
        if (timeline.leftPanel.bRed) {
            keyFrame1.setKeyFrame(keyFrame);
            keyFrame1.bSet = true;
            if (!keyFrame2.bSet)
                keyFrame2.setKeyFrameForPrevious(keyFrame1);
            if (!keyFrame3.bSet)
                keyFrame3.setKeyFrameForPrevious(keyFrame2);
        } else if (timeline.middlePanel.bRed) {
            keyFrame2.setKeyFrame(keyFrame);
            keyFrame2.bSet = true;
            if (!keyFrame1.bSet)
                keyFrame1.setKeyFrameForPrevious(keyFrame);
            if (!keyFrame3.bSet)
                keyFrame3.setKeyFrameForPrevious(keyFrame2);
        } else if (timeline.rightPanel.bRed) {
            keyFrame3.setKeyFrame(keyFrame);
            keyFrame3.bSet = true;
            if (!keyFrame1.bSet)
                keyFrame1.setKeyFrameForPrevious(keyFrame);
            if (!keyFrame2.bSet)
                keyFrame2.setKeyFrameForPrevious(keyFrame);
        } else {
            if (!keyFrame1.bSet) {
                keyFrame1.setKeyFrameForPrevious(keyFrame);
            }
            if (!keyFrame2.bSet) {
                keyFrame2.setKeyFrameForPrevious(keyFrame1);
                if (!keyFrame3.bSet) {
                    keyFrame3.setKeyFrameForPrevious(keyFrame1);
                }
            } else if (!keyFrame3.bSet) {
                keyFrame3.setKeyFrameForPrevious(keyFrame2);
            }
        }
    }

    /**
     * Times follow the timeline panels. Frame 3 sits RIGHT_PANEL_OFFSET before the right panel, so
     * a right panel time of 10,000 gives 9,398.
     */
    private void setKeyFrameTime() {
        keyFrame1.time = timeline.getLeftPanelTime();
        keyFrame2.time = timeline.getMiddlePanelTime();
        keyFrame3.time = timeline.getRightPanelTime() - RIGHT_PANEL_OFFSET;
    }

    /**
     * In PIP mode the renderer gets no model control. Otherwise the shared modelControl is rebuilt
     * from the current key frames and installed on the renderer.
     */
    private void initModelControl() {
        if (VideoTemplate.isPIP()) {
            usview.glRenderer.setModelControl(null);
            return;
        }
        modelControl.setGLRender(usview.glRenderer);
        KeyFrames keyFrames = getKeyFrames();
        modelControl.setKeyFrames(keyFrames);
        modelControl.setInitModelState();
        usview.glRenderer.setModelControl(modelControl);
    }

    /**
     * Returns 0 while no player exists, as during an encode.
     */
    public long getCurretnPosUS() {
        if (player != null) return player.getCurrentPosUS();
        return 0;
    }

    public boolean isPlayerStateRun() {
        if (player == null) return false;
        return player.getState() == 1;
    }

    /**
     * Moves the renderer to a key frame's pose: 2 and 3 pick frames 2 and 3, and any other value
     * picks frame 1. Skipped in PIP mode or before the view and renderer exist.
     */
    public void setPanelState(int state) {
        if (usview == null) return;
        if (usview.glRenderer == null) return;
        if (VideoTemplate.isPIP()) return;
        KeyFrame keyFrame = keyFrame1;
        if (state == 2)
            keyFrame = keyFrame2;
        else if (state == 3)
            keyFrame = keyFrame3;
        usview.glRenderer.setModel(keyFrame.model);
        usview.glRenderer.setLensDir(keyFrame.lensDir);
        usview.glRenderer.setXYZ(keyFrame.x, keyFrame.y, keyFrame.z);
        usview.glRenderer.setFovy(keyFrame.fovy);
        usview.resetCurrentModel(keyFrame.model);
    }

    private void hideButtons() {
        btn_filter.setVisibility(View.GONE);
        btn_audio.setVisibility(View.GONE);
        btn_settings.setVisibility(View.GONE);
        btn_share.setVisibility(View.GONE);
    }

    /**
     * Closes every panel, restores the button row, releases the preview music and resumes the
     * player.
     */
    public void showButtons() {
        filterView.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
        audioView.setVisibility(View.GONE);
        audioPlayerView.setVisibility(View.GONE);
        btn_filter.setVisibility(View.VISIBLE);
        btn_settings.setVisibility(View.VISIBLE);
        btn_audio.setVisibility(View.VISIBLE);
        btn_share.setVisibility(View.VISIBLE);
        audioPause();
        resumePlayer();
    }

    /**
     * Leaves audition: the music list returns and the preview music is released.
     */
    public void hideAudioPlayerView() {
        isAudition = false;
        audioView.setVisibility(View.VISIBLE);
        audioPlayerView.setVisibility(View.GONE);
        audioPause();
    }

    /**
     * Enters audition, which makes audioPlay use the in-memory audioFile and turns on range
     * looping.
     */
    public void showAudioPlayerView() {
        isAudition = true;
        audioPlayerView.setVisibility(View.VISIBLE);
        audioPlayerView.refresh();
        audioView.setVisibility(View.GONE);
    }

    /**
     * Panels are shown only outside PIP mode.
     */
    private void showTimeline() {
        timeline.setPanelShow(!VideoTemplate.isPIP());
        if (div_edit.getVisibility() != View.VISIBLE)
            div_edit.setVisibility(View.VISIBLE);
    }

    public void savePhotoFromVideoResult() {
        this.isSaveing = false;
    }

    /**
     * Must be paired with afterCreate. A player in state 2 is run in between and paused again
     * afterwards, with the state field carrying the value across.
     */
    public void beforeCreate() {
        state = player.getState();
        if (state == 2) player.run();
    }

    public void afterCreate() {
        if (state == 2) player.pause();
    }

    /**
     * Builds a new preview MediaPlayer for an existing audio file and prepares it asynchronously.
     * When ready, audition mode hands it to the audition view and starts range polling. A stored
     * setting applies its volume and seeks to its begin point, which also starts playback; without
     * one, the player simply starts.
     */
    public void audioInit(String path) {
        if (!Utils.isNotEmpty(path)) return;
        if (!Utils.isAudio(path)) return;
        if (!Utils.checkFileExists(path)) return;
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(path);
            audioPlayer.prepareAsync();
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (isAudition) {
                        audioPlayerView.start(audioPlayer);
                        sendEmptyMessage(MSG_AUDIO_PROGRESS);
                    }
                    AudioSetting audioSetting = getDBAudioSetting();
                    if (audioSetting != null) {
                        audioPlayer.setVolume(audioSetting.getVolumeFloat(), audioSetting.getVolumeFloat());
                        audioSeek(audioSetting.getBeginMS());
                    } else {
                        audioPlayer.start();
                    }
                }
            });
            // During audition, reaching the end of the track jumps back to the chosen begin time.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isAudition)
                        audioSeek(audioPlayerView.getAudioBeginTime());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always rebuilds the player. Audition plays the selection in audioFile; normal playback plays
     * the setting stored for this video.
     */
    public void audioPlay() {
        audioPause();
        if (isAudition) {
            if (audioFile != null) {
                audioInit(audioFile.getPath());
            }
        } else {
            AudioSetting audioSetting = getDBAudioSetting();
            if (audioSetting != null) {
                audioInit(audioSetting.getPath());
            }
        }
    }

    /**
     * Saves the chosen range on the current selection. Nothing is written without a selection or
     * when Utils.checkAudioFile rejects it.
     */
    public void saveDBAudio(int begin, int end) {
        if (audioFile == null) return;
        if (!Utils.checkAudioFile(this, audioFile)) return;
        audioFile.setBegin(begin);
        audioFile.setEnd(end);
        databaseHelper.saveAudioSetting(audioFile);
    }

    public void deleteDBAudio() {
        databaseHelper.deleteAudioSetting(mFilePath);
    }

    /**
     * Music settings are keyed by the video path, so each clip keeps its own choice.
     */
    public AudioSetting getDBAudioSetting() {
        return databaseHelper.getAudioSetting(mFilePath);
    }

    /**
     * Releases rather than pauses, so the position is lost and audioPlay must rebuild the player.
     */
    public void audioPause() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayerView.release();
    }

    /**
     * Repeated calls before the message runs collapse into one, which applies the latest value.
     */
    public void audioVolume(int volumn) {
        VOLUMN = volumn;
        removeMessages(MSG_AUDIO_VOLUME);
        sendEmptyMessage(MSG_AUDIO_VOLUME);
    }

    public void audioOriginal(boolean originalVolumn) {
        ORIGINAL = originalVolumn;
        removeMessages(MSG_AUDIO_ORIGINAL);
        sendEmptyMessage(MSG_AUDIO_ORIGINAL);
    }

    /**
     * Polls every 100 while the preview plays, wrapping from the audition end time back to its
     * begin time. The loop stops once the player is released or stops playing.
     */
    public void checkAudioBar() {
        removeMessages(MSG_AUDIO_PROGRESS);
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            if (audioPlayer.getCurrentPosition() >= audioPlayerView.getAudioEndTime()) {
                audioSeek(audioPlayerView.getAudioBeginTime());
            }
            sendEmptyMessageDelayed(MSG_AUDIO_PROGRESS, 100);
        }
    }

    /**
     * Stores the track as the current selection and, if the file passes Utils.checkAudioFile,
     * opens audition and plays it.
     */
    public void clickAudio(AudioSetting audioSetting) {
        setAudioSetting(audioSetting);
        if (Utils.checkAudioFile(this, audioSetting)) {
            showAudioPlayerView();
            audioPlay();
        }
    }

    /**
     * A time past the track length resets to 0, and playback is started if needed before seeking.
     * Does nothing while no preview player exists.
     */
    public void audioSeek(int time) {
        if (audioPlayer == null) return;
        if (time > audioPlayer.getDuration()) {
            time = 0;
        }
        if (!audioPlayer.isPlaying()) audioPlayer.start();
        audioPlayer.seekTo(time);
    }

    private void onSurfaceChanged() {
        if (audioPlayerView == null) return;
        if (audioPlayerView.getVisibility() != View.VISIBLE) return;
        audioPlayerView.surfaceChanged();
    }

    /**
     * setTemplate runs first because it resets the key frames that initModelControl then reads;
     * overlay positions for the current template are restored last.
     */
    public void initTemplate() {
        setTemplate();
        showTimeline();
        initModelControl();
        setMeterAndTrackPostion();
    }

    /**
     * Reads the slots written by saveMeterAndTrackPoation for the current template id and
     * orientation index, 0 for landscape and 1 otherwise.
     */
    private void setMeterAndTrackPostion() {
        int orientation = getResources().getConfiguration().orientation;
        int orientationIndex = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
        Rect meterRect = configs.getMeterPostion(VideoTemplate.Id, orientationIndex);
        Rect trackRect = configs.getTrackPostion(VideoTemplate.Id, orientationIndex);
        usview.glRenderer.setMeterRect(meterRect);
        usview.glRenderer.setTrackRect(trackRect);
    }

    /**
     * Shows the first dialog and starts the timed MSG_UPLOAD_LOGS0 and MSG_UPLOAD_LOGS1 sequence.
     */
    public void uploadLogs() {
        showProgressDialog(R.string.upload_logs_alert0, false);
        sendEmptyMessageDelayed(MSG_UPLOAD_LOGS0, 3000);
    }

    private void resetPanelForCrop() {
        if (timeline != null)
            timeline.resetPanelForCrop();
    }

    private void resetPanelForMutilView() {
        if (timeline == null) return;
        if (!VideoTemplate.isPIP())
            timeline.resetPanel();
    }

    /**
     * Returns a new default FilterInfo.
     */
    public FilterInfo getLocalFilter() {
        return new FilterInfo();
    }

    /**
     * Wires the watermark chooser. The two built-in buttons store image types 0 and 1, the album
     * button opens the gallery, and tapping the backdrop or cancel only hides it.
     */
    private void initWatermark() {
        watermark_image = (ImageView) findViewById(R.id.watermark_image);
        div_watermark = (RelativeLayout) findViewById(R.id.div_watermaker);
        div_watermark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                div_watermark.setVisibility(View.GONE);
            }
        });
        TextViewEx choose_watermark_title = (TextViewEx) findViewById(R.id.choose_watermark_title);
        choose_watermark_title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextViewEx btn_watermark_camorama1 = (TextViewEx) findViewById(R.id.btn_watermark_camorama1);
        btn_watermark_camorama1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                div_watermark.setVisibility(View.GONE);
                configs.setWatermarkImgType(0);
                refreshWaterMark();
            }
        });

        TextViewEx btn_watermark_camorama2 = (TextViewEx) findViewById(R.id.btn_watermark_camorama2);
        btn_watermark_camorama2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                div_watermark.setVisibility(View.GONE);
                configs.setWatermarkImgType(1);
                refreshWaterMark();
            }
        });

        TextViewEx btn_watermark_album = (TextViewEx) findViewById(R.id.btn_watermark_album);
        btn_watermark_album.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                div_watermark.setVisibility(View.GONE);
                // The gallery is opened only when storage is present; its result arrives in
                // onActivityResult as INTENT_GALLERY.
                if(Utils.hasSDCard()){
                    getPhotoFromGallery();
                }
            }
        });

        TextViewEx btn_watermark_cancel = (TextViewEx) findViewById(R.id.btn_watermark_cancel);
        btn_watermark_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                div_watermark.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Makes sure both built-in images have been copied from assets, and falls back from type 2 to
     * type 1 when the custom image file is missing. The final bitmap is then built from the image
     * and the text. If no image is found, PATH_WATERMARK is deleted and null is returned.
     */
    public Bitmap prepareWaterMark() {// 准备水印
        boolean watermark0Exist = new File(Constants.PATH_WATERMARK0).exists();
        if (!watermark0Exist) {
            Utils.CopyAssets(this, "watermark0.png", Constants.PATH_WATERMARK0);
        }
        boolean watermark1Exist = new File(Constants.PATH_WATERMARK1).exists();
        if (!watermark1Exist) {
            Utils.CopyAssets(this, "watermark1.png", Constants.PATH_WATERMARK1);
        }
        if (configs.getWaterImgType() == 2) {// 自定义水印
            boolean watermark2Exist = new File(Constants.PATH_WATERMARK2).exists();
            if (!watermark2Exist) {
                configs.setWatermarkImgType(1);
            }
        }
        Bitmap waterImage = Utils.getWaterMarkImg(configs);
        if (waterImage == null) {
            File file = new File(Constants.PATH_WATERMARK);
            if (file.exists()) file.delete();
            return null;
        }
        String wateterText = configs.getWatermarkTxt();
        wateterText = wateterText.trim().equals("") ? wateterText : '\u00A9' + wateterText;
        return Utils.createWaterMark(wateterText, waterImage, configs);/*叠加水印文字生成水印图片*/
    }

    private void refreshWaterMark() {
        if (settingsView != null) settingsView.refreshWaterMark();
        sendEmptyMessage(MSG_SHOW_WATER_MARK);
    }

    /**
     * When no bitmap can be built, the view keeps its previous visibility and image.
     */
    public void showWaterMark(boolean show) {
        if (configs == null) return;
        if (!show) {
            watermark_image.setVisibility(View.GONE);
        } else {
            Bitmap bmp = prepareWaterMark();
            if (bmp != null) {
                watermark_image.setVisibility(View.VISIBLE);
                watermark_image.setImageBitmap(bmp);
            }
        }
    }

    public void showWatermark() {
        // Same coalescing as requestRender; showMeter and showTrack below work the same way.
        removeMessages(MSG_SHOW_WATER_MARK);
        sendEmptyMessage(MSG_SHOW_WATER_MARK);
    }

    public void showMeter() {
        removeMessages(MSG_SHOW_METER);
        sendEmptyMessage(MSG_SHOW_METER);
    }

    public void showTrack() {
        removeMessages(MSG_SHOW_TRACK);
        sendEmptyMessage(MSG_SHOW_TRACK);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_GALLERY:
                resultCut(data);
                break;
            // Request 10010 is the music picker. Result code 200 builds a fresh, unsaved
            // AudioSetting from the returned name and folder and starts audition; any other result
            // clears the selection.
            case 10010:
                if (resultCode == 200) {
                    String audioName = data.getStringExtra("filename");
                    String audiodir = data.getStringExtra("filedir");
                    audioFile = new AudioSetting();
                    audioFile.setFromcamorama(false);
                    audioFile.setVideopath(mFilePath);
                    audioFile.setAudioname(audioName);
                    audioFile.setAudiodir(audiodir);
                    showAudioPlayerView();
                    audioPlay();
                } else {
                    audioFile = null;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void getPhotoFromGallery() {
        // ACTION_OPEN_DOCUMENT needs API 19, so on older systems nothing happens.
        if (Build.VERSION.SDK_INT >= 19) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, INTENT_GALLERY);
        }
    }

    /**
     * Decodes the picked image and writes it as PNG to PATH_WATERMARK2, replacing an existing file
     * or creating the parent folders first. Only after a successful write is type 2 selected and
     * the watermark refreshed.
     */
    private void resultCut(Intent data) {
        if ((data == null) || (data.getData() == null))
            return;
        Uri data1 = data.getData();
        Bitmap decodeUri = Utils.decodeUri(this, data1);/*保存个性化水印*/
        if (decodeUri != null) {
            File file = new File(Constants.PATH_WATERMARK2);
            if (file.exists()) file.delete();
            else file.getParentFile().mkdirs();
            try {
                file.createNewFile();
                FileOutputStream fswriter = new FileOutputStream(file);/*保存水印*/
                // PNG is lossless, so the quality argument of 100 has no effect.
                decodeUri.compress(CompressFormat.PNG, 100, fswriter);
                fswriter.flush();
                fswriter.close();
                decodeUri.recycle();
                decodeUri = null;
                configs.setWatermarkImgType(2);
                refreshWaterMark();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // decodeUri is set to null after a successful write, so this recycle runs only when
            // the write threw.
            if (decodeUri != null) decodeUri.recycle();
        }
    }

    public void showWatermarkDiv() {
        div_watermark.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the template chosen in VideoTemplate. Outside PIP, the border is cleared, and the
     * model is forced to 6 unless it is already 6, 9 or 1. Key frame times and poses are then
     * reinitialised from the current view, the player seeks to frame 1's time and pauses, and the
     * first key frame is selected. PIP templates just resume playback.
     */
    private void setTemplate() {
        usview.resetCurrentModel();
        VideoTemplate.showPIP(configs, usview, subViewBorder);
        if (!VideoTemplate.isPIP()) {
            subViewBorder.clearBorder();
            usview.watchType = configs.getLensDir();
            int model = usview.glRenderer.getModel();
            Log.d(TAG, "Curretn model " + model);
            if (model != 6 &&
                    model != 9 &&
                    model != 1)
                usview.glRenderer.setModel(6);
            usview.setWatchType();
            resetPanelForMutilView();
            setKeyFrameTime();
            initKeyFrame();
            player.seek(keyFrame1.time);
            pausePlayer();
            timeline.selectKeyFrame(0);
        } else {
            resumePlayer();
        }
    }

    public void initBorderIndex() {
        subViewBorder.checkBorder();
        usview.glRenderer.setPIPFocus();
        subViewBorder.showBorder();
    }

    private void changeVP() {
        VideoTemplate.changeVP(configs, usview.glRenderer);
    }

    /**
     * Rebuilds the PIP viewports for the configured lens direction: they are turned off,
     * recomputed, stored in VideoTemplate and turned back on before rendering.
     */
    public void resetPIP() {
        if (VideoTemplate.isPIP()) {
            usview.glRenderer.setVP(false, null);
            SubViewPortInfo[] subViewPortInfos = VideoTemplate.getVP(configs, configs.getLensDir());
            VideoTemplate.updateVPRect(subViewPortInfos);
            usview.glRenderer.setVP(true, subViewPortInfos);
            requestRender();
            usview.glRenderer.setPIPFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Repeats onCreate's mapping from orientation to ratio and offers the ratio option only in
        // portrait. It also reloads the watermark and the overlay positions stored for the new
        // orientation index.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        VideoTemplate.setOrientation(newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            usview_top.setVisibility(View.GONE);
            usview_bottom.setVisibility(View.GONE);
            settingsView.showVideoRatio(false);
            usview.setShowRatio(0);
        } else {
            if (configs.getVideoRatio() == 1) {
                usview_top.setVisibility(View.VISIBLE);
                usview_bottom.setVisibility(View.VISIBLE);
                usview.setShowRatio(1);
            } else {
                usview.setShowRatio(2);
            }
            settingsView.showVideoRatio(true);
        }
        showWatermark();
        setMeterAndTrackPostion();
    }

    /**
     * Restarts at the trim start and brings the music back to its begin point.
     */
    private void playEnd() {
        seek(timeline.getLeftTime());
        if (audioFile != null)
            audioSeek(audioFile.getBeginMS());
    }

    /**
     * 1 shows the bars with ratio 1, and 0 hides them with ratio 2; any other value changes
     * nothing.
     */
    public void setVideoRatio(int videoRatio) {
        if (1 == videoRatio) {
            usview_top.setVisibility(View.VISIBLE);
            usview_bottom.setVisibility(View.VISIBLE);
            usview.setShowRatio(1);
        }
        if (videoRatio == 0) {
            usview_top.setVisibility(View.GONE);
            usview_bottom.setVisibility(View.GONE);
            usview.setShowRatio(2);
        }
    }
}
