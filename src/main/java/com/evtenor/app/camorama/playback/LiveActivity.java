/*
 * Shows a camera's live stream and drives the camera from one message handler. Lifecycle callbacks
 * and the surface-ready callback post messages, and OnMsg dispatches them to methods that queue
 * camera tasks at high, middle or low priority. Several GET messages re-post themselves on fixed
 * delays, so they poll the camera for as long as they stay queued. Task outcomes return through
 * taskResult, where response stores each value in a UI_ field and posts an UPDATE message that
 * pushes it into the LiveController. The stream connects in a chain: message 9001 runs
 * playConnect, which queues GetShortConnectTask, and its success posts MSG_PLAY_INIT to open an
 * RtspSession on the render view's surface.
 */
package com.evtenor.app.camorama.playback;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.ChangeImageSettingTask;
import com.evtenor.app.camorama.cameratask.GetBatteryTask;
import com.evtenor.app.camorama.cameratask.GetContinusCountTask;
import com.evtenor.app.camorama.cameratask.GetDeviceSpaceTask;
import com.evtenor.app.camorama.cameratask.GetGPSLevelTask;
import com.evtenor.app.camorama.cameratask.GetImageSettingTask;
import com.evtenor.app.camorama.cameratask.GetLongConnectTask;
import com.evtenor.app.camorama.cameratask.GetMenuTask;
import com.evtenor.app.camorama.cameratask.GetOTGTask;
import com.evtenor.app.camorama.cameratask.GetRecordingTimeTask;
import com.evtenor.app.camorama.cameratask.GetShortConnectTask;
import com.evtenor.app.camorama.cameratask.GetStateTask;
import com.evtenor.app.camorama.cameratask.IsChargingTask;
import com.evtenor.app.camorama.cameratask.SetDeviceTimeTask;
import com.evtenor.app.camorama.cameratask.SetModeTask;
import com.evtenor.app.camorama.cameratask.SetOKTask;
import com.evtenor.app.camorama.cameratask.SetShutdownTask;
import com.evtenor.app.camorama.entity.Menu;
import com.evtenor.app.camorama.entity.MenuItem;
import com.evtenor.app.camorama.entity.MessageItem;
import com.evtenor.app.camorama.general.ShutDownPopView;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.player.RtspSession;
import com.evtenor.app.camorama.renderview.USPlayBackView;
import com.evtenor.app.camorama.settings.SettingsCameraActivity;

import java.io.IOException;
import java.util.List;

public class LiveActivity extends PlayerActivity {
    /**
     * Battery value handed to the controller. It is set to 0 just before a battery query when the
     * charging reply ends in "0", set to -1 for any other last character, and otherwise holds the
     * parsed GetBatteryTask reply.
     */
    private int UI_Battery;
    /**
     * Last count from GetContinusCountTask as text; null blanks the display, both on a failed
     * reply and in clearContinusCount.
     */
    private String UI_ContinusCount;
    /**
     * UI_SDCard is display text prefixed with the sdcard_txt string. UI_SDCard_Size keeps the raw
     * "used/total" reply that checkSpace parses, and it is only overwritten by a non-empty
     * successful reply.
     */
    private String UI_SDCard, UI_SDCard_Size;
    /**
     * Counter shown as recording time. It is advanced by one on each 1-second
     * MSG_UPDATE_RECORD_TIME tick and reseeded by every GetRecordingTimeTask reply.
     */
    private int UI_RecordingTime;
    private int UI_GPS_Level;
    /**
     * Latest camera menu. It stays null until the first GetMenuTask succeeds, and setMode, setOK
     * and changeOK return early while it is null.
     */
    private Menu UI_Menu;
    /**
     * Resolution list for the menu's current mode, recomputed whenever a new menu arrives.
     */
    private List<MenuItem> UI_RESOLUTION_LIST;
    private MessageItem UI_MessageItem;

    /**
     * Raw state string from the last successful GetStateTask; doState maps it to a controller
     * look.
     */
    private String UI_STATE;
    private boolean UI_HAVE_OTG;
    /**
     * OTG result from the previous UI_Update_OTG, compared with UI_HAVE_OTG to decide whether to
     * refetch the state.
     */
    private boolean lastIsOTG;

    private String continusWord;
    /**
     * Set once the render surface exists. playConnect returns early until then, so a resume that
     * happens before the surface is ready does not connect.
     */
    private boolean bComplate;
    /**
     * Connection attempts since the last successful play. playConnect allows two attempts before
     * posting MSG_CONNECT_ERROR, and only playerInit resets it, when both connect and play return
     * true.
     */
    private int retryTimes = 0;
    /**
     * True until the first GetStateTask reply arrives; that reply hides the lock overlay exactly
     * once.
     */
    private boolean bLock = true;
    /**
     * Blocks repeated setOK calls. It is set in setOK and cleared at the end of doState or by a
     * "-254" SetOKTask error.
     */
    public boolean working = false;

    public LiveController liveController;
    public RtspSession livePlayer;

    private PopupWindow popupWindow;

    /**
     * Message codes dispatched in OnMsg. GET codes queue a camera task and UPDATE codes push
     * stored values to the controller. Codes 9001 and 9003 are used as bare literals.
     */
    private final int MSG_NOTIFY = 119;
    private final int MSG_GET_CAMORAMA_INFO = 121;
    private final int MSG_UPDATE_SDCARD = 122;
    private final int MSG_GET_MENU = 123;
    private final int MSG_UPDATE_MENU = 124;
    private final int MSG_GET_STATE = 125;
    private final int MSG_UPDATE_STATE = 126;
    private final int MSG_GET_RECORD_TIME = 127;
    private final int MSG_UPDATE_RECORD_TIME = 128;
    private final int MSG_GET_BATTERY = 132;
    private final int MSG_UPDATE_BATTERY = 129;
    private final int MSG_GET_CONTINUS_COUNT = 130;
    private final int MSG_UPDATE_CONTINUS_COUNT = 131;
    private final int MSG_GET_MENU_NOTSHOW = 133;
    private final int MSG_GET_STATE_NOTSHOW = 134;
    private final int MSG_GET_OTG = 135;
    private final int MSG_UPDATE_OTG = 136;
    private final int MSG_REFRESH_PRO = 137;
    private final int MSG_UPDATE_GPS_LEVEL = 138;
    private final int MSG_GET_GPS_LEVEL = 139;
    private final int MSG_SET_MENU_ERROR = 200;
    private final int MSG_PLAY_INIT = 201;
    private final int MSG_USB_MODE = 202;
    private final int MSG_CHECK_LONG_CONNECT = 203;
    private final int MSG_CONNECT_ERROR = 204;
    public final int MSG_SCROLL_TO = 300;
    private final int MSG_GET_IMAGE_SETTING = 301;
    private final int MSG_LAYOUT_UNLOCK = 302;
    public final int MSG_SCROLL_COMPLETE = 310;

    /**
     * Full-screen overlay. Setting a null click listener still marks the view clickable, so it
     * takes the touches meant for the views beneath it until MSG_LAYOUT_UNLOCK hides it.
     */
    private RelativeLayout layout_lock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Held in portrait until surfaceCreateComplete switches to sensor orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.playback_live);
        layout_lock = (RelativeLayout) findViewById(R.id.layout_lock);
        layout_lock.setOnClickListener(null);
        initRenderView();
        initLiveController();
        cleanTaskList();
        startCommand();
    }

    /**
     * First round of commands: the menu fetched with progress, the device clock set to the current
     * time, and the self-repeating polls for charging info (30 s), space and image settings (2 s),
     * OTG (5 s) and GPS (3 s). The state is fetched once, with progress.
     */
    private void startCommand(){
        getMenu(true);
        setDeviceTime();
        sendEmptyMessage(MSG_GET_CAMORAMA_INFO);
        sendEmptyMessage(MSG_GET_STATE);
        sendEmptyMessage(MSG_GET_IMAGE_SETTING);
        sendEmptyMessage(MSG_GET_OTG);
        sendEmptyMessage(MSG_GET_GPS_LEVEL);
    }

    /**
     * Reaction to a camera notification. It drops the pending handler messages and queued tasks,
     * then restarts the same polls with the menu and state fetched without progress, and finally
     * asks for the stream to reconnect.
     */
    private void receiveNotify(){
        // Removing the pending info and image-setting loops first keeps the loops restarted below
        // from running twice.
        clean();
        cleanTaskList();
        sendEmptyMessage(MSG_GET_MENU_NOTSHOW);
        sendEmptyMessage(MSG_GET_CAMORAMA_INFO);
        sendEmptyMessage(MSG_GET_STATE_NOTSHOW);
        sendEmptyMessage(MSG_GET_IMAGE_SETTING);
        sendEmptyMessage(MSG_GET_OTG);
        sendEmptyMessage(MSG_GET_GPS_LEVEL);
        // reconnect the live stream
        sendEmptyMessage(9001);
    }

    private void initRenderView() {
        usview = (USPlayBackView) findViewById(R.id.usview);
        usview.init(false, handler, 12);
        usview.glRenderer.setMediaAspect(0);
        usview.setShowRatio(2);
        usview.changeLiveScreen();
    }

    private void initLiveController(){
        // Prefix word that setContinusCount shows in front of the count.
        continusWord = getResources().getString(R.string.continus_count);
        liveController = (LiveController) findViewById(R.id.live_controller);
        liveController.setActivity(this);
        liveController.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        liveController.setShutdownOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewVersionPopUpWindow();
            }
        });

        liveController.setSettingsOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSettings();
            }
        });

        if(checkShow(10002)){
            liveController.divShow();
        }
    }

    /**
     * Toggles the controller's visibility; OnMsg reaches it through message 9003.
     */
    public void showController(){
        if(liveController.getVisi() == View.GONE){
            liveController.enter();
        }else{
            liveController.exit();
        }
    }

    /**
     * In landscape it goes full screen, hides the status, the help button and any open div, and
     * shows the direction buttons only while the top bar is visible. In portrait it undoes these
     * and shows the help button only while the pro view is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (usview != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                liveController.showStatus(false);
                liveController.hiddenHelpBtn();
                liveController.clearDiv();
                if(liveController.checkTopVisibility()){
                    liveController.showDirectionBtn();
                }else{
                    liveController.hiddenDirectionBtn();
                }
                usview.isVertical = false;
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                liveController.showStatus(true);
                if(liveController.checkProIsShow()){
                    liveController.showHelpBtn();
                }else {
                    liveController.hiddenHelpBtn();
                }
                liveController.hiddenDirectionBtn();
                usview.isVertical = true;
            }
            // Runs after isVertical is updated, so the render view lays itself out for the new
            // orientation.
            usview.changeLiveScreen();
        }
    }

    /**
     * Always false in landscape, so the pro div can only be offered in portrait.
     */
    public boolean checkShowProDiv(){
        if(usview.isVertical){
            return checkShow(10003);
        }
        return false;
    }

    private void UI_Update_SDCard(){
        liveController.setSDCardTxt(UI_SDCard);
    }

    private void UI_Update_Menu(){
        if(UI_Menu != null){
            liveController.setMenu(UI_Menu);
        }
        if(UI_RESOLUTION_LIST != null){
            liveController.setResolutionData(UI_RESOLUTION_LIST);
        }
    }

    /**
     * Refetches the state without progress unless OTG was present on both this poll and the
     * previous one. For example, with polls of false then true the state is refreshed once, with
     * true then true it is not refreshed, and with false then false it is refreshed on every
     * 5-second poll.
     */
    private void UI_Update_OTG(){
        if((!lastIsOTG)||(!UI_HAVE_OTG)){
            getState(false);
        }
        lastIsOTG = UI_HAVE_OTG;
        liveController.setOTGShow(lastIsOTG);
    }

    private void UI_Update_Battery(){
        liveController.setBattery(UI_Battery);
    }

    private void UI_Update_GPSLevel(){
        liveController.setGPSLevel(UI_GPS_Level);
    }

    /**
     * finish() closes this screen after launching settings, which takes it off the back stack.
     */
    public void gotoSettings(){
        Intent intent = new Intent();
        intent.setClass(this, SettingsCameraActivity.class);
        startActivity(intent);
        finish();
    }

    public void gotoAlbum(){
        Intent intent = new Intent();
        intent.setClass(this, CameraAlbumActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs before SetOKTask is queued: it stops the recording-time tick and the count poll, and it
     * calls the controller's onOKClick only when the menu mode is not 20.
     */
    private void changeOK(){
        if(UI_Menu == null)return;
        clearRecordingTime();
        clearContinusCount();
        if(UI_Menu.getMode() != 20){
            liveController.onOKClick();
        }
    }

    /**
     * Maps states "0" and "2" to the normal look, "1", "8" and "16" to the pressed look with a
     * recording-time fetch, and "4" to the pressed look with count polling. Any other string
     * leaves the view alone. working is released after every state is handled, which re-enables
     * setOK once its follow-up state read has succeeded.
     */
    private void doState(){
        if(UI_STATE == null)return;
        if(UI_STATE.equals("0")){
            doOK_Normal();
        }else if(UI_STATE.equals("1")){
            doOK_Press();
        }else if(UI_STATE.equals("2")){
            doOK_Normal();
        }else if(UI_STATE.equals("4")){
            doOK_Press_Continus();
        }else if(UI_STATE.equals("8")){
            doOK_Press();
        }else if(UI_STATE.equals("16")){
            doOK_Press();
        }
        working = false;
    }

    private void doOK_Normal(){
        clearRecordingTime();
        liveController.onOK_Normal();
    }

    /**
     * Queues one GetRecordingTimeTask; its reply seeds the local 1-second tick.
     */
    private void doOK_Press(){
        sendEmptyMessage(MSG_GET_RECORD_TIME);
        liveController.onOK_Press();
    }

    /**
     * Starts the count poll, which re-posts itself every 5 s until clearContinusCount removes it.
     */
    private void doOK_Press_Continus(){
        sendEmptyMessage(MSG_GET_CONTINUS_COUNT);
        liveController.onOK_Press();
    }

    private void setLeftShow(){
        liveController.setRecordingTime(UI_RecordingTime);
    }

    private void clearRecordingTime(){
        // Removing the pending tick stops the 1-second loop before the counter is zeroed.
        removeMessages(MSG_UPDATE_RECORD_TIME);
        UI_RecordingTime = 0;
        liveController.setRecordingTime(UI_RecordingTime);
    }

    private void setContinusCount(){
        liveController.setContinusCount(continusWord, UI_ContinusCount);
    }

    private void clearContinusCount(){
        removeMessages(MSG_GET_CONTINUS_COUNT);
        UI_ContinusCount = null;
        liveController.setContinusCount("", UI_ContinusCount);
    }

    /**
     * Every message, handled here or not, is also passed to super.OnMsg, whose result is returned.
     */
    @Override
    protected boolean OnMsg(Message msg) {
        switch (msg.what) {
            case MSG_GET_CAMORAMA_INFO:
                isCharging();
                sendEmptyMessageDelayed(MSG_GET_CAMORAMA_INFO, 30000);
                break;
            case MSG_UPDATE_SDCARD:
                UI_Update_SDCard();
                break;
            case MSG_GET_MENU:
                getMenu(true);
                break;
            case MSG_GET_MENU_NOTSHOW:
                getMenu(false);
                break;
            case MSG_UPDATE_MENU:
                UI_Update_Menu();
                break;
            case MSG_GET_STATE:
                getState(true);
                break;
            case MSG_GET_STATE_NOTSHOW:
                getState(false);
                break;
            case MSG_UPDATE_STATE:
                doState();
                break;
            case MSG_GET_BATTERY:
                getBattery();
                break;
            case MSG_UPDATE_BATTERY:
                UI_Update_Battery();
                break;    
            case MSG_GET_RECORD_TIME:
                doRecordingTime();
                break;
            case MSG_UPDATE_RECORD_TIME:
                // Local tick with no camera query. If the camera reports 42, the controller shows
                // 42, then 43 a second later, and so on until the next sync or clear.
                UI_RecordingTime ++;
                setLeftShow();
                sendEmptyMessageDelayed(MSG_UPDATE_RECORD_TIME, 1000);
                break;
            case MSG_GET_CONTINUS_COUNT:
                doContinusCount();
                sendEmptyMessageDelayed(MSG_GET_CONTINUS_COUNT, 5000);
                break;
            case MSG_UPDATE_CONTINUS_COUNT:
                setContinusCount();
                break;
            case MSG_SCROLL_TO:
                liveController.scrollToIndex();
                break;
            case MSG_GET_OTG:
                checkOTG();
                sendEmptyMessageDelayed(MSG_GET_OTG, 5000);
                break;
            case MSG_UPDATE_OTG:
                UI_Update_OTG();
                break;
            case MSG_GET_IMAGE_SETTING:
                // Space and image settings are polled together, every 2 s.
                getDeviceSpace();
                getImageSetting();
                sendEmptyMessageDelayed(MSG_GET_IMAGE_SETTING, 2000);
                break;
            case MSG_UPDATE_GPS_LEVEL:
                UI_Update_GPSLevel();
                break;
            case MSG_GET_GPS_LEVEL:
                getGPSLevel();
                sendEmptyMessageDelayed(MSG_GET_GPS_LEVEL, 3000);
                break;
            case MSG_REFRESH_PRO:
                if(liveController.bShowProView()){
                    liveController.refreshProList();
                }
                break;
            case MSG_LAYOUT_UNLOCK:
                layout_lock.setVisibility(View.GONE);
                break;
            case MSG_SCROLL_COMPLETE:
                liveController.scrollComplete();
                break;
            // toggle the controller
            case 9003:
                showController();
                break;
            case MSG_SET_MENU_ERROR:
                Toast.makeText(this, R.string.setting_failed, Toast.LENGTH_LONG).show();
                break;
            // connect the live stream
            case 9001:
                playConnect();
                break;
            case MSG_PLAY_INIT:
                playerInit();
                break;
            case MSG_USB_MODE:
                Toast.makeText(this, R.string.usb_error, Toast.LENGTH_LONG).show();
                break;
            case MSG_CHECK_LONG_CONNECT:
                // Notifications are stopped before a new long connection is requested; a
                // successful GetLongConnectTask starts them again.
                stopNotity();
                checkLongConnectTask();
                break;
            case MSG_CONNECT_ERROR:
                connectError();
                break;
            default:
                break;
        }
        return super.OnMsg(msg);
    }

    //--------------------------------------popup---------------------------------------------
    public void showNewVersionPopUpWindow() {
        // Full-screen, focusable popup holding the shutdown view. The back key or any touch on its
        // content dismisses it, and both handlers return true to consume the event.
        View shutdown_pop = new ShutDownPopView(this);
        shutdown_pop.setFocusable(true);
        shutdown_pop.setFocusableInTouchMode(true);
        shutdown_pop.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int what = keyCode;
                switch (what) {
                    case KeyEvent.KEYCODE_BACK: {
                        dismissPopUpWindow();
                        return true;
                    }
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(shutdown_pop, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, true);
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
        try{
            // Anchored to the first child of the content view. Any exception is swallowed, in
            // which case the popup is simply not shown.
            popupWindow.showAtLocation(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
        }catch (Exception e){
        }
    }

    public void dismissPopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    //--------------------------------------popup---------------------------------------------
    //--------------------------------------handler-------------------------------------------
    private void clean(){
        if (handler == null) return;
        removeMessages(9001);
        removeMessages(MSG_PLAY_INIT);
        removeMessages(MSG_GET_CAMORAMA_INFO);
        removeMessages(MSG_GET_IMAGE_SETTING);
        removeMessages(MSG_UPDATE_SDCARD);
        removeMessages(MSG_GET_MENU);
        removeMessages(MSG_UPDATE_MENU);
        removeMessages(MSG_GET_STATE);
        removeMessages(MSG_UPDATE_STATE);
        removeMessages(MSG_GET_RECORD_TIME);
        removeMessages(MSG_UPDATE_RECORD_TIME);
        removeMessages(MSG_UPDATE_BATTERY);
        removeMessages(MSG_GET_CONTINUS_COUNT);
        removeMessages(MSG_UPDATE_CONTINUS_COUNT);
        removeMessages(MSG_SET_MENU_ERROR);
        removeMessages(MSG_CHECK_LONG_CONNECT);
        removeMessages(MSG_GET_MENU_NOTSHOW);
        removeMessages(MSG_GET_STATE_NOTSHOW);
        removeMessages(MSG_REFRESH_PRO);
        removeMessages(MSG_UPDATE_GPS_LEVEL);
    }
    //--------------------------------------handler-------------------------------------------
    @Override
    public void surfaceCreateComplete() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        bComplate = true;
        sendEmptyMessage(9001);
    }

    /**
     * Drops any pending connect or init message and closes the old player before trying again.
     * Example: retryTimes goes from 0 to 1 and the short connect fails; 9001 comes back after 1 s
     * and it goes to 2; if that also fails, the third call posts MSG_CONNECT_ERROR.
     */
    private void playConnect(){
        if(!bComplate)return;
        removeMessages(9001);
        removeMessages(MSG_PLAY_INIT);
        playerRelease();
        if(retryTimes < 2){
            retryTimes ++;
            checkShortConnect();
        }else{
            sendEmptyMessage(MSG_CONNECT_ERROR);
        }
    }

    private void playerRelease(){
        if (livePlayer != null) {
            livePlayer.close();
            livePlayer = null;
        }
    }

    /**
     * Opens a new RtspSession drawing to a Surface that wraps the render view's texture. An
     * IOException is only printed, and retryTimes stays as it was.
     */
    private void playerInit() {
        playerRelease();
        livePlayer = new RtspSession(handler,new Surface(usview.getSurfaceTexture()));
        try {
            if(livePlayer.connect()){
                if(livePlayer.play()){
                    retryTimes = 0;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back first closes an open controller div and only leaves the activity when no div is
     * showing.
     */
    @Override
    public void onBackPressed() {
        if(liveController.isDivShow()) {
            liveController.clearDiv();
            return;
        }
        super.onBackPressed();
    }

    /**
     * On the first resume the surface is usually not ready, so playConnect returns early and
     * surfaceCreateComplete connects later. On later resumes bComplate is already true and the
     * stream reconnects here.
     */
    @Override
    protected void onResume() {
        handlerOnResume();
        playConnect();
        startNotify();
        super.onResume();
    }

    /**
     * Releases the player and stops notifications so the stream is not held while paused.
     */
    @Override
    protected void onPause() {
        handlerOnPause();
        playerRelease();
        stopNotity();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (usview != null) {
            usview.destroy();
            usview = null;
        }
        super.onDestroy();
    }

    //---------------------------------notify--------------------------------------------------
    @Override
    public void callbackNotify(String info) {
        super.callbackNotify(info);
        if(!info.equals("connection break")){
            receiveNotify();
        }else{
            sendEmptyMessage(MSG_CHECK_LONG_CONNECT);
        }
    }
    //---------------------------------notify--------------------------------------------------

    //---------------------------------task------------------------------------------------------
    public void checkShortConnect(){
        GetShortConnectTask task = new GetShortConnectTask(this);
        addHighTask(task);
    }

    /**
     * Menu fetch at middle priority; with showProgress the task is marked to show progress.
     */
    private void getMenu(boolean showProgress){
        GetMenuTask task = new GetMenuTask(this);
        if(showProgress){
            task.setShowProgress();
        }
        addMiddleTask(task);
    }

    private void setDeviceTime(){
        SetDeviceTimeTask task = new SetDeviceTimeTask(this, Utils.getCurrentTime());
        addHighTask(task);
    }

    private void getDeviceSpace(){
        GetDeviceSpaceTask task = new GetDeviceSpaceTask(this);
        addLowTask(task);
    }

    private void isCharging(){
        IsChargingTask task = new IsChargingTask(this);
        addLowTask(task);
    }

    private void getImageSetting(){
        GetImageSettingTask task = new GetImageSettingTask(this);
        addLowTask(task);
    }

    /**
     * Sorts 6, 10, 12 and 14 are sent as given. For 8 or 9, a value of -1 sends only sort 7 with
     * value 1, and any other value sends sort 7 with value 0 and then the requested pair, e.g. (8,
     * 3) becomes (7, 0) then (8, 3). Other sorts are ignored.
     */
    public void changeImageSetting(int sort, int value){
        switch (sort){
            case 6:
            case 10:
            case 12:
            case 14:
                ChangeImageSettingTask task = new ChangeImageSettingTask(this, sort, value);
                addHighTask(task);
                break;
            case 8:
            case 9:
                    if(value == -1){
                        ChangeImageSettingTask task1 = new ChangeImageSettingTask(this, 7, 1);
                        addHighTask(task1);
                    }else{
                        ChangeImageSettingTask task2 = new ChangeImageSettingTask(this, 7, 0);
                        addHighTask(task2);
                        ChangeImageSettingTask task3 = new ChangeImageSettingTask(this, sort, value);
                        addHighTask(task3);
                    }
                break;
            default:
                break;
        }
    }

    private void getState(boolean showProgress){
        GetStateTask task = new GetStateTask(this);
        if(showProgress){
            task.setShowProgress();
        }
        addHighTask(task);
    }

    public void setShutdown(){
        SetShutdownTask task = new SetShutdownTask(this);
        addHighTask(task);
    }

    private void getBattery(){
        GetBatteryTask task = new GetBatteryTask(this);
        addLowTask(task);
    }

    private void getGPSLevel(){
        GetGPSLevelTask task = new GetGPSLevelTask(this);
        addLowTask(task);
    }

    private void doRecordingTime(){
        GetRecordingTimeTask task = new GetRecordingTimeTask(this);
        addMiddleTask(task);
    }

    private void checkOTG(){
        GetOTGTask task = new GetOTGTask(this);
        addMiddleTask(task);
    }

    /**
     * Closes the player before the mode change. The call is ignored until a menu has loaded.
     */
    public void setMode(int mode, int subMode){
        if(UI_Menu == null)return;
        playerRelease();
        SetModeTask task = new SetModeTask(this, mode, subMode);
        task.setShowProgress();
        addHighTask(task);
    }

    private void doContinusCount(){
        GetContinusCountTask task = new GetContinusCountTask(this);
        addMiddleTask(task);
    }

    /**
     * True when the reported free space is 1 G or less. For "14.2G/15.0G" the free space is 0.8,
     * so it returns true; for "3.1G/15.0G" it returns false. Any other format, or a parse failure,
     * gives false.
     */
    private boolean checkSpace(){
        try{
            if(UI_SDCard_Size != null){
                String[] spacePara = UI_SDCard_Size.split("/");
                if(spacePara.length == 2){
                    String useSpace = spacePara[0];
                    String totalSpace = spacePara[1];
                    if(useSpace != null && useSpace.contains("G")
                            && totalSpace != null && totalSpace.contains("G")){
                        useSpace = useSpace.replaceAll("G","");
                        totalSpace = totalSpace.replaceAll("G","");
                        float used = Float.parseFloat(useSpace);
                        float total = Float.parseFloat(totalSpace);
                        if((total - used) <= 1.0f){
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
        }
        return false;
    }

    /**
     * The space check comes first and shows a toast; then come the menu and working guards.
     * working is set before the task is queued, so a second press is ignored until doState or a
     * "-254" error releases it.
     */
    public void setOK(){
        if(checkSpace()){
            Toast.makeText(this, R.string.space_full, Toast.LENGTH_LONG).show();
            return;
        }
        if(UI_Menu == null)return;
        if(working)return;
        working = true;
        changeOK();
        SetOKTask task = new SetOKTask(this);
        task.setShowProgress();
        addHighTask(task);
    }

    /**
     * Requests a new long connection; success calls startNotify.
     */
    public void checkLongConnectTask(){
        GetLongConnectTask task = new GetLongConnectTask(this);
        addHighTask(task);
    }

    public void changeResolution(){
        GetLongConnectTask task = new GetLongConnectTask(this);
        addHighTask(task);
    }

    /**
     * Queues the same SetModeTask as setMode, but without the menu check or the player release.
     */
    public void setResolutionTask(int mode, int resolution){
        SetModeTask task = new SetModeTask(this, mode, resolution);
        task.setShowProgress();
        addHighTask(task);
    }
    //---------------------------------task------------------------------------------------------

    //---------------------------------task response--------------------------------------------
    @Override
    public void taskResult(String taskName, int code, Object result) {
        super.taskResult(taskName, code, result);
        response(taskName, code, result);
        taskdoing = false;
        if(code == CameraConnection.SUCCESS){
            doTaskList();
        }
    }

    /**
     * Dispatches on the task's class name, stores the reply and posts the matching UPDATE or
     * follow-up message.
     */
    private void response(String taskName, int code, Object result){
        if("GetShortConnectTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                sendEmptyMessage(MSG_PLAY_INIT);
            }else{
                // A failed short connect retries through 9001 after 1 s, and that retry counts
                // against retryTimes.
                sendEmptyMessageDelayed(9001, 1000);
            }
        }else if("GetMenuTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                Menu menu = (Menu) result;
                UI_Menu = menu;
                UI_RESOLUTION_LIST = UI_Menu.getResolutionList(UI_Menu.getMode());
                sendEmptyMessage(MSG_UPDATE_MENU);
                // The pro list is refreshed only while its view is showing.
                if(liveController.bShowProView()){
                    sendEmptyMessage(MSG_REFRESH_PRO);
                }
            }
        }else if("GetImageSettingTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS && UI_Menu != null && result != null){
                Menu menu = (Menu) result;
                // Image settings are merged into the existing menu, and are ignored before the
                // first menu arrives.
                UI_Menu.loadProValue(menu);
                sendEmptyMessage(MSG_UPDATE_MENU);
            }
        }else if("GetDeviceSpaceTask".equals(taskName)){
            // Display text is cleared before each reply. A failed reply posts no update, so the
            // controller keeps its old text; a successful empty reply posts an update with null.
            UI_SDCard = null;
            if(code == CameraConnection.SUCCESS){
                String spaceStr = (String) result;
                if(spaceStr != null && spaceStr.length() > 0){
                    UI_SDCard_Size = spaceStr;
                    UI_SDCard = getResources().getString(R.string.sdcard_txt) + " " + spaceStr ;
                }
                sendEmptyMessage(MSG_UPDATE_SDCARD);
            }
        }else if("SetShutdownTask".equals(taskName)){
            sendEmptyMessage(MSG_CONNECT_ERROR);
        }else if("IsChargingTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                String isCharging = (String) result;
                if(isCharging != null){
                    int length = isCharging.length();
                    if(length > 0){
                        // Only the last character counts: a reply ending in "0" leads to a battery
                        // query, and anything else shows -1 with no query.
                        isCharging = isCharging.substring(length - 1, length);
                        if(isCharging.equals("0")){
                            UI_Battery = 0;
                            sendEmptyMessage(MSG_GET_BATTERY);
                        }else{
                            UI_Battery = -1;
                            sendEmptyMessage(MSG_UPDATE_BATTERY);
                        }
                    }
                }
            }
        }else if("GetBatteryTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                UI_Battery = Integer.parseInt((String) result);
                sendEmptyMessage(MSG_UPDATE_BATTERY);
            }
        }else if("GetGPSLevelTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                String gps = (String) result;
                if(gps != null && gps.length() > 0) {
                    try {
                        // A non-numeric reply shows level 0. A failed or empty reply keeps the
                        // previous level, but the update is still posted.
                        UI_GPS_Level = Integer.parseInt(gps);
                    } catch (NumberFormatException e) {
                        UI_GPS_Level = 0;
                    }
                }
            }
            sendEmptyMessage(MSG_UPDATE_GPS_LEVEL);
        }else if("GetRecordingTimeTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                String recordTime = (String) result;
                UI_RecordingTime = Integer.parseInt(recordTime);
                // Removing the pending tick before posting a new one restarts a single 1-second
                // loop from the camera's value instead of running two.
                removeMessages(MSG_UPDATE_RECORD_TIME);
                sendEmptyMessage(MSG_UPDATE_RECORD_TIME);
            }
        }else if("SetModeTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                String modeData = (String)result;
                // Reply has the form "mode/resolution", e.g. "2/5" gives setMode(2, 5) on the
                // stored menu.
                String[]mArray = modeData.split("/");
                int mode = Integer.parseInt(mArray[0]);
                int resolution = Integer.parseInt(mArray[1]);
                UI_Menu.setMode(mode, resolution);
                sendEmptyMessage(MSG_UPDATE_MENU);
            }else{
                sendEmptyMessage(MSG_SET_MENU_ERROR);
            }
        }else if("GetContinusCountTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                String total = result.toString();
                UI_ContinusCount = total;
            }else{
                UI_ContinusCount = null;
            }
            sendEmptyMessage(MSG_UPDATE_CONTINUS_COUNT);
        }else if("GetStateTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                UI_STATE = (String) result;
                sendEmptyMessage(MSG_UPDATE_STATE);
            }
            // The first state reply, successful or not, removes the lock overlay.
            if(bLock){
                bLock = false;
                sendEmptyMessage(MSG_LAYOUT_UNLOCK);
            }
        }else if("SetOKTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                sendEmptyMessage(MSG_GET_STATE_NOTSHOW);
            }else if(code == CameraConnection.ERROR && "-254".equals((String)result)){
                working = false;
                sendEmptyMessage(MSG_USB_MODE);
                sendEmptyMessage(MSG_GET_STATE_NOTSHOW);
            }
        }else if("GetLongConnectTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                startNotify();
            }
        }else if("SendRebootTask".equals(taskName)){
            // A successful SendRebootTask, like any SetShutdownTask reply, ends in connectError.
            if(code == CameraConnection.SUCCESS){
                sendEmptyMessage(MSG_CONNECT_ERROR);
            }
        }else if("ChangeImageSettingTask".equals(taskName)){
            if(code == CameraConnection.SUCCESS){
                // After an image setting changes, the menu is refetched without progress so the
                // controller shows the camera's values.
                sendEmptyMessage(MSG_GET_MENU_NOTSHOW);
            }
        }else if(("GetOTGTask").equals(taskName)){
            // Defaults to no OTG and counts as present only when a successful reply contains
            // "/dev".
            UI_HAVE_OTG = false;
            if(code == CameraConnection.SUCCESS){
                String data = (String) result;
                if(data != null){
                    boolean containsStr = data.contains("/dev");
                    if(containsStr){
                        UI_HAVE_OTG = true;
                    }
                }
            }
            // Dropping a pending update first means only one OTG update is queued at a time.
            removeMessages(MSG_UPDATE_OTG);
            sendEmptyMessage(MSG_UPDATE_OTG);
        }
    }
    //---------------------------------task response---------------------------------------------
}
