/*
 * Second step of setting an eight-digit password. The user retypes the code into a hidden edit
 * field, and its text is mirrored character by character into eight display boxes. On submit, the
 * entry must be eight bytes long, numeric and equal to the password extra handed over by
 * FirstSettingPasswordActivity; only then is a SetDevicePasswdTask queued with a progress display.
 * The result comes back through taskResult, which posts messages that OnMsg handles by finishing
 * the screen. Back returns to the first step.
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

public class FirstConfirmPasswordActivity extends BaseActivity{

	private Title mTitle;
	/**
	 * Display boxes in left-to-right order: character i of the hidden field is shown in the box
	 * with id editId[i].
	 */
	private final int[] editId = {R.id.p0,R.id.p1,R.id.p2,R.id.p3,R.id.p4,R.id.p5,R.id.p6,R.id.p7};
	private EditTextEx hiddenEdit;
	private TextViewEx p1;
	private TextViewEx p2;
	private TextViewEx p3;
	private TextViewEx p4;
	private TextViewEx p5;
	private TextViewEx p6;
	private TextViewEx p7;
	private TextViewEx p8;
	private List<TextViewEx> list = null;
	/**
	 * Password from the first step, used by check. If the extra is absent it is null, and the
	 * equality test then always fails.
	 */
	private String password;
	
	/**
	 * Message codes posted with sendEmptyMessage and handled in OnMsg.
	 */
	private final int MSG_FINISH = 100;
	private final int MSG_USB_MODE = 202;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_confirm_password);
		Utils.setColor(this, R.color.red);
		Intent i = this.getIntent();
		password = i.getStringExtra("password");
		initTitle();
		initView();
	}
	
	private void initTitle()
	{
	    mTitle = (Title)findViewById(R.id.title);
	    mTitle.setTitleName(getResources().getString(R.string.first_wifi_confirm_title));
	    mTitle.setBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FirstConfirmPasswordActivity.this.onBackPressed();
			}
		});
	}
	
	private void initView()
	{
		list = new ArrayList<TextViewEx>();
		for (int i = 0; i < editId.length; i++) {
			list.add((TextViewEx) this.findViewById(editId[i]));
		}
		// The hidden field takes focus so that typing goes into it; the boxes only display what it
		// holds.
		hiddenEdit = (EditTextEx) findViewById(R.id.hiddenEdit);
		hiddenEdit.setFocusable(true);
		hiddenEdit.setFocusableInTouchMode(true);
		hiddenEdit.requestFocus();
		hiddenEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				changeEdit(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FirstConfirmPasswordActivity.this.submit();
			}
		});
	}
	
	/**
	 * Clears all eight boxes, then writes each character of s into the box at the same index. For
	 * example, the text "123" fills boxes 0 to 2 and leaves boxes 3 to 7 blank, so deleting a
	 * digit also clears its box.
	 */
	private void changeEdit(CharSequence s) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setText("");
		}
		for (int i = 0; i < s.length(); i++) {
			String c = s.charAt(i) + "";
			list.get(i).setText(c);

		}
	}
	
	/**
	 * Stops at the first failing rule and shows a toast. The rules are checked in order: 8 bytes
	 * in the default charset, numeric only, then equal to the first entry. For example, "1234567"
	 * fails the length rule, while "12345679" against "12345678" fails only the match rule.
	 */
	private boolean check(String password) {

		// 检查密码长度
		if (password.getBytes().length != 8) {
			Toast.makeText(this, R.string.submit_password_error, Toast.LENGTH_LONG)
					.show();
			return false;
		}
		// 检查不能有非数字
		if (!Utils.isNumeric(password)) {
			Toast.makeText(this, R.string.submit_password_error, Toast.LENGTH_LONG)
					.show();			
			return false;
		}	
		// 密码不匹配
		if (!password.equals(this.password)) {
			Toast.makeText(this, R.string.first_wifi_confirm_error, Toast.LENGTH_LONG)
					.show();
			return false;
		}
		return true;
	}

	private void submit() {
		// The hidden field, not the display boxes, is the source of the submitted password.
		String password = hiddenEdit.getText().toString();
		if (check(password))
		{
			setDevicePasswdTask(password);
		}
	}
	
	@Override
	protected boolean OnMsg(Message msg) {

		switch (msg.what) {
		case MSG_FINISH:
			this.finish();
			break;
		case MSG_USB_MODE://无法连接摄像机
			Toast.makeText(this, R.string.usb_error, Toast.LENGTH_LONG).show();
			this.finish();
			break;
		default:
			break;
		}
		
		// Every message is still passed to the base handler after it is handled here.
		return super.OnMsg(msg);
	}
	
	@Override
    public void onBackPressed() {
        // Reopens the first entry screen so that the user starts over, instead of only leaving
        // this one.
        super.onBackPressed();
    	Intent i = new Intent();
        i.setClass(this, FirstSettingPasswordActivity.class);
        startActivity(i);
        this.finish();
    }
	
	/**
	 * 设置摄像机密码，任务在后台执行并显示进度
	 */
	private void setDevicePasswdTask(String mPassword) {

		// addMiddleTask queues the task through the base activity. Its result arrives in
		// taskResult with the type "SetDevicePasswdTask".
		SetDevicePasswdTask task = new SetDevicePasswdTask(this, mPassword, true);

		task.setShowProgress();
		addMiddleTask(task);
	}
	
	@Override
	public void taskResult(String type, int result, Object obj) {
		super.taskResult(type, result, obj);
		// An ERROR whose payload is the string "-254" is sent to MSG_USB_MODE and returns early.
		// This skips response, the taskdoing reset and the start of the next queued task.
		if (result == CameraConnection.ERROR && "-254".equals((String)obj)) {// USB连接无效
            sendEmptyMessage(MSG_USB_MODE);
            return;
        }
		response(type, result, obj);
		// For any other result taskdoing is cleared, but the queue goes on only after a SUCCESS.
		taskdoing = false;
		if (result == CameraConnection.SUCCESS) {
			doTaskList();
		}
	}
	
	private void response(String type, int result, Object obj)
	{
		// Success and failure both finish the screen; only success shows the change_ok toast.
		if ("SetDevicePasswdTask".equals(type)){
			if(result == CameraConnection.SUCCESS){
				Toast.makeText(this, R.string.change_ok, Toast.LENGTH_LONG).show();
                sendEmptyMessage(MSG_FINISH);
			}else {
                sendEmptyMessage(MSG_FINISH);
			}
		}
	}
}
