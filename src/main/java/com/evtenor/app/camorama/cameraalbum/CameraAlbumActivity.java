/*
 * An album screen with three swipeable tabs (camera files, the local album folder, and
 * edited/shared videos), each shown by one ListViewAlbumCamera page and backed by per-tab array
 * slots indexed by the TYPE_* constants. Lists are loaded by tasks queued through addMiddleTask,
 * addLowTask and addHighTask. Their results come back through taskResult or taskResultGetList, are
 * stored into fileLists, and become handler messages that rebuild a page and then queue thumbnail
 * work. Selection mode shows a bottom bar for delete, for download on the camera tab, or for merge
 * on the other tabs. A merge checks that the chosen MP4s share a resolution and fit in free space,
 * runs FFmpegMerge and polls its progress every 300 ms. Most state changes end by posting message
 * 1010, which clears the selection and task queues and reloads only the current tab.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.downloadFile.DownLoadFileActivity;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.GetCameraVideoListTask;
import com.evtenor.app.camorama.cameratask.GetCameraVideoThumbTask;
import com.evtenor.app.camorama.cameratask.GetLocalFileListTask;
import com.evtenor.app.camorama.cameratask.RemoveFileTask;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.encoder.FFmpegMerge;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.entity.Item;
import com.evtenor.app.camorama.entity.TabInfo;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mylog;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.CreateLocalThumbTask;
import com.evtenor.app.camorama.localtask.DeleteLocalFileTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.playback.ImagePlayerActivity;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.playback.OnlinePlayerActivity;
import com.evtenor.app.camorama.playback.RecomendVideoShowActivity;
import com.evtenor.app.camorama.wipetcloud.DeleteFilesPopView;
import com.evtenor.app.camorama.wipetcloud.DownLoadFilePopView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handler messages arrive in OnMsg, and task callbacks arrive in taskResult.
 */
public class CameraAlbumActivity extends BaseActivity {
    public final String TAG = getClass().getSimpleName();
    private ViewPager viewPager;
    private LinearLayout mainBottom;

    private TabPageAdapter tabPageAdapter;
    private PopupWindow popupWindow;
    /**
     * Index of the visible tab, 0 to 2, matching TYPE_CAMERA, TYPE_LOCAL and TYPE_EDIT. It indexes
     * albumViews and fileLists throughout. It starts at 0, so the camera tab is shown first.
     */
    public int curViewID;
    private Title title;

    public static final int TYPE_CAMERA = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_EDIT = 2;

    /**
     * While true, the current page's entries can be checked. cleanSelect is the one place that
     * sets it back to false and clears every check on the current tab.
     */
    public boolean isSelectClick = false;    // 是否处于编辑状态
    /**
     * One slot per tab in each of these arrays. fileLists[0] stays null until
     * GetCameraVideoListTask succeeds, which is why cleanSelect and the delete button test for
     * null.
     */
    private ListViewAlbumCamera[] albumViews = new ListViewAlbumCamera[3];
    public List<CamoramaEntity>[] fileLists = new List[3];
    /**
     * The local tabs start with a descending TreeMap view, so its keys iterate in reverse sorted
     * order. A loaded list result replaces it with whatever map the task built.
     */
    private Map<String, List<CamoramaEntity>>[] fileListMaps = new Map[3];
    private List<Item>[] itemLists = new List[3];

    // 缩略图刷新
    public final int MSG_THUMB_FLASH = 14;
    // 发送缩略图下载消息
    public final int MSG_DOWNLOAD_THUMB = 15;
    // 获取摄像头视频列表
    public final int MSG_GET_CAMERA = 16;
    // 刷新视频列表数据
    public final int MSG_UPDATE_CAMERA = 17;
    // 获取本地视频列表
    public final int MSG_GET_LOCAL = 18;
    // 刷新本地视频列表数据
    public final int MSG_UPDATE_LOCAL = 19;
    // 获取编辑过的视频列表
    public final int MSG_GET_EDIT = 20;
    // 刷新编辑过的视频列表数据
    public final int MSG_UPDATE_EDIT = 21;

    /**
     * Other handler codes live apart from the ones above. The reload code 1010 is used as a bare
     * literal in refresh, OnMsg and releaseFFmpegMerge.
     */
    private final int MSG_USB_MODE = 202;

    private final int MSG_FINISH = 204;

    private DatabaseHelper databaseHelper;

    private Configs configs;
    private RelativeLayout layout_merge;
    private RelativeLayout downloadLayout;
    private RelativeLayout deleteLayout;

    // 合成进度框
    private PopupWindow mergePop;
    /**
     * Non-null only between merge() starting a job and releaseFFmpegMerge stopping it.
     * updateProgress polls only while this and mergePopView are both set.
     */
    private FFmpegMerge merge;
    private DownLoadFilePopView mergePopView;
    private final int MSG_MERGE_PROGRESS = 302;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_album_main);
        // configs is created before init so that later merge and release calls can read and write
        // the merge path.
        configs = new Configs(this);
        Utils.setColor(this, R.color.red);
        // The title is set up before init because cleanSelect and the page listener call into it.
        initTitle();
        init();
    }

    private void initTitle() {
        title = (Title) findViewById(R.id.title);
        title.setTabList(getTabList());
        title.setAlbumShow();
        title.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap on the tab that is already showing does nothing. Otherwise the pager is
                // moved, and its onPageSelected also clears the selection and schedules a reload.
                if (i != curViewID) {
                    curViewID = i;
                    title.onClickTab(curViewID);
                    viewPager.setCurrentItem(curViewID);
                }
            }
        });

        // 选择按钮点击事件
        title.setSelectOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.cleanClickList();
                // The same button toggles. In selection mode it cancels. Otherwise it enters
                // selection mode, shows download only on the camera tab and merge only on the
                // local tabs, and rebuilds the current page from its list.
                if (isSelectClick) {
                    cleanSelect();
                } else {
                    isSelectClick = true;
                    title.setSelectText(getString(R.string.cancel));
                    mainBottom.setVisibility(View.VISIBLE);
                    if (curViewID == 0) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        layout_merge.setVisibility(View.GONE);
                    } else {
                        downloadLayout.setVisibility(View.GONE);
                        layout_merge.setVisibility(View.VISIBLE);
                    }
                    albumViews[curViewID].initList(fileLists[curViewID]);
                }
            }
        });
        title.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void init() {
        // Clears the shared click-save strings for all three tabs before any page is built.
        Constants.CLICK_SAVE_CAMORA = "";
        Constants.CLICK_SAVE_LOCAL = "";
        Constants.CLICK_SAVE_EDIT = "";
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), "CAMORAMA_DATABASE",
                null);
        // Builds one page per tab. Only slots 1 and 2 get empty containers, so the local tabs can
        // be read before loading finishes. Slot 0 waits for the camera list result.
        for (int i = 0; i < albumViews.length; i++) {
            albumViews[i] = new ListViewAlbumCamera(CameraAlbumActivity.this, i);
            if (i > 0) {
                fileLists[i] = new ArrayList<CamoramaEntity>();
                fileListMaps[i] = new TreeMap<String, List<CamoramaEntity>>().descendingMap();
                itemLists[i] = new ArrayList<Item>();
            }
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabPageAdapter = new TabPageAdapter();
        viewPager.setAdapter(tabPageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The selection is cleared while curViewID still points at the old tab, so that
                // tab's checks are the ones reset. The reload is then scheduled for the new tab.
                cleanSelect();
                curViewID = i;
                title.onClickTab(curViewID);
                refresh();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Keeps the pager in step with curViewID, which is 0 here.
        viewPager.setCurrentItem(curViewID);

        // One list load is queued per tab at startup. Each result arrives later, after mainBottom
        // and the buttons below have been bound.
        getCameraVideoListTask();
        getLocalFileListTask(Constants.PATH_ALBUM);
        getLocalFileListTask(Constants.PATH_SHARE_VIDEO);

        // 编辑状态时展示
        mainBottom = (LinearLayout) findViewById(R.id.main_bottom);
        deleteLayout = (RelativeLayout) findViewById(R.id.deleteLayout);// 删除按钮
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts checked entries but stops at the second one, because only "one" versus
                // "several" decides the prompt. For example, with three checked entries the loop
                // breaks when the list reaches 2, isOneFile is false, and the plural text is used.
                // With nothing checked, no popup appears.
                List<CamoramaEntity> files = fileLists[curViewID];
                if (files == null) {
                    return;
                }
                String tip;
                List<CamoramaEntity> list = new ArrayList<>();
                boolean isOneFile = true;
                for (int i = 0; i < files.size(); i++) {
                    if (files.get(i).isCheck()) {
                        list.add(files.get(i));
                        if (list.size() > 1) {
                            isOneFile = false;
                            break;
                        }
                    }
                }
                if (list.size() > 0) {
                    tip = isOneFile ? getResources()
                            .getString(R.string.delete_this_file) : getResources()
                            .getString(R.string.delete_these_files);
                    showDeleteAlbumPopupWindow(tip);
                }
            }
        });
        layout_merge = (RelativeLayout) findViewById(R.id.layout_merge);// 合成视频按钮
        layout_merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mergeOnClick();
            }
        });
        downloadLayout = (RelativeLayout) findViewById(R.id.downloadLayout);// 下载文件按钮
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // downloadFileInfo reads the checks before cleanSelect clears them. Swapping these
                // two calls would always find nothing to download.
                downloadFileInfo();
                cleanSelect();
            }
        });
    }

    /**
     * Collects checked entries whose lowercased name contains ".mp4" after position 0. So
     * "clip.MP4" is kept, but a name that begins with ".mp4" is not. Pending thumbnail downloads
     * are dropped and the selection is cleared only after the list is built. On the camera tab
     * nothing is merged, since only the local tabs pass a folder.
     */
    private void mergeOnClick() {
        List<CamoramaEntity> all = fileLists[curViewID];
        List<CamoramaEntity> list = new ArrayList<>();
        String fileName;
        for (int i = 0; i < all.size(); i++) {
            CamoramaEntity entity = all.get(i);
            if (!entity.isCheck()) {
                continue;
            }
            fileName = entity.getName();
            if (fileName == null) {
                continue;
            }
            fileName = fileName.toLowerCase();
            if (fileName.indexOf(".mp4") > 0) {
                list.add(all.get(i));
            }
        }
        removeMessages(MSG_DOWNLOAD_THUMB);
        cleanSelect();
        if (curViewID == TYPE_LOCAL) {
            merge(list, Constants.PATH_ALBUM);
        } else if (curViewID == TYPE_EDIT) {
            merge(list, Constants.PATH_SHARE_VIDEO);
        }
    }

    /**
     * Leaves selection mode, hides the bottom bar, unchecks every entry on the current tab and
     * redraws the page with setData. The null guard covers the camera tab before its list has
     * loaded.
     */
    private void cleanSelect() {
        isSelectClick = false;
        title.setSelectText(getString(R.string.title_select));
        mainBottom.setVisibility(View.GONE);
        if (fileLists != null && fileLists[curViewID] != null) {
            for (int i = 0; i < fileLists[curViewID].size(); ++i) {
                fileLists[curViewID].get(i).setCheck(false);
            }
            albumViews[curViewID].setData(fileLists[curViewID]);
        }
    }

    /**
     * 获取tab标题赋值
     *
     * @return 标题列表
     */
    private List<TabInfo> getTabList() {
        // Order must match the TYPE_* constants and the page order, because tab index i selects
        // page i. Only the first entry is marked true.
        List<TabInfo> list = new ArrayList<>();
        list.add(new TabInfo(R.string.title_camorama_album, true));
        list.add(new TabInfo(R.string.title_mobile_album, false));
        list.add(new TabInfo(R.string.title_edited, false));
        return list;
    }

    /**
     * 提示是否删除pop弹窗
     */
    public void showDeleteAlbumPopupWindow(String msg) {
        // The delete prompt closes on the back key or on any touch on its content, and either way
        // the selection is cleared too. If showAtLocation throws, the exception is swallowed and
        // no prompt appears.
        View popView = new DeleteFilesPopView(CameraAlbumActivity.this, msg);
        popView.setFocusable(true);
        popView.setFocusableInTouchMode(true);
        popView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissPopUpWindow(true);
                    return true;
                }
                return false;
            }
        });
        popupWindow = new PopupWindow(popView, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        // A background drawable is set together with setOutsideTouchable so that touches outside
        // the window reach it and close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissPopUpWindow(true);
                return true;
            }
        });
        try {
            popupWindow.showAtLocation(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),
                    Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * 隐藏popwindow
     */
    public void dismissPopUpWindow(boolean isCleanSelect) {
        // Does nothing to the popup if it was never created or is already hidden. isCleanSelect
        // decides whether the selection is also reset.
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
        if (isCleanSelect) {
            cleanSelect();
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves selection. Otherwise it opens the live view and
        // finishes this screen.
        if (isSelectClick) {
            cleanSelect();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(CameraAlbumActivity.this, LiveActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Routes by the entity's numeric type. Types 11 and 13 are groups whose children go through
     * the application object instead of the intent. Types 10 and 12 are camera image and video.
     * Types 100 and 101 are local image and video. Type 103 opens the recommended-video screen.
     * Every branch except 103 uses startActivityForResult, so returning to this screen triggers
     * onActivityResult and a reload.
     */
    public void showFileDetail(CamoramaEntity entity) {
        Constants.CLICK_SAVE_CAMORA_FOLDER = "";
        if (11 == entity.getType()) {
            Intent intent = new Intent();
            intent.setClass(CameraAlbumActivity.this, CameraAlbumFolderActivity.class);
            ApplicaionEx appEx = (ApplicaionEx) getApplication();
            appEx.setFileList(entity.getChildList());
            intent.putExtra("file_type", entity.getType());
            startActivityForResult(intent, 10010);
        } else if (13 == entity.getType()) {
            Intent intent = new Intent();
            intent.setClass(CameraAlbumActivity.this, CameraAlbumFolderActivity.class);
            ApplicaionEx appEx = (ApplicaionEx) getApplication();
            appEx.setFileList(entity.getChildList());
            intent.putExtra("file_type", entity.getType());
            startActivityForResult(intent, 10011);
        } else if (10 == entity.getType()) {
            //在线图片文件
            File file = new File(entity.getCamearLocalFile());
            // A camera image that already has a local copy opens directly. Otherwise the single
            // entry is handed to the download screen with the "showPic" extra.
            if (file.exists() && file.isFile()) {
                Intent intent = new Intent();
                intent.setClass(CameraAlbumActivity.this, ImagePlayerActivity.class);
                intent.putExtra("mFilePath", entity.getCamearLocalFile());
                intent.putExtra("mThumbFilePath", entity.getCamearLocalThumbFile());
                startActivityForResult(intent, 10086);
            } else {
                ArrayList<CamoramaEntity> list = new ArrayList<>();
                list.add(entity);
                Intent intent = new Intent();
                intent.setClass(CameraAlbumActivity.this,
                        DownLoadFileActivity.class);
                ApplicaionEx appEx = (ApplicaionEx) getApplication();
                appEx.setFileList(list);
                intent.putExtra("show", "showPic");
                startActivityForResult(intent,
                        10020);
            }
        } else if (12 == entity.getType()) {
            // 在线视频文件
            Intent intent = new Intent();
            intent.setClass(CameraAlbumActivity.this, OnlinePlayerActivity.class);
            intent.putExtra("mFilePath", entity.getDowanloadName());
            intent.putExtra("fileinfo", entity);
            startActivityForResult(intent, 10086);
        } else if (100 == entity.getType()) {
            // 本地图片文件
            Intent intent = new Intent();
            intent.setClass(CameraAlbumActivity.this, ImagePlayerActivity.class);
            intent.putExtra("mFilePath", entity.getFilePath());
            intent.putExtra("mThumbFilePath", entity.getThumbPath());
            startActivityForResult(intent, 10087);
        } else if (101 == entity.getType()) {
            // 本地视频文件
            Intent intent = new Intent();
            intent.setClass(CameraAlbumActivity.this, LocalPlayerActivity.class);
            intent.putExtra("mFilePath", entity.getFilePath());
            intent.putExtra("mThumbFilePath", entity.getThumbPath());
            // The tab index is appended, giving for example "CameraAlbumActivity1" when opened
            // from the local tab.
            intent.putExtra("fromActivity", "CameraAlbumActivity" + curViewID);
            startActivityForResult(intent, 10086);
        } else if (103 == entity.getType()) {
            Intent intent = new Intent();
            intent.setClass(CameraAlbumActivity.this,
                    RecomendVideoShowActivity.class);
            intent.putExtra("mFilePath", entity.getShareVidePath());
            intent.putExtra("mFileName", entity.getName());
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning activity schedules a reload, whatever its request or result code.
        refresh();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refresh() {
        // Debounces reloads: a pending 1010 is removed before a new one is posted 300 ms out. For
        // example, a page change followed within 300 ms by a returning activity produces one
        // reload.
        removeMessages(1010);
        sendEmptyMessageDelayed(1010, 300);
    }

    /**
     * Expects fileLists[index] to be non-null, since it is reached only after a successful camera
     * list result. It fills in each entry's duration, rebuilds the page, and then queues thumbnail
     * fetching.
     */
    public void updateVideoData(int index) {
        for (int i = 0; i < fileLists[index].size(); i++) {
            setVideoListTime(index, i);
        }
        albumViews[index].initList(fileLists[index]);
        sendEmptyMessage(MSG_DOWNLOAD_THUMB);
    }

    private void setVideoListTime(int index, int i) {
        // Duration is looked up through Utils in the "camera_video" table of the database helper.
        fileLists[index].get(i).setVideoDuration(Utils.getVideoDuration(databaseHelper, "camera_video",
                fileLists[index].get(i)));
    }

    @Override
    protected boolean OnMsg(Message msg) {
        switch (msg.what) {
            case MSG_THUMB_FLASH:
                albumViews[curViewID].refreshThumb();
                break;
            case MSG_DOWNLOAD_THUMB:
                getThumb();
                break;
            case MSG_UPDATE_CAMERA:// 刷新摄像头视频列表数据
                updateVideoData(TYPE_CAMERA);
                break;
            case MSG_GET_CAMERA:// 获取摄像头视频列表
                getCameraVideoListTask();
                break;
            case MSG_UPDATE_LOCAL:// 刷新本地列表并获取缩略图
                // getThumb acts on curViewID, not on this tab. If another tab is showing when this
                // list arrives, thumbnails are queued for the visible tab instead.
                albumViews[TYPE_LOCAL].initList(fileLists[TYPE_LOCAL]);
                getThumb();
                break;
            case MSG_GET_LOCAL:// 获取本地视频列表
                getLocalFileListTask(Constants.PATH_ALBUM);
                break;
            case MSG_UPDATE_EDIT:// 刷新编辑过的列表并获取缩略图
                albumViews[TYPE_EDIT].initList(fileLists[TYPE_EDIT]);
                getThumb();
                break;
            case MSG_GET_EDIT:// 获取编辑过的视频列表
                getLocalFileListTask(Constants.PATH_SHARE_VIDEO);
                break;
            case MSG_FINISH:
                finish();
                break;
            // Full reload: clears the selection, drops queued tasks, and queues the list load for
            // the current tab only.
            case 1010:// 刷新数据
                cleanSelect();
                cleanTaskList();
                if (curViewID == TYPE_CAMERA) {
                    getCameraVideoListTask();
                } else if (curViewID == TYPE_LOCAL) {
                    getLocalFileListTask(Constants.PATH_ALBUM);
                } else if (curViewID == TYPE_EDIT) {
                    getLocalFileListTask(Constants.PATH_SHARE_VIDEO);
                }
                break;
            case MSG_MERGE_PROGRESS:// 更新合成进度
                updateProgress();
                break;
            case MSG_USB_MODE:// USB模式提示
                Toast.makeText(CameraAlbumActivity.this, R.string.usb_error,
                        Toast.LENGTH_LONG).show();
                break;
        }
        return super.OnMsg(msg);
    }

    /**
     * 下载文件
     */
    private void downloadFileInfo() {
        // Download only applies on the camera tab.
        if (curViewID == 0) {
            addCheckList(fileLists[curViewID]);
        }
    }

    /**
     * Group entries of type 11 or 13 are expanded into their children; other checked entries are
     * added as they are. With nothing collected, no screen opens. The list reaches
     * DownLoadFileActivity through the application object.
     */
    private void addCheckList(List<CamoramaEntity> filelist) {
        List<CamoramaEntity> list = new ArrayList<>();
        if (filelist != null) {
            for (int i = 0; i < filelist.size(); i++) {
                CamoramaEntity camoramaEntity = filelist.get(i);
                if (camoramaEntity.isCheck()) {
                    if (camoramaEntity.getType() == 11 ||
                            camoramaEntity.getType() == 13) {
                        List<CamoramaEntity> chidflie = camoramaEntity.getChildList();
                        if (chidflie != null) {
                            for (int ii = 0; ii < chidflie.size(); ii++) {
                                list.add(chidflie.get(ii));
                            }
                        }
                    } else {
                        list.add(camoramaEntity);
                    }
                }
            }
        }
        if (list.size() > 0) {
            ApplicaionEx appEx = (ApplicaionEx) getApplication();
            appEx.setFileList(list);
            Intent intent = new Intent();
            intent.setClass(CameraAlbumActivity.this, DownLoadFileActivity.class);

            startActivityForResult(intent, 10020);
        }
    }

    /**
     * 获取缩略图
     */
    private void getThumb() {
        // Pending low-priority tasks are dropped first, so thumbnail fetches queued for an older
        // list do not pile up behind new ones.
        cleanLowTaskList();
        if (curViewID == 0) {
            getVideoThumb(0);
        } else {
            getLocalThumb(curViewID);
        }
    }

    /**
     * 本地视频获取缩略图
     */
    private void getLocalThumb(int index) {
        // Queues a thumbnail creation for each entry whose thumbnail file is missing. The last
        // argument is true only on the edit tab, and index 0 queues nothing here.
        for (int i = 0; i < fileLists[index].size(); i++) {
            CamoramaEntity entity = fileLists[index].get(i);
            String path = Utils.getThumbPath(entity.getName());
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                if (index == TYPE_LOCAL) {
                    addMiddleTask(new CreateLocalThumbTask(CameraAlbumActivity.this, index, entity, false));
                }
                if (index == TYPE_EDIT) {
                    addMiddleTask(new CreateLocalThumbTask(CameraAlbumActivity.this, index, entity, true));
                }
            }
        }
    }

    /**
     * 摄像头视频获取缩略图
     */
    private void getVideoThumb(int index) {
        // For type 13 groups, only the first child's thumbnail is checked and fetched, with row
        // index -1 so that response skips the duration update. Other entries are fetched when
        // their video time is empty or their thumbnail file is missing, passing row i so response
        // can set that row's duration.
        for (int i = 0; i < fileLists[index].size(); i++) {
            CamoramaEntity camoramaEntity = fileLists[index].get(i);
            if (camoramaEntity.getType() == 13) {
                if (camoramaEntity.getChildList() != null && camoramaEntity.getChildList().size() > 0) {
                    File file = new File(camoramaEntity.getChildList().get(0).getCameraThumbFile());
                    if (!file.exists()) {
                        getOneVideoThumb(camoramaEntity.getChildList().get(0), -1);
                    }
                }
            } else {
                if (!Utils.isNotEmpty(camoramaEntity.getVideoTime())) {
                    getOneVideoThumb(camoramaEntity, i);
                } else {
                    File file = new File(camoramaEntity.getCameraThumbFile());
                    if (!file.exists()) {
                        getOneVideoThumb(camoramaEntity, i);
                    }
                }
            }
        }
    }

    /**
     * Used for both folders; the argument selects which tab taskResultGetList fills.
     */
    private void getLocalFileListTask(String share_video) {
        addMiddleTask(new GetLocalFileListTask(CameraAlbumActivity.this, share_video));
    }

    private void getCameraVideoListTask() {
        addMiddleTask(new GetCameraVideoListTask(CameraAlbumActivity.this));
    }

    /**
     * 缩略图获取
     */
    private void getOneVideoThumb(CamoramaEntity entity, int index) {
        // The row index is carried by the task and comes back as its result data in response.
        addLowTask(new GetCameraVideoThumbTask(CameraAlbumActivity.this, entity, databaseHelper, index));
    }

    // 删除选中的文件
    public void deleteFiles() {
        // Pending thumbnail tasks and messages are dropped first so they do not act on files being
        // deleted. The camera tab removes files through a high-priority RemoveFileTask that shows
        // progress. Local tabs run DeleteLocalFileTask directly with the handler, outside the task
        // queues.
        cleanLowTaskList();
        removeMessages(MSG_DOWNLOAD_THUMB);
        if (curViewID == TYPE_CAMERA) {
            RemoveFileTask task = new RemoveFileTask(CameraAlbumActivity.this);
            task.setShowProgress();
            addHighTask(task);
        } else {
            List<CamoramaEntity> files = new ArrayList<>();
            List<CamoramaEntity> items = fileLists[curViewID];
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isCheck()) {
                    files.add(items.get(i));
                }
            }
            new DeleteLocalFileTask(CameraAlbumActivity.this, handler, files).execute();
        }
    }

    @Override
    public void taskResult(String taskName, int resultCode, Object data) {
        super.taskResult(taskName, resultCode, data);
        // A 500 error carrying "-254" only shows the USB-mode toast. It returns before response
        // and doTaskList, so no further queued task is started from this result; taskdoing is
        // cleared, so a later action still runs.
        if (resultCode == CameraConnection.ERROR && "-254".equals((String) data)) {
            sendEmptyMessage(MSG_USB_MODE);
            taskdoing = false;
            return;
        }
        // Every other result is dispatched before taskdoing is cleared. Only the three success
        // codes advance the queue; on any other code, doTaskList is not called from here.
        response(taskName, resultCode, data);
        taskdoing = false;
        if (resultCode == CameraConnection.SUCCESS || resultCode == CameraConnection.SUCCESS_THUMB || resultCode == CameraConnection.SUCCESS_VIDEO_TIME) {
            doTaskList();
        }
    }

    /**
     * Dispatches on the task name string. Names not listed, including the empty name sent by
     * taskResultGetList, fall through with no effect.
     */
    private void response(String taskName, int resultCode, Object data) {
        if (taskName == null) {
            return;
        }
        switch (taskName) {
            case "GetCameraVideoListTask":
                // A failed camera list closes the whole screen rather than showing an empty tab.
                if (resultCode == CameraConnection.SUCCESS) {
                    List<CamoramaEntity> list = (List<CamoramaEntity>) data;
                    fileLists[TYPE_CAMERA] = list;
                    sendEmptyMessage(MSG_UPDATE_CAMERA);
                } else {
                    sendEmptyMessage(MSG_FINISH);
                }
                break;
            case "CreateLocalThumbTask":
                sendEmptyMessage(MSG_THUMB_FLASH);
                break;
            case "GetCameraVideoThumbTask":
                if (resultCode != CameraConnection.SUCCESS_VIDEO_TIME && resultCode != CameraConnection.SUCCESS_THUMB) {
                    return;
                }
                // The data is the row index given to getOneVideoThumb, read back from its string
                // form. -1 marks a group thumbnail with no row to update.
                int index = Integer.parseInt(data.toString());
                if (index != -1) {
                    setVideoListTime(0, index);
                }
                sendEmptyMessage(MSG_THUMB_FLASH);
                break;
            case "RemoveFileTask":
                // On success, the camera list is reloaded only if the camera tab is still showing.
                // A failure closes the screen. The selection is cleared in both cases.
                if (resultCode == CameraConnection.SUCCESS) {
                    if (curViewID == TYPE_CAMERA) {
                        sendEmptyMessage(MSG_GET_CAMERA);
                    }
                } else {
                    sendEmptyMessage(MSG_FINISH);
                }
                cleanSelect();
                break;
        }
    }

    /**
     * 根据tab页表示重置消息队列并加载数据
     *
     * @param type tab页面下标
     */
    public void sendMessageByType(int type) {
        // Drops queued tasks and any pending load messages, so that only one load for the given
        // tab is pending afterwards.
        cleanTaskList();
        removeMessages(MSG_GET_CAMERA);
        removeMessages(MSG_GET_LOCAL);
        removeMessages(MSG_GET_EDIT);
        if (type == TYPE_CAMERA) {
            sendEmptyMessage(MSG_GET_CAMERA);
        } else if (type == TYPE_LOCAL) {
            sendEmptyMessage(MSG_GET_LOCAL);
        } else if (type == TYPE_EDIT) {
            sendEmptyMessage(MSG_GET_EDIT);
        }
    }

    public void taskResultGetList(String showtype, List<CamoramaEntity> list, Map<String, List<CamoramaEntity>> map, List<Item> item) {
        // Reports a success with an empty name first. This clears taskdoing and advances the
        // queue, while response ignores it. Then the result is stored by folder path. An unknown
        // path stores nothing and only queues thumbnails.
        taskResult("", CameraConnection.SUCCESS, null);
        if (showtype.equals(Constants.PATH_ALBUM)) {
            fileLists[TYPE_LOCAL] = list;
            fileListMaps[TYPE_LOCAL] = map;
            itemLists[TYPE_LOCAL] = item;
            sendEmptyMessage(MSG_UPDATE_LOCAL);
        } else if (showtype.equals(Constants.PATH_SHARE_VIDEO)) {
            fileLists[TYPE_EDIT] = list;
            fileListMaps[TYPE_EDIT] = map;
            itemLists[TYPE_EDIT] = item;
            sendEmptyMessage(MSG_UPDATE_EDIT);
        } else {
            getThumb();
        }
    }

    /**
     * 隐藏进度框
     */
    public void dismissMergePopupWindow() {
        // The popup's dismiss listener calls releaseFFmpegMerge, which calls back here. The
        // isShowing check stops the second pass from dismissing again. Clearing mergePopView stops
        // updateProgress from re-posting.
        if (mergePop != null) {
            if (mergePop.isShowing()) {
                mergePop.dismiss();
            }
        }
        if (mergePopView != null) {
            mergePopView = null;
        }
    }

    /**
     * 显示进度框
     *
     * @param title 标题
     */
    public void showMergePopupWindow(int title) {
        // Modal progress box: its touches are consumed and outside touches do not close it. Any
        // dismissal still releases the merge through the dismiss listener.
        mergePopView = new DownLoadFilePopView(CameraAlbumActivity.this, title);
        mergePopView.setFocusable(true);
        mergePopView.setFocusableInTouchMode(true);
        mergePopView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        mergePop = new PopupWindow(mergePopView,
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT, true);
        mergePop.setFocusable(true);
        mergePop.setBackgroundDrawable(new BitmapDrawable());
        mergePop.setOutsideTouchable(false);
        mergePop.getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                return true;
            }
        });
        mergePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                releaseFFmpegMerge(true);
            }
        });
        try {
            mergePop.showAtLocation(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 合成
     *
     * @param fileAll  file list
     * @param folderSp 文件夹
     */
    public void merge(List<CamoramaEntity> fileAll, String folderSp) {
        // A reload is scheduled before validation, so the tab refreshes whether or not the merge
        // goes ahead. The list is sorted and filtered to MP4s by Utils, and fewer than two files
        // is rejected.
        refresh();
        List<CamoramaEntity> files = Utils.filterMP4(Utils.sortByClick(fileAll));
        if (files.size() < 2) {
            Toast.makeText(CameraAlbumActivity.this, R.string.merge_error3, Toast.LENGTH_LONG).show();
            return;
        }
        String[] source = new String[files.size()];
        //检查文件总大小
        long fileLength = 0;
        String width = null, height = null;
        for (int i = 0; i < files.size(); i++) {
            // The path is built from the folder and the entry name. A missing file adds 0 to
            // fileLength.
            String path = folderSp + "/" + files.get(i).getName();
            File file = new File(path);
            fileLength += file.length();
            source[i] = path;
            //检查视频分辨率是否一致
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            String videoWidth, videoHeight;
            try {
                mmr.setDataSource(path);
                videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            } catch (RuntimeException e) {
                Toast.makeText(CameraAlbumActivity.this, R.string.merge_error0, Toast.LENGTH_LONG).show();
                releaseFFmpegMerge(false);
                return;
            } finally {
                try {
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (i == 0) {
                width = videoWidth;
                height = videoHeight;
                if (width == null || height == null) {
                    Toast.makeText(CameraAlbumActivity.this, R.string.merge_error0, Toast.LENGTH_LONG).show();
                    releaseFFmpegMerge(false);
                    return;
                }
                continue;
            }
            if (!width.equals(videoWidth) ||
                    !height.equals(videoHeight)) {
                Toast.makeText(CameraAlbumActivity.this, R.string.merge_error1, Toast.LENGTH_LONG).show();
                Mylog.e(getString(R.string.merge_error1));
                releaseFFmpegMerge(false);
                return;
            }
        }
        // The selected files plus a 100 MB margin (104,857,600 bytes) must not exceed
        // Utils.getPhoneSDcard(). For example, two 524,288,000-byte files need 1,153,433,600.
        if (fileLength + (1024 * 1024 * 100) > Utils.getPhoneSDcard()) {
            Toast.makeText(CameraAlbumActivity.this, R.string.merge_error2, Toast.LENGTH_LONG).show();
            releaseFFmpegMerge(false);
            return;
        }
        // The output path is stored in configs before init, and releaseFFmpegMerge later passes
        // configs to Utils.checkMergeFile. startMerge runs before runMerge so the popup and
        // progress polling are already up. Both the error callback and a thrown error release with
        // the delayed reload.
        merge = new FFmpegMerge();
        configs.setMergePath(folderSp + "/" + Utils.getSaveName());
        merge.init(configs.getMergePath(), source);
        startMerge();
        try {
            merge.runMerge(new FFmpegMerge.OnErrorListener() {
                @Override
                public void onError(int i) {
                    releaseFFmpegMerge(true);
                }
            });
        } catch (Throwable t) {
            releaseFFmpegMerge(true);
            t.printStackTrace();
        }
    }

    // 释放资源
    private void releaseFFmpegMerge(boolean isDelay) {
        unregisterWakeLock();
        dismissMergePopupWindow();
        Utils.checkMergeFile(configs, this);
        if (merge != null) {
            merge.stop();
            merge = null;
        }
        if (isDelay) {
            removeMessages(1010);
            sendEmptyMessageDelayed(1010, 1000);
        } else {
            refresh();
        }
    }

    /**
     * Progress polling starts 300 ms after the popup is shown and the wake lock is held.
     */
    public void startMerge() {
        showMergePopupWindow(R.string.merge_tile);
        registerWakeLock();
        sendEmptyMessageDelayed(MSG_MERGE_PROGRESS, 300);
    }

    // 根据合成进度更新进度框
    private void updateProgress() {
        // The fraction from getProgress is scaled to percent, so 0.42 shows 42. Polling re-posts
        // every 300 ms until it reaches 100, then releases. It stops silently once the popup view
        // or the merger is gone.
        if (mergePopView != null && merge != null) {
            float pg = merge.getProgress() * 100;
            mergePopView.updateProgress((int) pg);
            if (pg < 100) {
                sendEmptyMessageDelayed(MSG_MERGE_PROGRESS, 300);
            } else {
                removeMessages(MSG_MERGE_PROGRESS);
                releaseFFmpegMerge(true);
            }
        }
    }

    /**
     * Pages are the prebuilt albumViews, reused rather than created. instantiateItem returns the
     * view itself as the key, so isViewFromObject compares by identity.
     */
    class TabPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return albumViews.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(albumViews[position]);
            return albumViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(albumViews[position]);
        }
    }
}
