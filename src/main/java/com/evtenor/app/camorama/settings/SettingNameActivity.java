/*
 * Fetches the camera's device name when the screen is created and shows it as the hint of the edit
 * field. The title's submit button validates the typed text in check() and, if it passes, queues a
 * SetDeviceNameTask. Both task replies return through taskResult and response(). Either reply to
 * the set task, or a failed fetch, posts MSG_FINISH and closes the screen. The USB error shows a
 * toast and closes it too.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.GetDeviceNameTask;
import com.evtenor.app.camorama.cameratask.SetDeviceNameTask;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.EditTextEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

public class SettingNameActivity extends BaseActivity {
	private Title mTitle;
	private EditTextEx nameEdit;
	private final int MSG_FINISH = 100;
	private final int MSG_USB_MODE = 202;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_name);
		Utils.setColor(this, R.color.red);
		initTitle();
		initView();
		// The current name is requested once here, not on resume, so it is not refreshed when the
		// screen comes back to the front.
		getDeviceNameTask();
	}

	private void initTitle() {
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setTitleName(getResources().getString(R.string.setting_change_wifi_name));

		mTitle.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mTitle.setSubmitOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});
	}

	private void initView() {
		nameEdit = (EditTextEx) findViewById(R.id.name);

		nameEdit.setFocusable(true);
		nameEdit.setFocusableInTouchMode(true);
		nameEdit.requestFocus();
	}

	private boolean check(String value){
		// Length is counted in bytes of the default charset. An empty field gives 0 and shows the
		// empty-name toast.
		if (value.getBytes().length < 1) {
			Toast.makeText(this, R.string.submit_name_null, Toast.LENGTH_LONG).show();
			return false;
		}
		// Only ASCII letters and digits pass, at least one. For example, "Cam01" is sent, while
		// "cam 1" fails on the space.
		if (!value.matches("[0-9a-zA-Z]+")) {
			Toast.makeText(this, R.string.submit_name_error, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void submit(){
		String name = nameEdit.getText().toString();
		if (!check(name)) {
			return;
		}
		setDeviceNameTask(name);
	}

	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case MSG_FINISH:
			finish();
			break;

		case MSG_USB_MODE:
			Toast.makeText(this, R.string.usb_error, Toast.LENGTH_LONG).show();
			// Unlike the list screens, this screen closes after the USB toast.
			finish();
			break;
		default:
			break;
		}
		return super.OnMsg(msg);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the base back handling, this screen opens SettingsCameraActivity and finishes.
		Intent intent = new Intent().setClass(SettingNameActivity.this, SettingsCameraActivity.class);
		startActivity(intent);
		finish();
	}

	private void getDeviceNameTask() {
		GetDeviceNameTask devicenametask = new GetDeviceNameTask(this);
		devicenametask.setShowProgress();
		addMiddleTask(devicenametask);
	}

	private void setDeviceNameTask(String name) {
		SetDeviceNameTask devicenametask = new SetDeviceNameTask(this, name);
		devicenametask.setShowProgress();
		addMiddleTask(devicenametask);
	}

	@Override
	public void taskResult(String tag, int status, Object message) {
		super.taskResult(tag, status, message);
		// This branch returns before taskdoing is reset; the screen closes when MSG_USB_MODE is
		// handled.
		if (status == CameraConnection.ERROR && "-254".equals((String)message)) {
			sendEmptyMessage(MSG_USB_MODE);
			return;
		}
		response(tag, status, message);
		taskdoing = false;
		if (status == CameraConnection.SUCCESS)
			doTaskList();
	}

	private void response(String tag, int status, Object message) {

		if ("GetDeviceNameTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				String name = (String)message;
				// The fetched name becomes the hint, not the text, so the field stays empty and
				// the user types a whole new name. setSelection moves the cursor to the end of any
				// text already typed.
				nameEdit.setHint(name);
				nameEdit.setSelection(nameEdit.getText().length());
			} else {
				sendEmptyMessage(MSG_FINISH);
			}
			return;
		}
		if ("SetDeviceNameTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				// Success shows the change toast and closes the screen; failure closes it without
				// a message.
				Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show();
				sendEmptyMessage(MSG_FINISH);
			} else {
				sendEmptyMessage(MSG_FINISH);
			}
			return;
		}
	}
}
