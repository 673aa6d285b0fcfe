/*
 * Shows and edits camera settings by sending requests to the camera through queued tasks. On every
 * resume it clears the task queue and queues a connection check; when that succeeds, response
 * queues reads of the speaker, vibrate, menu mode, Wi‑Fi band, auto-recording and loop-recording
 * values. Each task reports back through taskResult, which routes by task name in response, stores
 * the raw value in a field and posts a message; OnMsg then maps that value onto the switches and
 * text rows. Toggling a switch queues a set task and makes that switch unclickable until its
 * result arrives, while format, USB format and band changes go through full-screen popups that
 * share the popupWindow field.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.FormatTask;
import com.evtenor.app.camorama.cameratask.FormatUSBTask;
import com.evtenor.app.camorama.cameratask.GetAutoRecordingTask;
import com.evtenor.app.camorama.cameratask.GetLoopRecTask;
import com.evtenor.app.camorama.cameratask.GetMenuTask;
import com.evtenor.app.camorama.cameratask.GetOTGTask;
import com.evtenor.app.camorama.cameratask.GetShortConnectTask;
import com.evtenor.app.camorama.cameratask.GetSpeakerTask;
import com.evtenor.app.camorama.cameratask.GetVibrateTask;
import com.evtenor.app.camorama.cameratask.GetWifiBandTask;
import com.evtenor.app.camorama.cameratask.SetAutoRecordingTask;
import com.evtenor.app.camorama.cameratask.SetLoopRecTask;
import com.evtenor.app.camorama.cameratask.SetSpeakerTask;
import com.evtenor.app.camorama.cameratask.SetVibrateTask;
import com.evtenor.app.camorama.cameratask.SetWifiBandTask;
import com.evtenor.app.camorama.entity.Menu;
import com.evtenor.app.camorama.entity.SettingsModeEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.CompoundButtonEx;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LiveActivity;

/**
 * @Description: camera设置
 */
public class SettingsCameraActivity extends BaseActivity {
    //标题
    private Title title;

    //扬声器开关
    private CompoundButtonEx switch_speaker;

    //震动开关
    private CompoundButtonEx switch_vibrate;

    private CompoundButtonEx switch_ap;

    //自动录像开关
    private CompoundButtonEx switch_auto_recording;

    //格式化
    private RelativeLayout btn_format;

    //弹窗
    private PopupWindow popupWindow;

    //格式化OTG
    private RelativeLayout btn_format_otg;

    //Wifi频段
    private RelativeLayout btn_wifi_band;

    //Wifi频段
    private TextViewEx txt_wifi_band;

    //模式
    private RelativeLayout btn_mode;
    /**
     * Filled by updateMenu from the current mode's name resource.
     */
    private TextViewEx txt_mode;

    //分辨率
    private RelativeLayout btn_resolution;
    /**
     * Filled by updateMenu with the mode's resolution after it passes through Utils.conver4K.
     */
    private TextViewEx txt_resolution;

    //帧率
    private RelativeLayout btn_frame_rate;
    //帧率下面的分割线
    private ImageView btn_frame_rate_line;
    /**
     * Blanked on every menu update and refilled only when the mode shows a frame rate.
     */
    private TextViewEx txt_frame_rate;

    //间隔
    private RelativeLayout btn_interval;
    //间隔下面的分割线
    private ImageView btn_interval_line;
    /**
     * Blanked on every menu update and refilled only when the mode shows an interval.
     */
    private TextViewEx txt_interval;

    //修改Wifi名称
    private RelativeLayout btn_name;

    //修改Wifi密码
    private RelativeLayout btn_pwd;

    //是否循环录像
    private CompoundButtonEx switch_loop;

    //蓝牙连接
    private RelativeLayout btn_bluetooth;

    //固件更新
    private RelativeLayout btn_firmware;

    //关于我们
    private RelativeLayout btn_about;

    /**
     * Mode info from the last successful GetMenuTask. It is null until then, so the interval and
     * frame-rate click handlers test it before reading the mode id, and updateMenu relies on
     * response setting it first.
     */
    private SettingsModeEntity modeEntity;

    /**
     * What-codes posted from response and taskResult and dispatched in OnMsg; each must be
     * distinct within this class, since OnMsg picks its case by value alone.
     */
    private final int MSG_CONNECT_ERROR = 99;
    private final int MSG_UPDATE_SPEAKER = 100;
    private final int MSG_UPDATE_VIBRATE = 101;
    private final int MSG_UPDATE_MENU = 102;
    private final int MSG_FORMAT_OK = 103;
    private final int MSG_UPDATE_WIFI_BAND = 104;
    private final int MSG_SET_WIFIBAND_OK = 105;
    private final int MSG_UPDATE_AP = 106;
    private final int MSG_UPDATE_AUTO_RECORDING = 107;
    private final int MSG_FORMAT_USB_OK = 108;
    private final int MSG_FORMAT_USB_NO_DEVICE = 109;
    private final int MSG_FORMAT_USB_FAIL = 110;
    private final int MSG_UPDATE_LOOP = 111;
    private final int MSG_USB_MODE = 202;

    /**
     * Raw values last reported by the camera, interpreted only by the update methods. The empty
     * initial value falls into each method's default branch: an empty speaker or vibrate value
     * shows the switch as on, and an empty auto-recording or loop value shows it as off.
     */
    private String UI_Speaker = "";
    private String UI_Vibrate = "";
    private String UI_Ap = "";
    private String UI_AutoRecording = "";
    private String UI_LoopRec = "";
    /**
     * True when the last band reply contained "5G". Only updateWifiBand turns this into the label
     * text.
     */
    private boolean UI_WIFI_BAND = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run after the layout is set, and initClick after init, because initClick
        // attaches listeners to the widget fields that init looks up.
        setContentView(R.layout.settings_camera);
        Utils.setColor(this, R.color.red);
        init();
        initClick();
    }


    /**
     * Only looks up widgets and sets the title text; no listener is attached and no camera request
     * is made here.
     */
    private void init() {
        title = findViewById(R.id.title);
        title.setTitleName(getResources().getString(R.string.settings));
        switch_speaker = findViewById(R.id.switch_speaker);
        switch_vibrate = findViewById(R.id.switch_vibrate);
        switch_ap = findViewById(R.id.switch_ap);
        switch_auto_recording = findViewById(R.id.switch_auto_recording);
        switch_loop = findViewById(R.id.switch_loop);
        btn_mode = findViewById(R.id.btn_mode);
        btn_resolution = findViewById(R.id.btn_resolution);
        btn_name = findViewById(R.id.btn_name);
        btn_pwd = findViewById(R.id.btn_pwd);
        btn_bluetooth = findViewById(R.id.btn_bluetooth);
        btn_firmware = findViewById(R.id.btn_firmware);
        btn_about = findViewById(R.id.btn_about);
        txt_mode = findViewById(R.id.txt_mode);
        txt_resolution = findViewById(R.id.txt_resolution);
        btn_format = findViewById(R.id.btn_format);
        btn_format_otg = findViewById(R.id.btn_format_otg);

        btn_wifi_band = findViewById(R.id.btn_wifi_band);
        txt_wifi_band = findViewById(R.id.txt_wifi_band);

        btn_interval = findViewById(R.id.btn_interval);
        btn_interval_line = findViewById(R.id.btn_interval_line);
        txt_interval = findViewById(R.id.txt_interval);
        btn_frame_rate = findViewById(R.id.btn_frame_rate);
        btn_frame_rate_line = findViewById(R.id.btn_frame_rate_line);
        txt_frame_rate = findViewById(R.id.txt_frame_rate);
    }

    private void initClick() {
        title.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        switch_speaker.setClickable(false);
        // A switch click does not change a local setting. It sends the switch state to the camera,
        // and the displayed state is then replaced by the value the camera returns.
        switch_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeaker();
            }
        });
        switch_vibrate.setClickable(false);
        switch_vibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVibrate();
            }
        });
        switch_auto_recording.setClickable(false);
        switch_auto_recording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAutoRecording();
            }
        });
        switch_loop.setClickable(false);
        switch_loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoopRec();
            }
        });
        switch_ap.setClickable(false);
        switch_ap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Each navigation row starts its own screen and then finishes this one, so this activity
        // is not kept underneath the screen it opens.
        btn_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsCameraActivity.this, SettingModeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_resolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsCameraActivity.this, SettingResolutionActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a menu has loaded. Even then, the interval screen opens
                // only when the current mode id is 30, so in any other mode a visible interval row
                // ignores taps.
                if (modeEntity != null && modeEntity.getModeId() == 30) {
                    Intent intent = new Intent();
                    intent.setClass(SettingsCameraActivity.this, SettingIntervalActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        btn_frame_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the interval row, but it requires mode id 50 before opening the
                // frame-rate screen.
                if (modeEntity != null && modeEntity.getModeId() == 50) {
                    Intent intent = new Intent();
                    intent.setClass(SettingsCameraActivity.this, SettingFrameRateActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        btn_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsCameraActivity.this, SettingNameActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsCameraActivity.this, SettingPasswordActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsCameraActivity.this, SettingBluetoothActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("fromcamorama", true);
                intent.setClass(SettingsCameraActivity.this, AboutUsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The format rows and the band row open confirmation popups instead of sending anything
        // directly.
        btn_format.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearPopUpWindow();
            }
        });
        btn_format_otg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearUSBPopupWindow();
            }
        });
        btn_wifi_band.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiBandPopUpWindow();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one, so the settings are re-read from the
        // camera each time the screen comes back into view.
        checkShortConnect();
    }

    @Override
    public void onBackPressed() {
        // LiveActivity is started after the default back handling, so leaving settings with back
        // leads to the live screen.
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(this, LiveActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean OnMsg(Message msg) {
        // Performs the UI step for each message code; codes with no case reach default. Every
        // message, handled or not, is still passed to the base class, and its return value is
        // returned.
        switch (msg.what) {
            case MSG_CONNECT_ERROR:
                connectError();
                break;
            case MSG_FORMAT_OK:
                // A successful card format closes this screen without starting LiveActivity.
                finish();
                break;
            case MSG_UPDATE_MENU:
                updateMenu();
                break;
            case MSG_UPDATE_SPEAKER:
                updateSpeaker();
                break;
            case MSG_UPDATE_VIBRATE:
                updateVibrate();
                break;
            case MSG_UPDATE_AP:
                updateAp();
                break;
            case MSG_UPDATE_WIFI_BAND:
                updateWifiBand();
                break;
            case MSG_SET_WIFIBAND_OK:
                // The band is read again rather than taken from the request, so the label shows
                // what the camera reports after the change.
                getWifiBand();
                Toast.makeText(this, R.string.setting_wifi_band_ok, Toast.LENGTH_LONG).show();
                break;
            case MSG_UPDATE_AUTO_RECORDING:
                updateAutoRecording();
                break;
            case MSG_USB_MODE:
                Toast.makeText(this, R.string.usb_error, Toast.LENGTH_LONG).show();
                break;
            case MSG_FORMAT_USB_OK:
                Toast.makeText(this, R.string.clear_title_otg_ok, Toast.LENGTH_LONG).show();
                // A successful USB format shows the toast and then closes the screen.
                finish();
                break;
            case MSG_FORMAT_USB_FAIL:
                Toast.makeText(this, R.string.clear_title_otg_fail, Toast.LENGTH_LONG).show();
                break;
            case MSG_FORMAT_USB_NO_DEVICE:
                Toast.makeText(this, R.string.clear_title_otg_none_device, Toast.LENGTH_LONG).show();
                break;
            case MSG_UPDATE_LOOP:
                updateLoopRec();
                break;
            default:
                break;
        }
        return super.OnMsg(msg);
    }

    private void updateSpeaker() {
        // Only the exact value "/wipet/mute" turns the switch off. Any other reply, including the
        // initial empty string, shows the speaker as on.
        if ("/wipet/mute".equals(UI_Speaker)) {
            switch_speaker.setChecked(false);
        } else {
            switch_speaker.setChecked(true);
        }
    }

    private void updateVibrate() {
        // Only "0" turns the switch off; for example, "1" or the initial empty string both show
        // vibration as on.
        if ("0".equals(UI_Vibrate)) {
            switch_vibrate.setChecked(false);
        } else {
            switch_vibrate.setChecked(true);
        }
    }

    private void updateAp() {
        // The switch is checked only for the exact value "/wipet/sta".
        if ("/wipet/sta".equals(UI_Ap)) {
            switch_ap.setChecked(true);
        } else {
            switch_ap.setChecked(false);
        }
    }

    private void updateAutoRecording() {
        // Only "1" checks the switch, so "0", an empty string or any other reply shows
        // auto-recording as off.
        if ("1".equals(UI_AutoRecording)) {
            switch_auto_recording.setChecked(true);
        } else {
            switch_auto_recording.setChecked(false);
        }
    }

    private void updateLoopRec() {
        // Same rule as auto-recording: only "1" shows loop recording as on.
        if ("1".equals(UI_LoopRec)) {
            switch_loop.setChecked(true);
        } else {
            switch_loop.setChecked(false);
        }
    }

    private void updateWifiBand() {
        // The label holds one of two fixed strings, and wifiBand compares against these same
        // strings later.
        if (UI_WIFI_BAND) {
            txt_wifi_band.setText("5G");
        } else {
            txt_wifi_band.setText("2.4G");
        }
    }

    /**
     * Both optional rows and their divider lines are first hidden and blanked, so switching from a
     * mode that has an interval to one that does not leaves no stale row. Each row is then shown
     * again only if the mode asks for it. For example, a mode with isShowInterval true and
     * isShowFrameRate false ends with only the interval row and its line visible.
     */
    private void updateMenu() {
        txt_interval.setText("");
        btn_interval_line.setVisibility(View.GONE);
        btn_interval.setVisibility(View.GONE);
        txt_frame_rate.setText("");
        btn_frame_rate_line.setVisibility(View.GONE);
        btn_frame_rate.setVisibility(View.GONE);

        txt_mode.setText(modeEntity.getModeNameRes());
        txt_resolution.setText(Utils.conver4K(modeEntity.getResolution()));
        if (modeEntity.isShowInterval()) {
            txt_interval.setText(modeEntity.getInterval());
            btn_interval_line.setVisibility(View.VISIBLE);
            btn_interval.setVisibility(View.VISIBLE);
        }
        if (modeEntity.isShowFrameRate()) {
            txt_frame_rate.setText(modeEntity.getRate());
            btn_frame_rate_line.setVisibility(View.VISIBLE);
            btn_frame_rate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the card-format confirmation as a focusable popup that fills the screen. The back key
     * dismisses it, and so does any touch that reaches the content view's own touch listener.
     */
    public void showClearPopUpWindow() {
        ClearPopView clearPopView = new ClearPopView(this);
        clearPopView.setFocusable(true);
        clearPopView.setFocusableInTouchMode(true);
        clearPopView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopUpWindow();
                    return true;
                } else {
                    return false;
                }

            }
        });
        // The new window replaces the popupWindow reference, so dismissPopUpWindow acts only on
        // the most recently created popup.
        popupWindow = new PopupWindow(clearPopView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        // On older platform versions, a PopupWindow reacts to outside touches and the back key
        // only when it has a background drawable, so one is set before setOutsideTouchable.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopUpWindow();
                return true;
            }

        });
        try {
            // The first child of android.R.id.content is the root inflated from settings_camera
            // and serves only as the anchor for showAtLocation. If showing throws, the exception
            // is dropped and no popup appears.
            View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same window setup as the card-format popup but holds the USB format view.
     */
    public void showClearUSBPopupWindow() {
        ClearOTGView clearPopView = new ClearOTGView(this);
        clearPopView.setFocusable(true);
        clearPopView.setFocusableInTouchMode(true);
        clearPopView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopUpWindow();
                    return true;
                } else {
                    return false;
                }

            }
        });
        popupWindow = new PopupWindow(clearPopView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopUpWindow();
                return true;
            }

        });
        try {
            View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {

        }
    }


    /**
     * Does nothing when no popup was ever created or the latest one is already closed.
     */
    public void dismissPopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Uses the same window setup, holding the band chooser view.
     */
    public void showWifiBandPopUpWindow() {
        WifiBandPopView clearPopView = new WifiBandPopView(this);
        clearPopView.setFocusable(true);
        clearPopView.setFocusableInTouchMode(true);
        clearPopView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopUpWindow();
                    return true;
                } else {
                    return false;
                }

            }
        });
        popupWindow = new PopupWindow(clearPopView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopUpWindow();
                return true;
            }

        });
        try {
            View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Opened only by wifiBand when the user picks 5G while the label does not already read 5G.
     */
    public void show5GMakesurePopUpWindow() {
        FiveGMakesurePopView clearPopView = new FiveGMakesurePopView(this);
        clearPopView.setFocusable(true);
        clearPopView.setFocusableInTouchMode(true);
        clearPopView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopUpWindow();
                    return true;
                } else {
                    return false;
                }

            }
        });
        popupWindow = new PopupWindow(clearPopView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopUpWindow();
                return true;
            }

        });
        try {
            View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {

        }
    }


    private void getWifiBand() {
        addMiddleTask(new GetWifiBandTask(this));
    }

    /**
     * Compares against the displayed label, not UI_WIFI_BAND. Picking the band already shown does
     * nothing. Picking 5G while the label reads 2.4G opens the confirmation popup, and picking
     * 2.4G while it reads 5G queues the change at once.
     */
    public void wifiBand(boolean is5G) {
        String txt = is5G ? "5G" : "2.4G";
        if (txt_wifi_band.getText().toString().equals(txt)) return;
        if (is5G) {
            show5GMakesurePopUpWindow();
        } else {
            setWifiBand(is5G);
        }
    }

    /**
     * Sends the 5G change with no further confirmation. It repeats the label check, so it does
     * nothing when 5G is already shown.
     */
    public void wifiBand5G() {
        if (txt_wifi_band.getText().toString().equals("5G")) return;
        setWifiBand(true);
    }

    /**
     * On success, MSG_FORMAT_OK finishes the screen; any other result is reported as a connection
     * error.
     */
    public void format() {
        FormatTask formatTask = new FormatTask(this);
        formatTask.setShowProgress();
        addMiddleTask(formatTask);
    }

    /**
     * This is the first step of USB formatting: it looks up the device path, and response calls
     * formatUSB only when that path contains "/dev/".
     */
    public void getUSB() {
        GetOTGTask getOTGTask = new GetOTGTask(this);
        getOTGTask.setShowProgress();
        addHighTask(getOTGTask);
    }

    /**
     * The path passed in is the one GetOTGTask returned. Both USB steps show progress and go
     * through addHighTask.
     */
    public void formatUSB(String path) {
        FormatUSBTask formatUSBTask = new FormatUSBTask(this, path);
        formatUSBTask.setShowProgress();
        addHighTask(formatUSBTask);
    }

    /**
     * Each getter only queues a read. Its value arrives later through response and is shown by the
     * matching update method.
     */
    private void getMenu() {
        addMiddleTask(new GetMenuTask(this));
    }

    private void getSpeaker() {
        addMiddleTask(new GetSpeakerTask(this));
    }

    /**
     * Sends the negation of isChecked(), unlike the vibrate, auto-recording and loop setters,
     * which send isChecked() unchanged. The switch stays unclickable until response, or the "-254"
     * branch of taskResult, makes it clickable again.
     */
    private void setSpeaker() {
        switch_speaker.setClickable(false);
        SetSpeakerTask setSpeakerTask = new SetSpeakerTask(this, !switch_speaker.isChecked());
        setSpeakerTask.setShowProgress();
        addMiddleTask(setSpeakerTask);
    }

    private void getVibrate() {
        addMiddleTask(new GetVibrateTask(this));
    }

    /**
     * Disables the switch and sends isChecked() as is. The result overwrites UI_Vibrate, and
     * MSG_UPDATE_VIBRATE redraws the switch.
     */
    private void setVibrate() {
        switch_vibrate.setClickable(false);
        SetVibrateTask setVibrateTask = new SetVibrateTask(this, switch_vibrate.isChecked());
        setVibrateTask.setShowProgress();
        addMiddleTask(setVibrateTask);
    }

    private void getAp() {
    }

    private void getAutoRecording() {
        addMiddleTask(new GetAutoRecordingTask(this));
    }

    /**
     * Follows the same pattern as setVibrate, for the auto-recording switch and UI_AutoRecording.
     */
    private void setAutoRecording() {
        switch_auto_recording.setClickable(false);
        SetAutoRecordingTask setAutoRecordingTask = new SetAutoRecordingTask(this, switch_auto_recording.isChecked());
        setAutoRecordingTask.setShowProgress();
        addMiddleTask(setAutoRecordingTask);
    }

    private void getLoopRec() {
        addMiddleTask(new GetLoopRecTask(this));
    }

    /**
     * Follows the same pattern as setVibrate, for the loop switch and UI_LoopRec.
     */
    private void setLoopRec() {
        switch_loop.setClickable(false);
        SetLoopRecTask setLoopRecTask = new SetLoopRecTask(this, switch_loop.isChecked());
        setLoopRecTask.setShowProgress();
        addMiddleTask(setLoopRecTask);
    }

    /**
     * Used for both directions. The label changes only after the read triggered by
     * MSG_SET_WIFIBAND_OK, not from is5G.
     */
    private void setWifiBand(boolean is5G) {
        SetWifiBandTask setWifiBandTask = new SetWifiBandTask(this, is5G);
        setWifiBandTask.setShowProgress();
        addMiddleTask(setWifiBandTask);
    }

    /**
     * Clearing the queue first drops requests left from an earlier visit, so the connection check
     * comes before the reads it triggers.
     */
    public void checkShortConnect() {
        cleanTaskList();
        addHighTask(new GetShortConnectTask(this));
    }

    @Override
    public void taskResult(String taskName, int resultCode, Object result) {
        super.taskResult(taskName, resultCode, result);
        // A 500 result whose payload is "-254" raises the USB toast and skips the response
        // dispatch; it re-enables a pending switch, clears taskdoing and advances the queue.
        if (resultCode == CameraConnection.ERROR && "-254".equals((String) result)) {
            // The pending switch is made clickable here because response, which normally does
            // that, is skipped. Unlike the normal path, the queue is advanced even though the
            // result is an error.
            sendEmptyMessage(MSG_USB_MODE);
            if ("SetSpeakerTask".equals(taskName)) switch_speaker.setClickable(true);
            if ("SetVibrateTask".equals(taskName)) switch_vibrate.setClickable(true);
            if ("SetAutoRecordingTask".equals(taskName)) switch_auto_recording.setClickable(true);
            if ("SetLoopRecTask".equals(taskName)) switch_loop.setClickable(true);
            taskdoing = false;
            doTaskList();
            return;
        }
        response(taskName, resultCode, result);
        // taskdoing is cleared after every result, but the queue is advanced only on success.
        // After any other result, tasks still queued are not started from here.
        taskdoing = false;
        if (resultCode == CameraConnection.SUCCESS) {
            doTaskList();
        }
    }

    /**
     * Matches taskName against string literals equal to the task class names, so a name that
     * matches none of them is ignored. Values that change the UI are handed to OnMsg by message,
     * except the switch clickability, which is restored here directly.
     */
    private void response(String taskName, int resultCode, Object result) {
        if ("GetShortConnectTask".equals(taskName)) {
            // After a successful connection check, six reads are queued in this order: speaker,
            // vibrate, menu, band, auto-recording, loop. A failed check queues nothing and reports
            // a connection error.
            if (resultCode == CameraConnection.SUCCESS) {
                getSpeaker();
                getVibrate();
                getMenu();
                getWifiBand();
                getAutoRecording();
                getLoopRec();
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("FormatTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                sendEmptyMessage(MSG_FORMAT_OK);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("GetMenuTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                // The cast assumes a successful GetMenuTask returns a Menu. modeEntity is replaced
                // before the message is posted, so updateMenu sees the new mode.
                modeEntity = ((Menu) result).getModeInfo();
                sendEmptyMessage(MSG_UPDATE_MENU);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("GetSpeakerTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                UI_Speaker = (String) result;
                sendEmptyMessage(MSG_UPDATE_SPEAKER);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("SetSpeakerTask".equals(taskName)) {
            // The switch is made clickable again before the result is checked, so the user can
            // retry after a failed set.
            switch_speaker.setClickable(true);
            if (resultCode == CameraConnection.SUCCESS) {
                UI_Speaker = (String) result;
                sendEmptyMessage(MSG_UPDATE_SPEAKER);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("GetVibrateTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                UI_Vibrate = (String) result;
                sendEmptyMessage(MSG_UPDATE_VIBRATE);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("SetVibrateTask".equals(taskName)) {
            switch_vibrate.setClickable(true);
            if (resultCode == CameraConnection.SUCCESS) {
                UI_Vibrate = (String) result;
                sendEmptyMessage(MSG_UPDATE_VIBRATE);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("SetWifiBandTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                sendEmptyMessage(MSG_SET_WIFIBAND_OK);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("GetWifiBandTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                // This is a substring test: any reply containing "5G" counts as 5G, and anything
                // else counts as 2.4G.
                if (result.toString().contains("5G")) {
                    UI_WIFI_BAND = true;
                } else {
                    UI_WIFI_BAND = false;
                }
                sendEmptyMessage(MSG_UPDATE_WIFI_BAND);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("GetAutoRecordingTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                UI_AutoRecording = (String) result;
                sendEmptyMessage(MSG_UPDATE_AUTO_RECORDING);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("SetAutoRecordingTask".equals(taskName)) {
            switch_auto_recording.setClickable(true);
            if (resultCode == CameraConnection.SUCCESS) {
                UI_AutoRecording = (String) result;
                sendEmptyMessage(MSG_UPDATE_AUTO_RECORDING);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("GetLoopRecTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                UI_LoopRec = (String) result;
                sendEmptyMessage(MSG_UPDATE_LOOP);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("SetLoopRecTask".equals(taskName)) {
            switch_loop.setClickable(true);
            if (resultCode == CameraConnection.SUCCESS) {
                UI_LoopRec = (String) result;
                sendEmptyMessage(MSG_UPDATE_LOOP);
            } else {
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        } else if ("GetOTGTask".equals(taskName)) {
            if (resultCode == CameraConnection.SUCCESS) {
                String path = (String) result;
                // A failed lookup, a null path and a path without "/dev/" all end in the no-device
                // toast. A valid path queues the format and returns before that toast. Because
                // formatUSB runs before taskResult clears taskdoing and calls doTaskList, the
                // format task is already queued when the queue advances.
                if (path != null && path.contains("/dev/")) {
                    formatUSB(path);
                    return;
                }
            }
            sendEmptyMessage(MSG_FORMAT_USB_NO_DEVICE);
        } else if ("FormatUSBTask".equals(taskName)) {
            // A failed USB format shows its own toast instead of the connection-error path used by
            // the other tasks.
            if (resultCode == CameraConnection.SUCCESS) {
                String path = (String) result;
                sendEmptyMessage(MSG_FORMAT_USB_OK);
            } else {
                sendEmptyMessage(MSG_FORMAT_USB_FAIL);
            }
        }
    }
}
