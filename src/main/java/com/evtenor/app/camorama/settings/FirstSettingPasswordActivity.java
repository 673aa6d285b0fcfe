/*
 * First step of setting an eight-digit password. Input typed into a hidden edit field is mirrored
 * into eight display boxes. A valid entry is forwarded as the password extra to
 * FirstConfirmPasswordActivity, and this screen finishes. On creation the screen also queues a
 * SetPatchTask carrying the patch version read from Configs. On every resume it finishes if
 * CameraCommand.connect(false) returns false.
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
import com.evtenor.app.camorama.cameratask.SetPatchTask;
import com.evtenor.app.camorama.command.CameraCommand;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.EditTextEx;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

public class FirstSettingPasswordActivity extends BaseActivity{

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
	private final int MSG_FINISH = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_settings_password);
		Utils.setColor(this, R.color.red);
		initTitle();
		initView();
		
		// Queued after the views are set up, so the patch task is sent once for each creation of
		// this screen.
		setPatch();
	}
	
	private void initTitle()
	{
	    mTitle = (Title)findViewById(R.id.title);
	    mTitle.setTitleName(getResources().getString(R.string.first_wifi_password_title));
	    mTitle.setBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void initView()
	{
		list = new ArrayList<TextViewEx>();
		for (int i = 0; i < editId.length; i++) {
			list.add((TextViewEx) this.findViewById(editId[i]));
		}
		// The hidden field takes focus and receives all typing; the boxes only display its text.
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
				FirstSettingPasswordActivity.this.submit();
			}
		});
	}
	
	/**
	 * Blanks all eight boxes and then refills them from s by index. For example, "4567" fills
	 * boxes 0 to 3, so a deleted digit disappears from its box.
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
	 * Uses the same length and digit rules as the confirm screen, but has no match rule because
	 * there is nothing to compare against yet. For example, "1234567a" passes the length rule and
	 * fails the numeric one.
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
		return true;
	}

	private void submit() {
		String password = hiddenEdit.getText().toString();
		// Starting the confirm screen and finishing this one leaves a single step on the stack;
		// the confirm screen's back action recreates this one.
		if (check(password)) {
			Intent i = new Intent();
	        i.setClass(this, FirstConfirmPasswordActivity.class);
	        i.putExtra("password", password);
	        startActivity(i);
	        this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, including the first one after onCreate, so the screen closes
		// whenever the connection check fails.
		if (!CameraCommand.connect(false)) {
			this.finish();

		}
	}
	
	@Override
	protected boolean OnMsg(Message msg) {

		switch (msg.what) {
		case MSG_FINISH:
			this.finish();
			break;
		default:
			break;
		}
		
		return super.OnMsg(msg);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	
	private void setPatch()
	{
		// The patch version comes from Configs, and addHighTask queues the task through the base
		// activity.
		Configs configs = new Configs(this);
		String patch = configs.getPatchVer();
		SetPatchTask task = new SetPatchTask(this, patch);
		addHighTask(task);
	}
	
}
