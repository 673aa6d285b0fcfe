/*
 * Shows a paged grid of camera album entries passed in through the application object, and lets
 * the user view, select, download or delete them. onCreate takes the shared list and reverses it.
 * refreshListShow cuts the first page of 100 into fileListShow. getFileList then fills video
 * durations and speed flags and posts MSG_DOWNLOAD_THUMB, which queues thumbnail tasks. Task
 * results arrive in taskResult and response, which post handler messages; OnMsg turns them into
 * thumbnail refreshes, a post-delete refresh, a USB toast or closing the screen. Selection state
 * lives in isSelectClick and in each entity's check flag, and the application-level list is reused
 * to hand entries to the download and player screens.
 */
package com.evtenor.app.camorama.cameraalbum;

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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.downloadFile.DownLoadFileActivity;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.GetCameraVideoThumbTask;
import com.evtenor.app.camorama.cameratask.GetImageThumbTask;
import com.evtenor.app.camorama.cameratask.RemoveFileTask;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.playback.ImagePlayerActivity;
import com.evtenor.app.camorama.playback.OnlinePlayerActivity;
import com.evtenor.app.camorama.wipetcloud.DeleteAlbumPopView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraAlbumFolderActivity extends BaseActivity {
    private Title title;
    private boolean isSelectClick = false;
    /**
     * fileListTotal holds every entry in reversed order; fileListShow is a new list built by
     * refreshListShow from the first pageNumber*100 of those entries.
     */
    private List<CamoramaEntity> fileListShow,fileListTotal;
    private LinearLayout mainBottom;
    private RelativeLayout deleteLayout,downloadLayout;

    private FolderListView folderListView;
    /**
     * Set from a successful RemoveFileTask result and used once by deleteRefresh, which resets it
     * to null.
     */
    private List<CamoramaEntity> deleteList = null;
    private int file_type;
    private DatabaseHelper databaseHelper;
    /**
     * Number of 100-entry pages currently shown; starts at 1, grows in onFooterRefresh and goes
     * back to 1 in onHeaderRefresh.
     */
    private int pageNumber = 1;
    private String title_type = "";
    /**
     * Message codes handled in OnMsg, posted with sendEmptyMessage from the task callbacks and the
     * refresh methods.
     */
    public final int MSG_DOWNLOAD_THUMB_FLASH = 100;
    public final int MSG_DOWNLOAD_THUMB = 101;
    public final int MSG_GET_FOLDER_LIST = 103;
    public final int MSG_DELETE_REFRESH = 104;
    private final int MSG_USB_MODE = 202;
    private final int MSG_FINISH = 204;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_album_main_folder);
        Utils.setColor(this,R.color.red);
        file_type = getIntent().getIntExtra("file_type", -1);
        // The handed-over list is taken and then replaced with an empty list, so the shared slot
        // no longer holds these entries.
        fileListTotal = ((ApplicaionEx)getApplication()).getFileList();
        ((ApplicaionEx)getApplication()).setFileList(new ArrayList<CamoramaEntity>());
        // Without a list, refreshListShow and initTitle would dereference a null fileListTotal, so
        // the screen closes before either runs.
        if(fileListTotal == null){
            finish();
            return;
        }
        // The reversal is done in place before the first page is cut, so page 1 holds what were
        // the last entries of the handed-over list.
        Collections.reverse(fileListTotal);
        refreshListShow();
        initTitle();
        // The helper must exist before getFileList, which reads video durations and speed values
        // through it.
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), "CAMORAMA_DATABASE", null);
        // getFileList also looks up the list view, so folderListView stays null until this call
        // returns.
        getFileList();
        mainBottom = (LinearLayout)findViewById(R.id.main_bottom);
        deleteLayout = (RelativeLayout) findViewById(R.id.deleteLayout);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // delete
                boolean isOnly = true;
                // The loop collects checked entries only until it finds a second one, because two
                // are enough to choose the plural prompt. With checks on entries 3, 7 and 9, it
                // stops at 7 with isOnly false.
                List<CamoramaEntity> tempList = new ArrayList<CamoramaEntity>();
                for(int a = 0 ; a < fileListShow.size(); a++){
                    if (fileListShow.get(a).isCheck()) {
                        tempList.add(fileListShow.get(a));
                        if (tempList.size() > 1){
                            isOnly = false;
                            break;
                        }
                    }
                }
                // With nothing checked, the delete button only leaves selection mode.
                if (tempList.size() > 0) {
                    // A confirmation popup is shown only for file_type 11 or 13; for any other
                    // file_type, a delete click with checked entries does nothing.
                    if (file_type == 11) {
                        if (isOnly)
                        {
                            showDeleteAlbumPopupWindow(folderListView, getResources().getString(R.string.delete_this_file));
                        }else {
                            showDeleteAlbumPopupWindow(folderListView, getResources().getString(R.string.delete_these_files));
                        }
                    } else if (file_type == 13) {
                        if (isOnly)
                        {
                            showDeleteAlbumPopupWindow(folderListView, getResources().getString(R.string.delete_this_file));
                        }else {
                            showDeleteAlbumPopupWindow(folderListView, getResources().getString(R.string.delete_these_files));
                        }
                    }
                }else{
                    cleanSelect();
                }
            }
        });

        downloadLayout = (RelativeLayout) findViewById(R.id.downloadLayout);
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download

                addCheckList();
                // addCheckList hands the checked entries to the download screen before cleanSelect
                // leaves selection mode.
                cleanSelect();
            }
        });
    }

    /**
     * Picks the title prefix from file_type and appends the total count. The select button toggles
     * selection mode; turning it on shows the bottom delete/download bar and changes the button
     * text to cancel.
     */
    private void initTitle(){
        title = (Title) findViewById(R.id.title);
        if (file_type == 11)
        {
            title_type = getResources().getString(R.string.conut_image);
        }else if (file_type == 13) {
            title_type = getResources().getString(R.string.conut_video);
        }
        // deleteRefresh sets this again after removals so the count follows fileListTotal.
        title.setTitleName(title_type+fileListTotal.size());
        title.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraAlbumFolderActivity.this.onBackPressed();
            }
        });

        title.setSelectVisibility(View.VISIBLE);
        title.setSelectOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectClick)
                {
                    cleanSelect();
                }else{
                    isSelectClick = true;
                    title.setSelectText(getString(R.string.cancel));
                    mainBottom.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Returns the live shown list. The adapter writes check flags into it, and the delete and
     * download handlers read them back.
     */
    public List<CamoramaEntity> getFileListShow(){
        return fileListShow;
    }

    public boolean isSelectClick() {
        return isSelectClick;
    }

    private PopupWindow popupWindow;
    /**
     * Shows a full-screen, focusable DeleteAlbumPopView centred over the activity's root view. The
     * back key and touches that reach the content view close it.
     */
    public void showDeleteAlbumPopupWindow(View parentView,String hint) {
        View contentView = new DeleteAlbumPopView(this, parentView, hint);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);

        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        dismissPopUpWindow();
                        return true;
                    }
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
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
        // 显示PopupWindow
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);// 取得背景VIEW
        // Any exception from showing is ignored, which leaves popupWindow created but not shown;
        // dismissPopUpWindow copes because it checks isShowing.
        try {
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }catch (Exception e){

        }
    }
    /**
     * Does nothing when no popup has been created yet or the popup is already closed.
     */
    public void dismissPopUpWindow(){
        if (popupWindow != null){
            if(popupWindow.isShowing()){
                popupWindow.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While selecting, back only leaves selection mode; the screen closes only when back is
        // pressed outside selection mode.
        if(isSelectClick){
            cleanSelect();
            return;
        }
        finish();
    }

    /**
     * A type 10 entry opens the image player when its local file exists; otherwise it goes alone
     * through the application list to the download screen with the showPic extra. A type 12 entry
     * opens the online player with all of fileListTotal placed in the application list. Other
     * types do nothing.
     */
    public void showFileDetail(CamoramaEntity fileInfo) {
        if (10 == fileInfo.getType()) {
            File file = new File(fileInfo.getCamearLocalFile());
            if (file != null && file.exists() && file.isFile())
            {
                Intent intent = new Intent();
                intent.setClass(this, ImagePlayerActivity.class);
                intent.putExtra("mFilePath",fileInfo.getCamearLocalFile());
                intent.putExtra("mThumbFilePath",fileInfo.getCamearLocalThumbFile());
                startActivityForResult(intent,10086);
            }else{
                List<CamoramaEntity> tempList = new ArrayList<CamoramaEntity>();
                tempList.add(fileInfo);
                Intent intent = new Intent();
                intent.setClass(this, DownLoadFileActivity.class);
                ((ApplicaionEx)getApplication()).setFileList(tempList);
                intent.putExtra("show", "showPic");
                startActivityForResult(intent, 10020);
            }
        }else if (12 == fileInfo.getType()) {
            Intent intent = new Intent();
            intent.setClass(this, OnlinePlayerActivity.class);
            intent.putExtra("mFilePath",fileInfo.getDowanloadName());
            intent.putExtra("fileinfo",fileInfo);
            ((ApplicaionEx)getApplication()).setFileList(fileListTotal);
            startActivityForResult(intent,10086);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grid is redrawn after any returning screen, so download markers follow local files
        // that may have appeared in the meantime.
        folderListView.notifyDataChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears pending low-priority tasks, fills duration and speed-max values for every shown entry
     * of type 12, binds the list view, then posts MSG_DOWNLOAD_THUMB so thumbnail tasks are queued
     * from the handler.
     */
    private void getFileList() {
        cleanLowTaskList();
        for (int a = 0 ; a < fileListShow.size(); a ++) {
            setVideoDuration(a);
            setSpeedMax(a);
        }
        folderListView = (FolderListView) findViewById(R.id.listview);
        folderListView.notifyDataChanged();
        folderListView.markSpeedMax();
        sendEmptyMessage(MSG_DOWNLOAD_THUMB);
    }

    private void deleteRefresh(){

        // remove matches by CamoramaEntity equality, so only entries equal to those the task
        // reported are dropped from the total.
        if (deleteList != null){
            for(int a = 0; a < deleteList.size(); a ++){
                fileListTotal.remove(deleteList.get(a));
            }
            deleteList = null;
        }
        // 9999 is set as the activity result once a delete has been applied.
        setResult(9999);
        title.setTitleName(title_type+fileListTotal.size());
        // Rebuilds the shown list from page 1 and queues thumbnails again, unless selection mode
        // is still on.
        onHeaderRefresh();
        folderListView.notifyDataChanged();
        folderListView.markSpeedMax();
    }

    /**
     * Does nothing while in selection mode; otherwise drops back to a single page and requeues
     * thumbnail work for it.
     */
    public void onHeaderRefresh(){
        if(!isSelectClick) {
            cleanLowTaskList();
            pageNumber = 1;
            refreshListShow();
            folderListView.notifyDataChanged();
            sendEmptyMessage(MSG_DOWNLOAD_THUMB);
        }
    }

    /**
     * Adds one 100-entry page. With 250 entries: page 1 shows 100, page 2 shows 200, and page 3
     * shows 250; at that point 300 > 250 hides the footer, and any further call takes the early
     * return.
     */
    public void onFooterRefresh(){
        if(!isSelectClick) {
            if (pageNumber * 100 > fileListTotal.size()){
                folderListView.refreshView.setFooterViewVisibility(View.INVISIBLE);
                return;
            }
            cleanLowTaskList();
            pageNumber ++;
            refreshListShow();
            // Only the newly added range needs speed-max values; for example, moving to page 2
            // fills positions 100 to 199.
            for (int a = (pageNumber - 1) * 100; a < fileListShow.size(); a ++) {
                setSpeedMax(a);
            }
            folderListView.notifyDataChanged();
            folderListView.markSpeedMax();
            if (pageNumber * 100 > fileListTotal.size()){
                folderListView.refreshView.setFooterViewVisibility(View.INVISIBLE);
            }
            sendEmptyMessage(MSG_DOWNLOAD_THUMB);
        }
    }

    // Shows the first pageNumber pages of 100 entries each
    private void refreshListShow(){
        // Clamped to the total: page 3 with 250 entries copies 250 rather than 300, and an empty
        // total gives an empty list.
        int fileSize = pageNumber * 100 ;
        if (fileSize > fileListTotal.size()){
            fileSize = fileListTotal.size();
        }
        fileListShow = new ArrayList<CamoramaEntity>();
        for(int a = 0; a < fileSize; a ++){
            fileListShow.add(fileListTotal.get(a));
        }
    }

    public void changeSelect(boolean isSelect) {
        folderListView.changeSelect(isSelect);
    }

    /**
     * Only type 12 entries get a duration, read from the camera_video records through the database
     * helper. Out-of-range positions, such as one a task reports after a delete shrank the list,
     * are ignored.
     */
    private void setVideoDuration(int position){
        if(fileListShow == null || fileListShow.size() <= position){
            return;
        }
        if (fileListShow.get(position).getType() == 12) {
            fileListShow.get(position).setVideoDuration(Utils.getVideoDuration(databaseHelper, "camera_video", fileListShow.get(position)));
        }
    }

    /**
     * The speed-max flag is filled only for type 12 entries; the adapter shows speed_max_icon from
     * it.
     */
    private void setSpeedMax(int position){
        if(fileListShow == null || fileListShow.size() <= position){
            return;
        }
        CamoramaEntity fileInfo = fileListShow.get(position);
        if (fileInfo.getType() == 12) {
            fileInfo.setSpeedMax(Utils.getSpeedMax(databaseHelper, fileInfo));
        }
    }


	@Override
    protected boolean OnMsg(Message msg) {
        // Each code's work runs here, and the message is still passed to the base class
        // afterwards.
        switch (msg.what) {
            case MSG_DOWNLOAD_THUMB_FLASH: {
                folderListView.refreshThumb();
                folderListView.markSpeedMax();
                break;
            }
            case MSG_DELETE_REFRESH: {
               deleteRefresh();
                break;
            }
            case MSG_DOWNLOAD_THUMB: {
                getFolderThumb();
                break;
            }
            case MSG_GET_FOLDER_LIST: {
                getFileList();
                break;
            }
            case MSG_USB_MODE: {
                Toast.makeText(this, R.string.usb_error, Toast.LENGTH_LONG).show();
                break;
            }
            case MSG_FINISH: {
               finish();
                break;
            }
        }
        return super.OnMsg(msg);
    }

    private void addCheckList(){
        List<CamoramaEntity> tempList = new ArrayList<CamoramaEntity>();
        if(fileListShow != null) {
            for (int a = 0; a < fileListShow.size(); a++) {
                CamoramaEntity fileInfo = fileListShow.get(a);
                if (fileInfo.isCheck()) {
                    tempList.add(fileInfo);
                }
            }
        }
        // Checked entries reach the download screen through the application list; when nothing is
        // checked, no screen starts.
        if (tempList.size() > 0) {
            ((ApplicaionEx)getApplication()).setFileList(tempList);
            Intent intent = new Intent();
            intent.setClass(this, DownLoadFileActivity.class);
            startActivityForResult(intent, 10020);
        }
    }

    /**
     * Drops pending low-priority tasks, then queues one thumbnail task per shown image or video
     * entry that needs one; entries of other types get none.
     */
    private void getFolderThumb() {
        cleanLowTaskList();
        for(int position = 0 ; position < fileListShow.size(); position ++ ){
            CamoramaEntity fileInfo = fileListShow.get(position);
            if (fileInfo.getType() == 12) {
                getVideoThumb(fileInfo,position);
            } else if (fileInfo.getType() == 10) {
                getImageThumb(fileInfo);
            }
        }

    }

    private void getVideoThumb(CamoramaEntity info,int position) {
        // A missing video time forces the task even when the thumbnail file exists, because
        // response treats this task's SUCCESS_VIDEO_TIME result as the cue to reread the duration.
        if (!Utils.isNotEmpty(info.getVideoTime())) {
            getOneVideoThumb(info,position);
        } else {
            File file = new File(info.getCameraThumbFile());
            if (!file.exists()) {
                getOneVideoThumb(info,position);
            }
        }
    }
    private void getImageThumb(CamoramaEntity info) {
        File file = new File(info.getCameraThumbFile());
        if (!file.exists()) {
            getOneImageThumb(info);
        }
    }

    private void getOneVideoThumb(CamoramaEntity info,int position) {
        // The position travels with the task so that its result can tell response which shown
        // entry to update.
        addLowTask(new GetCameraVideoThumbTask(this,info,databaseHelper,position));
    }
    private void getOneImageThumb(CamoramaEntity info){
        addLowTask(new GetImageThumbTask(this,info));
    }

    /**
     * Stops thumbnail work, both the queued tasks and any pending MSG_DOWNLOAD_THUMB, before
     * queuing the remove task with progress shown. Its result comes back to response under the
     * name RemoveFileTask.
     */
    public void deleteFileInfo(){
        cleanLowTaskList();
        handler.removeMessages(MSG_DOWNLOAD_THUMB);
        RemoveFileTask task = new RemoveFileTask(this);
        task.setShowProgress();
        addHighTask(task);
    }

    @Override
    public void taskResult(String taskName, int resultCode, Object result) {
        super.taskResult(taskName, resultCode, result);
        if (resultCode == CameraConnection.ERROR) {
            if ("-254".equals((String) result)) {
                sendEmptyMessage(MSG_USB_MODE);
                taskdoing = false;
                return;
            }
        }
        response(taskName, resultCode, result);
        taskdoing = false;
        if (resultCode == CameraConnection.SUCCESS || resultCode == CameraConnection.SUCCESS_THUMB || resultCode == CameraConnection.SUCCESS_VIDEO_TIME) {
            doTaskList();
        }
    }
    @SuppressWarnings("unchecked")
    private void response(String task, int code, Object result) {
        if ("GetCameraVideoThumbTask".equals(task)) {
            if(code == CameraConnection.SUCCESS_VIDEO_TIME || code == CameraConnection.SUCCESS_THUMB){
                int position = Integer.parseInt(result.toString());
                if(position != -1){
                    setVideoDuration(position);
                }
                sendEmptyMessage(MSG_DOWNLOAD_THUMB_FLASH);
            }
        }else if ("GetImageThumbTask".equals(task)) {
             if(code == CameraConnection.SUCCESS_THUMB){
                 sendEmptyMessage(MSG_DOWNLOAD_THUMB_FLASH);
             }
        }else if ("RemoveFileTask".equals(task)) {
            if(code == CameraConnection.SUCCESS){
                deleteList = (List<CamoramaEntity>) result;
                sendEmptyMessage(MSG_DELETE_REFRESH);
                cleanSelect();
            }else {
                sendEmptyMessage(MSG_FINISH);
                cleanSelect();
            }
        }
    }
    /**
     * Resets selection mode: the flag is turned off, the select text is restored, the grid is told
     * through changeSelect(false), and the bottom bar is hidden. It needs title and
     * folderListView, so it can run only after initTitle and getFileList.
     */
    private void cleanSelect(){
        isSelectClick = false;
        title.setSelectText(getString(R.string.title_select));
        changeSelect(isSelectClick);
        mainBottom.setVisibility(View.GONE);
    }
}
