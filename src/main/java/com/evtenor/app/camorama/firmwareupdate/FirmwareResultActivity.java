/*
 * Shows the camera's current firmware beside a newer version passed in by intent, and drives
 * fetching and handing off the update package. Pressing update posts MSG_GOTO_UPDATE to the
 * activity's handler. OnMsg then either reuses a saved file whose MD5 matches the expected hash or
 * starts GetFirmwareThread, which is given that handler; progress, success and error codes are
 * handled in the same switch. A good package moves on to FirmwareUploadActivity with request code
 * 11111, and when that returns 10011 this activity also finishes with 10011. A failed-package
 * popup can restart the same MSG_GOTO_UPDATE path.
 */
package com.evtenor.app.camorama.firmwareupdate;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.command.CameraCommand;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

import java.io.File;
import java.io.IOException;

public class FirmwareResultActivity extends BaseActivity {

	private Title mTitle;
	private TextView versiontext;
	private Button update_btn;
	private LinearLayout progress_layout;
	private ProgressBar progressBar;
	private TextView progressTv2;
	private boolean isFinish = false;
	/**
	 * Both version records are filled from intent extras in onCreate; mNetworkVersion also
	 * supplies the hash and save path that the update step reads.
	 */
	private CameraVersionInfo mCameraVersion = new CameraVersionInfo();
	private CameraVersionInfo mNetworkVersion = new CameraVersionInfo();
	private boolean isNeedUpdate = false;
	/**
	 * One thread object is reused for every attempt and is also stopped in onDestroy.
	 */
	private GetFirmwareThread mGetFirmwareThread = new GetFirmwareThread();
	
	private final int MSG_CHECK_VERSION_OK = 10;
	private final int MSG_CHECK_VERSION_ERROR = 11;
	private final int MSG_GOTO_UPDATE = 12;
	private final int MSG_UPDATE_VERSION_OK = 13;
	
	/**
	 * These codes are public while the others are private, but all go through the one OnMsg
	 * switch, so every value must stay distinct; 18 is already taken by MSG_UNZIP_FILE.
	 */
	public static final int MSG_DOWNLOAD_PROCESS = 15;
	public static final int MSG_DOWNLOAD_OK = 16;
	public static final int MSG_DOWNLOAD_ERROR = 17;
	private final int MSG_UNZIP_FILE = 18;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_result_activity);
        Utils.setColor(this, R.color.red);        
        CameraCommand.release();
        
        mCameraVersion.setMainVersion(getIntent().getStringExtra("cameraMain"));
        mCameraVersion.setSubVersion(getIntent().getStringExtra("cameraSub"));
        
        mNetworkVersion.setMainVersion(getIntent().getStringExtra("networkMain"));
        mNetworkVersion.setSubVersion(getIntent().getStringExtra("networkSub"));
        mNetworkVersion.setUrl(getIntent().getStringExtra("networkUrl"));
        mNetworkVersion.setHash(getIntent().getStringExtra("networkHash"));
        mNetworkVersion.setSize(getIntent().getStringExtra("networkSize"));
        mNetworkVersion.setInfo(getIntent().getStringExtra("networkInfo"));
        mNetworkVersion.setDes(getIntent().getStringExtra("networkDes"));
        // Without the needupdate extra the screen takes the no-update branch: it shows a fixed
        // message, and the button closes the activity with result 10011.
        isNeedUpdate = getIntent().getBooleanExtra("needupdate", false);
        
        progress_layout = (LinearLayout) findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressTv2 = (TextView) findViewById(R.id.progressTv2);
        progress_layout.setVisibility(View.GONE);
        
        mTitle = (Title) findViewById(R.id.title_layout);
        mTitle.setTitleName(getResources().getString(R.string.setting_firmware_update));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();                
            }
        });
        
        versiontext = (TextView)findViewById(R.id.text_info);
        update_btn = (Button)findViewById(R.id.update_btn);
        String currentVersion = getResources().getString(R.string.firmware_current_version);
        String newVersion = getResources().getString(R.string.firmware_new_version);
        String newsize = getResources().getString(R.string.firmware_new_version_size);
        String newcontent = getResources().getString(R.string.firmware_new_version_content);
        if(isNeedUpdate){
            // The text is built from label strings and version fields: current label plus camera
            // version, new label plus network version, size label plus the info field, then the
            // description after a blank line.
            versiontext.setText(currentVersion + mCameraVersion.getVersionString() + "\n"
                               +newVersion + mNetworkVersion.getVersionString() + "\n"
                               +newsize + mNetworkVersion.getInfo() + "\n\n"
                               +newcontent + "\n" + mNetworkVersion.getDes() + "\n\n");
            update_btn.setText(R.string.firmware_update_6);
        }else{
            versiontext.setText(R.string.firmware_update_4);
            update_btn.setText(R.string.firmware_update_5);
        }
        
        update_btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(isNeedUpdate){
                    sendEmptyMessage(MSG_GOTO_UPDATE);
                }else{
                    // 10011 is the same result code the upload chain returns, so the caller
                    // receives one code both when no update was needed and when one finished.
                    setResult(10011);
                    finish(); 
                }
                
            }
        });
    }
    
    @Override
    protected boolean OnMsg(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_VERSION_ERROR:
                Toast.makeText(this, R.string.check_version_error, Toast.LENGTH_LONG).show();
                return true;
                
            case MSG_GOTO_UPDATE:
                // The dialog stays up through the local file check; MSG_DOWNLOAD_ERROR or
                // unzipFileResult closes it later.
                showProgressDialog(false);
                if(mNetworkVersion == null){
                	sendEmptyMessage(MSG_DOWNLOAD_ERROR);
                	return true;
                }
                File f = new File(mNetworkVersion.getSavePath());
                // If a file already sits at the save path and its MD5 matches the expected hash,
                // the download is skipped and the unzip step runs at once. A file that fails the
                // check falls through and is downloaded again.
                if (f.exists() && f.isFile()) {
                	if (Utils.checkMD5(mNetworkVersion.getHash(), f)) {
                		sendEmptyMessage(MSG_UNZIP_FILE);
                        return true;
                	}
				} else {
					// A missing file is created empty before the thread starts; an IOException
					// here is only printed, and the download still proceeds.
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
                
                progress_layout.setVisibility(View.VISIBLE);
                // Stopping before setInfo lets a repeated request, such as a retry from the popup,
                // replace the earlier attempt.
                mGetFirmwareThread.stopThread();
                mGetFirmwareThread.setInfo(handler, mNetworkVersion);
                mGetFirmwareThread.startThread();
                return true;
                
            case MSG_DOWNLOAD_PROCESS:
                float progressFloat = msg.getData().getFloat("progressFloat");
                long progressCurrent = msg.getData().getLong("progressCurrent");
                long progressTotal = msg.getData().getLong("progressTotal");
                // Updates with progressFloat of zero or less are ignored. For 42.7 the bar shows
                // 42, because the cast truncates, and the text shows the formatted percent
                // followed by current and total sizes in brackets.
                if (progressFloat > 0) {
                    String progressStr = Utils.formatShow(progressFloat);
                    progressTv2.setText(progressStr+"%("+Utils.FormetFileSize(progressCurrent)+"/"+Utils.FormetFileSize(progressTotal)+")");
                    progressBar.setMax(100);
                    progressBar.setProgress((int) progressFloat);
                }
                return true;
                
            // The progress dialog is left showing here; unzipFileResult closes it after this reset
            // of the progress views.
            case MSG_DOWNLOAD_OK:
                progress_layout.setVisibility(View.GONE);                    
                progressTv2.setText("0.0%");                   
                progressBar.setProgress(0);
                progressBar.setMax(100);
                sendEmptyMessage(MSG_UNZIP_FILE);
                return true;
                
            case MSG_DOWNLOAD_ERROR:
                closeProgressDialog();
                progress_layout.setVisibility(View.GONE);                    
                progressTv2.setText("0.0%");                   
                progressBar.setProgress(0);
                progressBar.setMax(100);
                Toast.makeText(this, R.string.downloading_apk_error, Toast.LENGTH_LONG).show();
                return true;
                
            case MSG_UNZIP_FILE:
                unzipFileResult();
                return true;
                
            default:
                return super.OnMsg(msg);
        }
    }
    
    @Override
    protected void onDestroy() {
        isFinish = true;
        mGetFirmwareThread.stopThread();
        super.onDestroy();
    }
    
    /**
     * On success, launches the upload screen with both the extract folder under external storage
     * and the package path. On failure, deletes the saved package and offers the retry popup.
     */
    public void unzipFileResult(boolean success){
    	closeProgressDialog();
    	if (success) {
			Intent intent = new Intent();
			intent.setClass(this, FirmwareUploadActivity.class);
			intent.putExtra("fileFolderName",
					Environment.getExternalStorageDirectory()
							+ Constants.PATH_TMP + "/update");
			intent.putExtra("fileZipName", mNetworkVersion.getSavePath());
			startActivityForResult(intent, 11111);
		} 
		else {
			Utils.deleteFile(mNetworkVersion.getSavePath());
			showNewVersionPopUpWindow();
		}
    }
    
    /**
     * Despite its name, this only closes the dialog and launches FirmwareUploadActivity with the
     * package path under fileZipName. Request code 11111 is what onActivityResult matches.
     */
    public void unzipFileResult(){
    	closeProgressDialog();
		Intent intent = new Intent();
		intent.setClass(this, FirmwareUploadActivity.class);
		intent.putExtra("fileZipName", mNetworkVersion.getSavePath());
		startActivityForResult(intent, 11111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only an upload that ended with 10011 closes this screen, passing 10011 on; any other
    	// result leaves the user here to try again.
    	if(requestCode==11111 && resultCode==10011){
    		setResult(10011);
            finish();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    private PopupWindow popupWindow;
    public void showNewVersionPopUpWindow() {

		View popView = new DownloadFirmwareFailedPopView(this);

		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new View.OnKeyListener() {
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

		// The popup is full-screen and focusable so it takes key events, and the key listener maps
		// Back to dismissal.
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Any touch reaching the content view itself closes the popup; its buttons handle their
		// own clicks.
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissPopUpWindow();
				return true;
			}
		});

		// The anchor is the first child of the content frame; if it cannot be found or shown, the
		// exception is dropped and no popup appears.
		try {
			View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}

	public void dismissPopUpWindow() {

		// Does nothing when no popup was created or it is already closed.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
    
	/**
	 * Retry entry point for the popup's confirm button; it reruns the whole MSG_GOTO_UPDATE check
	 * and download.
	 */
	public void entry(){
		sendEmptyMessage(MSG_GOTO_UPDATE);
	}
	
}
