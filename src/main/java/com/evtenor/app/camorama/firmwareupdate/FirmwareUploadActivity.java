/*
 * Shows old and new firmware versions and sends the update package to the camera. The update
 * button first checks the camera connection, then posts MSG_GOTO_UPDATE. OnMsg restarts
 * UploadFirmwareThread with the activity's handler and handles the progress, success, error and
 * not-enough-space codes in the same switch. Success opens FirmwareSuccessActivity and finishes
 * with result 10011, which FirmwareResultActivity passes on to its own caller.
 */
package com.evtenor.app.camorama.firmwareupdate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.command.CameraCommand;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

public class FirmwareUploadActivity extends BaseActivity {

	private Title mTitle;
	private TextViewEx txt_old_version, txt_new_version, txt_new_descriptn;
	private String old_version, new_version, new_descript;
	private String mFileZipPath;
	private LinearLayout progress_layout;
	private ProgressBar progressBar;
	private TextView progressTv2;
	private boolean isFinish = false;
	/**
	 * A single upload thread is reused across attempts; it is stopped before each new setInfo, so
	 * a second press replaces the earlier transfer.
	 */
	private UploadFirmwareThread mGetFirmwareThread = new UploadFirmwareThread();
	private final int MSG_CHECK_VERSION_OK = 10;
	private final int MSG_CHECK_VERSION_ERROR = 11;
	private final int MSG_GOTO_UPDATE = 12;
	private final int MSG_UPDATE_VERSION_OK = 13;
	/**
	 * These public codes are handled in OnMsg alongside the private ones, so values must stay
	 * distinct within this class.
	 */
	public static final int MSG_DOWNLOAD_PROCESS = 15;
	public static final int MSG_DOWNLOAD_OK = 16;
	public static final int MSG_DOWNLOAD_ERROR = 17;
	public static final int MSG_NOT_ENOUGH_SPACE = 18;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_upload_activity);
		Utils.setColor(this, R.color.red);
		old_version = getIntent().getStringExtra("old_version");
		new_version = getIntent().getStringExtra("new_version");
		new_descript = getIntent().getStringExtra("new_descript");

		mTitle = (Title) findViewById(R.id.title_layout);
		mTitle.setTitleName(getResources().getString(R.string.firmware_update));
		mTitle.setBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		progress_layout = (LinearLayout) findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressTv2 = (TextView) findViewById(R.id.progressTv2);
		progress_layout.setVisibility(View.GONE);

		txt_old_version = (TextViewEx) findViewById(R.id.txt_old_version);
		txt_old_version.setText(Utils.convertString(old_version));

		txt_new_version = (TextViewEx) findViewById(R.id.txt_new_version);
		txt_new_version.setText(Utils.convertString(new_version));

		txt_new_descriptn = (TextViewEx) findViewById(R.id.txt_new_descriptn);
		txt_new_descriptn.setText(Utils.convertString(new_descript));

		findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result of connect(false) decides the path: when it fails, the user sees a
				// message and is sent to the system Wi-Fi settings instead of starting the upload.
				if (CameraCommand.connect(false)) {
					sendEmptyMessage(MSG_GOTO_UPDATE);
				} else {
					Toast.makeText(getApplicationContext(), R.string.firmware_update_7, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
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
			showProgressDialog(false);
			progress_layout.setVisibility(View.VISIBLE);
			mGetFirmwareThread.stopThread();
			// Passes the handler for progress and result messages, the zip path field, a fixed
			// target file name, and the application context rather than the activity.
			mGetFirmwareThread.setInfo(handler, mFileZipPath, "wipet_upgrade.zip", getApplicationContext());
			mGetFirmwareThread.startThread();
			return true;

		case MSG_DOWNLOAD_PROCESS:
			float progressFloat = msg.getData().getFloat("progressFloat");
			long progressCurrent = msg.getData().getLong("progressCurrent");
			long progressTotal = msg.getData().getLong("progressTotal");
			// Non-positive progress is ignored; for example, 99.9 shows as bar value 99 because
			// the cast truncates.
			if (progressFloat > 0) {
				String progressStr = Utils.formatShow(progressFloat);
				progressTv2.setText(progressStr + "%(" + Utils.FormetFileSize(progressCurrent) + "/" + Utils.FormetFileSize(progressTotal) + ")");
				progressBar.setMax(100);
				progressBar.setProgress((int) progressFloat);
			}
			return true;

		// Resets the progress views, then launches the success screen before finishing with 10011,
		// so the firmware result screen closes too.
		case MSG_DOWNLOAD_OK:
			closeProgressDialog();
			progress_layout.setVisibility(View.GONE);
			progressTv2.setText("0.0%");
			progressBar.setProgress(0);
			progressBar.setMax(100);
			Intent intent = new Intent();
			intent.setClass(this, FirmwareSuccessActivity.class);
			startActivity(intent);
			setResult(10011);
            finish();
			return true;

		case MSG_DOWNLOAD_ERROR:
			closeProgressDialog();
			progress_layout.setVisibility(View.GONE);
			progressTv2.setText("0.0%");
			progressBar.setProgress(0);
			progressBar.setMax(100);
			Toast.makeText(this, R.string.uploading_file_error, Toast.LENGTH_LONG).show();
			return true;
			
		// Handled like an error, resetting the progress views, but with its own message.
		case MSG_NOT_ENOUGH_SPACE:
			closeProgressDialog();
			progress_layout.setVisibility(View.GONE);
			progressTv2.setText("0.0%");
			progressBar.setProgress(0);
			progressBar.setMax(100);
			Toast.makeText(this, R.string.not_enough_space, Toast.LENGTH_LONG).show();
			return true;
			
		default:
			return super.OnMsg(msg);
		}
	}

	@Override
	protected void onDestroy() {
		isFinish = true;
		super.onDestroy();
	}

}
