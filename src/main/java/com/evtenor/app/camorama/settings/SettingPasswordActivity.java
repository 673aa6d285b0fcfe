/*
 * Collects a new device password through a hidden edit field and mirrors each typed character into
 * one of eight display boxes. On submit, check() requires exactly 8 bytes that Utils.isNumeric
 * accepts, other than 00000000. If the value passes, a SetDevicePasswdTask is queued. Its reply
 * comes back through taskResult and response(), which close the screen, with a toast on success
 * and without one on failure. The USB error shows a toast and closes the screen as well.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.SetDevicePasswdTask;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.EditTextEx;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingPasswordActivity extends BaseActivity {
	private Title mTitle;
	private TextViewEx p1, p2, p3, p4, p5, p6, p7, p8;
	private EditTextEx hiddenEdit;
	/**
	 * Display boxes in the order of editId, so index i shows the i-th typed character.
	 */
	private List<TextViewEx> list;
	/**
	 * Eight box ids, matching the 8-byte length that check() requires.
	 */
	private final int[] editId = { R.id.p0, R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5, R.id.p6, R.id.p7 };
	private final int MSG_FINISH = 100;
	private final int MSG_USB_MODE = 202;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_password);
		Utils.setColor(this, R.color.red);
		initTitle();
		initView();
	}

	private void initTitle() {
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setTitleName(getResources().getString(R.string.setting_change_wifi_password));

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
		list = new ArrayList<TextViewEx>();
		for (int i = 0; i < editId.length; i++) {
			list.add((TextViewEx) findViewById(editId[i]));
		}
		hiddenEdit = (EditTextEx) findViewById(R.id.hiddenEdit);
		hiddenEdit.setFocusable(true);
		hiddenEdit.setFocusableInTouchMode(true);
		// The hidden field takes focus so typed input lands there and is then copied into the
		// boxes.
		hiddenEdit.requestFocus();

		hiddenEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, so deleting a character also redraws the boxes.
				changeEdit(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void changeEdit(CharSequence s) {
		for (int i = 0; i < list.size(); i++) {
			// All boxes are cleared first so that characters removed since the last change
			// disappear. For example, "123" then fills boxes 0 to 2 and leaves boxes 3 to 7 blank.
			list.get(i).setText("");
		}
		for (int i = 0; i < s.length(); i++) {
			String k = s.charAt(i) + "";
			list.get(i).setText(k);
		}
	}

	private boolean check(String value){
		// Counted in bytes, so "1234567" (7) and "123456789" (9) both give the length error.
		if (value.getBytes().length != 8) {
			Toast.makeText(this, R.string.submit_password_error, Toast.LENGTH_LONG).show();
			return false;
		}
		if (!Utils.isNumeric(value)) {
			Toast.makeText(this, R.string.submit_password_error, Toast.LENGTH_LONG).show();
			return false;
		}
		// An all-zero value passes the earlier checks, so it is rejected here with its own
		// message.
		if (value.equals("00000000")) {
			Toast.makeText(this, R.string.submit_password_error2, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void submit(){
		// The value is read from the hidden field, not from the display boxes.
		String password = hiddenEdit.getText().toString();
		if (!check(password)) {
			return;
		}
		setDevicePasswdTask(password);
	}

	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case MSG_FINISH:
			finish();
			break;
		case MSG_USB_MODE:
			Toast.makeText(this, R.string.usb_error, Toast.LENGTH_LONG).show();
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
		Intent intent = new Intent().setClass(SettingPasswordActivity.this, SettingsCameraActivity.class);
		startActivity(intent);
		finish();
	}

	private void setDevicePasswdTask(String password) {
		SetDevicePasswdTask devicepasswdtask = new SetDevicePasswdTask(this, password, false);
		devicepasswdtask.setShowProgress();
		addMiddleTask(devicepasswdtask);
	}

	@Override
	public void taskResult(String tag, int status, Object message) {
		super.taskResult(tag, status, message);
		// Returns before taskdoing is reset; the MSG_USB_MODE handler closes the screen.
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

		if ("SetDevicePasswdTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				// Both outcomes close the screen; only success shows the change toast.
				Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show();
				sendEmptyMessage(MSG_FINISH);
			} else {
				sendEmptyMessage(MSG_FINISH);
			}
			return;
		}
	}
}
