/*
 * Downloads the camera files the application queued, one at a time, and lists at most ten of them.
 * onCreate keeps only entries with no local file and posts MSG_START_DOWNLOAD. That handler starts
 * the first non-failed entry as an XW download task, moves it to the front and posts
 * MSG_CHECK_DOWNLOAD. The check polls each second for progress and speed; when the task ends it
 * renames the temp file and starts the next. currentTask holds the native handle, and 0 means
 * none. When the queue empties, the activity may open a player for a chosen file, then finishes.
 */
package com.evtenor.app.camorama.cameraalbum.downloadFile;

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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.CreateOneThumbTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.playback.ImagePlayerActivity;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.wipet.jni.XW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownLoadFileActivity extends BaseActivity {
    private List<DownloadInfo> mDownloadList = new ArrayList<>();
    private DownLoadFileAdapter mAdapter;
    private ListView mListView;
    /**
     * Native handle from InitDownload; each path that ends a task calls UnInitDownload and resets
     * this to 0.
     */
    private long currentTask = 0L;
    private PopupWindow popupWindow;
    private DownloadInfo currentInfo;
    private Title mTitle;
    /**
     * Entries opened in a player once the queue is empty; if both are set, finishDownload opens
     * the video one.
     */
    private DownloadInfo showDownloadInfo = null;
    private DownloadInfo showDownloadPicInfo = null;
    private XW libCamo = XW.getInst();
    /**
     * Caps the number of queue entries the adapter shows; see addData.
     */
    private static final int MAX_SHOW_DOWNLOAD_NUM = 10;
    private final int MSG_START_DOWNLOAD = 10;
    private final int MSG_STOP_DOWNLOAD = 11;
    private final int MSG_CHECK_DOWNLOAD = 12;
    private final int MSG_DELETE_ALL = 13;
    /**
     * Byte counts from the last poll, public because the adapter reads them for row 0.
     */
    public long currentSize = 0;
    public long totalSize = 0;
    /**
     * Time in milliseconds of the last poll, the baseline for the speed calculation.
     */
    private long currentTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_device_activity);
        Utils.setColor(this, R.color.red);
        // Result 9002 is set at the start so the caller gets it on whichever path the activity
        // finishes.
        setResult(9002);
        mTitle = (Title) findViewById(R.id.title_layout);
        mTitle.setTitleName(getString(R.string.download_file));
        mTitle.setSelectVisibility(View.VISIBLE);
        mTitle.setSelectText(getString(R.string.delete));
        mTitle.setSelectOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDeletePopupWindow();
            }
        });
        List<DownloadInfo> downloadInfoList = new ArrayList<>();
        List<CamoramaEntity> fileList = ((ApplicaionEx) getApplication()).getFileList();
        for (int i = 0; i < fileList.size(); i++) {
            downloadInfoList.add(new DownloadInfo(fileList.get(i), null));
        }
        String show = getIntent().getStringExtra("show");
        if (downloadInfoList.size() > 0) {
            // A lone entry of type 12, which DownloadInfo fetches from video/, is opened after
            // download even without the show extra.
            if (downloadInfoList.size() == 1 && downloadInfoList.get(0).type == 12) {
                showDownloadInfo = downloadInfoList.get(0);
            }
            // The show extra picks the first entry for the video player ("show") or the image
            // player ("showPic").
            if ("show".equals(show)) {
                showDownloadInfo = downloadInfoList.get(0);
            } else if ("showPic".equals(show)) {
                showDownloadPicInfo = downloadInfoList.get(0);
            }
            // Entries whose local file already exists are skipped, so only missing files enter
            // mDownloadList.
            for (int i = 0; i < downloadInfoList.size(); i++) {
                DownloadInfo info = downloadInfoList.get(i);
                File file = new File(info.getLocalFilePath());
                if (file.exists() && file.isFile()) {
                    continue;
                }
                mDownloadList.add(info);
            }
        }

        // With nothing to fetch, the activity finishes before the list view or adapter are
        // created.
        if (mDownloadList.size() == 0) {
            finish();
            return;
        }

        mListView = (ListView) findViewById(R.id.list_content);
        mAdapter = new DownLoadFileAdapter(this);
        addData(mDownloadList);
        mListView.setAdapter(mAdapter);

        // Downloads start only if the camera connection succeeds; otherwise the activity closes.
        if (CameraConnection.connectShort()) {
            sendEmptyMessage(MSG_START_DOWNLOAD);
        } else {
            finish();
        }
    }

    /**
     * Resumes from a previous attempt: if the temp file exists, its length is the start offset, so
     * a 3,000,000-byte temp file resumes at byte 3,000,000; otherwise the download starts at 0. A
     * failed start sets fail, so later start passes skip the entry.
     */
    private boolean startDownload(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        boolean bResult = false;
        File fileTmp = new File(info.getDownloadTmpPath());
        if (fileTmp.exists() && fileTmp.isFile()) {
            bResult = download(info.getLocalFilePath(), info.getDowanloadName(), info.getDownloadTmpPath(),
                    fileTmp.length());
        } else {
            bResult = download(info.getLocalFilePath(), info.getDowanloadName(), info.getDownloadTmpPath(), 0);
        }
        if (!bResult) {
            info.fail = true;
            return false;
        }
        return true;
    }

    private boolean download(String localPath, String wifiPath, String downloadTmpPath, long offset) {
        // The handle is stored before StartDownload so stopDownload can release it; if the start
        // fails, it is released and cleared here.
        long lTask = libCamo.InitDownload(Constants.IP);
        currentTask = lTask;
        boolean bStarted = libCamo.StartDownload(lTask, wifiPath, offset, downloadTmpPath);
        if (!bStarted) {
            libCamo.UnInitDownload(currentTask);
            currentTask = 0L;
            return false;
        }
        return true;
    }

    @Override
    protected boolean OnMsg(Message message) {
        int msg = message.what;
        // Dropping queued copies of the same message keeps at most one start or poll pending.
        removeMessages(msg);
        switch (msg) {
            case MSG_START_DOWNLOAD:
                if (mDownloadList.size() > 0) {
                    // Tries entries in queue order, skipping failed ones, and the first that
                    // starts ends the scan; if every remaining entry has failed, the scan ends
                    // with no task running and the activity stays open.
                    for (int i = 0; i < mDownloadList.size(); i++) {
                        if (mDownloadList.get(i).fail) {
                            continue;
                        }
                        currentInfo = mDownloadList.get(i);
                        // Free space must be at least the file size plus 104857600 bytes; a 50 MB
                        // file needs 150 MB free, otherwise a toast is shown and the activity
                        // finishes.
                        long fileLength = currentInfo.size;
                        /**
                         * 100MB
                         */
                        if (Utils.getPhoneSDcard() < fileLength + 104857600) {
                            //剩余空间不足文件大小加100M的时候 我们抛出提示
                            Toast.makeText(getApplicationContext(), R.string.sdcard_less, Toast.LENGTH_LONG).show();
                            finishDownloadNospace();
                            return true;
                        }
                        if (startDownload(currentInfo)) {
                            // The started entry moves to index 0 because the adapter draws
                            // progress only for row 0.
                            mDownloadList.remove(i);
                            mDownloadList.add(0, currentInfo);
                            // These readings give the first poll its baseline for speed.
                            currentSize = libCamo.GetDownloadSize(currentTask);
                            totalSize = libCamo.GetTotalSizeDownload(currentTask);
                            currentTime = System.currentTimeMillis();
                            sendEmptyMessage(MSG_CHECK_DOWNLOAD);
                            return true;
                        } else {
                            currentInfo = null;
                        }
                    }
                } else {
                    finishDownload();
                }
                return true;
            case MSG_CHECK_DOWNLOAD:
                // These locals shadow the fields of the same names; until they are updated below,
                // the fields still hold the previous poll's values.
                long currentTask = this.currentTask;
                if (currentTask == 0) {
                    return true;
                }
                long currentSize = libCamo.GetDownloadSize(currentTask);
                long totalSize = libCamo.GetTotalSizeDownload(this.currentTask);
                long currentTime = System.currentTimeMillis();
                // A poll in the same millisecond would divide by zero in the speed formula, so the
                // check is retried a second later.
                if (currentTime == this.currentTime) {
                    sendEmptyMessageDelayed(MSG_CHECK_DOWNLOAD, 1000);
                    return true;
                }
                // Bytes per second from the growth since the last poll, e.g. 500,000 bytes in 250
                // ms gives 2,000,000.
                long speed = (currentSize - this.currentSize) * 1000 / (currentTime - this.currentTime);
                this.currentSize = currentSize;
                this.totalSize = totalSize;
                this.currentTime = currentTime;
                // Percentage in float arithmetic, e.g. 30 of 120 bytes gives 25.0; a total of 0
                // yields NaN or infinity instead of an exception.
                float progress = (float) currentSize * 100 / totalSize;
                currentInfo.progressFloat = progress;
                currentInfo.speed = speed;
                if (!libCamo.IsDownloading(this.currentTask)) {
                    // Completion requires the latest byte count, just stored in this.currentSize,
                    // to equal the total. The temp file is then renamed to the final path, passed
                    // to Utils.updateSDCard, removed from the queue and given a thumbnail.
                    if (totalSize == this.currentSize) {
                        File tmpFile = new File(currentInfo.getDownloadTmpPath());
                        String newPath = currentInfo.getLocalFilePath();
                        tmpFile.renameTo(new File(newPath));
                        Utils.updateSDCard(this, newPath);
                        mDownloadList.remove(currentInfo);
                        new CreateOneThumbTask().execute(this, currentInfo);
                    } else {
                        // A task that stopped short is marked failed, so later start passes skip
                        // it.
                        currentInfo.fail = true;
                    }
                    libCamo.UnInitDownload(this.currentTask);
                    this.currentTask = 0L;
                    currentInfo = null;
                    addData(mDownloadList);
                    mAdapter.notifyDataSetChanged();
                    sendEmptyMessage(MSG_START_DOWNLOAD);
                    // Unlike the returns in the other cases, this break also passes the message on
                    // to super.OnMsg.
                    break;
                }
                addData(mDownloadList);
                mAdapter.notifyDataSetChanged();
                sendEmptyMessageDelayed(MSG_CHECK_DOWNLOAD, 1000);
                return true;
            case MSG_STOP_DOWNLOAD:
                stopDownload();
                return true;
            case MSG_DELETE_ALL:
                stopDownload();
                finish();
                return true;
            default:
                break;
        }
        return super.OnMsg(message);
    }

    /**
     * Set while paused, so finishDownload does not launch a player from the background.
     */
    private boolean bOnPause = false;

    /**
     * Opens the video player, or else the image player, for the chosen entry with request code
     * 10086, and finishes in every case; onActivityResult finishes as well.
     */
    private void finishDownload() {
        if (!bOnPause) {
            if (showDownloadInfo != null) {
                Intent intent = new Intent();
                intent.setClass(this, LocalPlayerActivity.class);
                intent.putExtra("mFilePath", showDownloadInfo.getLocalFilePath());
                intent.putExtra("mThumbFilePath", showDownloadInfo.getLocalFileThumbPath());
                intent.putExtra("fromActivity", "DownLoadFileActivity");
                startActivityForResult(intent, 10086);
                setResult(9002);
            } else if (showDownloadPicInfo != null) {
                Intent intent = new Intent();
                intent.setClass(this, ImagePlayerActivity.class);
                intent.putExtra("mFilePath", showDownloadPicInfo.getLocalFilePath());
                intent.putExtra("mThumbFilePath", showDownloadPicInfo.getLocalFileThumbPath());
                startActivityForResult(intent, 10086);
            }
        }
        finish();
    }

    private void finishDownloadNospace() {
        finish();
    }


    /**
     * Shows DeleteAllPopView full screen; the back key and touches reaching the content view
     * dismiss it, and an exception while showing it is ignored.
     */
    public void showDeletePopupWindow() {
        DeleteAllPopView view = new DeleteAllPopView(this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismissPopUpWindow();
                        return true;
                }
                return false;
            }
        });

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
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
            popupWindow.showAtLocation(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
    }

    public void dismissPopUpWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Every exit passes through here, so the native task is released and the application's shared
     * file list is cleared.
     */
    @Override
    public void finish() {
        stopDownload();
        super.finish();
        ((ApplicaionEx) getApplication()).setFileList(null);
    }

    @Override
    protected void onResume() {
        registerWakeLock();
        bOnPause = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterWakeLock();
        bOnPause = true;
        super.onPause();
    }

    /**
     * Shows the first MAX_SHOW_DOWNLOAD_NUM entries in queue order, e.g. 25 pending gives 10 rows;
     * because row i is mDownloadList index i, adapter positions can index the queue directly.
     */
    private void addData(List<DownloadInfo> listData) {
        List<DownloadInfo> downloadList = new ArrayList<>();
        int downloadSize = listData.size() <= MAX_SHOW_DOWNLOAD_NUM ? listData.size() : MAX_SHOW_DOWNLOAD_NUM;
        for (int i = 0; i < downloadSize; i++) {
            downloadList.add(listData.get(i));
        }
        mAdapter.setData(downloadList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

    /**
     * Clears queued start, stop and poll messages, but not MSG_DELETE_ALL.
     */
    private void cleanHandler() {
        removeMessages(MSG_START_DOWNLOAD);
        removeMessages(MSG_STOP_DOWNLOAD);
        removeMessages(MSG_CHECK_DOWNLOAD);
    }

    /**
     * Called from the confirm button; the stop and finish run later, when MSG_DELETE_ALL is
     * handled.
     */
    public void deleteAllListFile() {
        cleanHandler();
        sendEmptyMessage(MSG_DELETE_ALL);
    }

    /**
     * Stops the current task, then removes the entry at the tapped row. If entries remain, a new
     * start pass runs. If the queue is empty, or the position is out of range, the show targets
     * are cleared so finishDownload only finishes.
     */
    public void deleteOneListFile(int position) {
        stopDownload();
        if (mDownloadList.size() > position) {
            mDownloadList.remove(position);
            if (mDownloadList.size() > 0) {
                addData(mDownloadList);
                mAdapter.notifyDataSetChanged();
                sendEmptyMessage(MSG_START_DOWNLOAD);
                return;
            }
        }
        mDownloadList = new ArrayList<DownloadInfo>();
        showDownloadInfo = null;
        showDownloadPicInfo = null;
        finishDownload();
    }

    /**
     * With no task running, this only clears the queued messages.
     */
    private void stopDownload() {
        cleanHandler();
        if (currentTask == 0L) {
            return;
        }
        libCamo.UnInitDownload(currentTask);
        currentTask = 0L;
    }
}
