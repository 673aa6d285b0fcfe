/*
 * Lists the interval-continuous entries from the camera's menu and applies the one the user taps.
 * On each resume checkShortConnect clears the task queue and queues a GetShortConnectTask. A good
 * reply queues a GetMenuTask, and its Menu supplies the list shown through a SettingsAdapter. A
 * tap queues a SetModeTask with the item's id and parent id, and a good reply fetches the menu
 * again so the list is rebuilt. Every reply reaches taskResult and then response(), and any
 * failure posts MSG_FINISH, which closes the screen.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.adapter.SettingsAdapter;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.GetMenuTask;
import com.evtenor.app.camorama.cameratask.GetShortConnectTask;
import com.evtenor.app.camorama.cameratask.SetModeTask;
import com.evtenor.app.camorama.entity.Menu;
import com.evtenor.app.camorama.entity.MenuItem;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

import java.util.List;

public class SettingIntervalActivity extends BaseActivity {
	private Title mTitle;
	private ListView listview;
	/**
	 * Codes for the Handler messages that response() posts and OnMsg() handles; here
	 * MSG_UPDATE_RESOLUTION rebuilds the interval list.
	 */
	private final int MSG_FINISH = 100;
	private final int MSG_GET_MENU = 101;
	private final int MSG_UPDATE_RESOLUTION = 102;
	private final int MSG_USB_MODE = 202;
	private final int MSG_SETTING_SUCCESS = 203;
	/**
	 * Entries from the last successful GetMenuTask. It is null until then, so taps and list
	 * rebuilds do nothing.
	 */
	private List<MenuItem> list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_interval);
		Utils.setColor(this, R.color.red);
		initTitle();
		initView();
	}

	private void initTitle() {
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setTitleName(getResources().getString(
				R.string.setting_interval));
		mTitle.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	private void initView() {
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				itemClick(position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the connection and the list are checked again after the user
		// returns from another screen.
		checkShortConnect();
	}

	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case MSG_FINISH:
			finish();
			break;
		case MSG_GET_MENU:
			getMenu();
			break;

		case MSG_UPDATE_RESOLUTION:
			updateResolution();
			break;

		case MSG_USB_MODE:
			Toast.makeText(this, R.string.usb_error, Toast.LENGTH_LONG).show();
			break;

		case MSG_SETTING_SUCCESS:
			Toast.makeText(this, R.string.setting_success, Toast.LENGTH_LONG).show();
			onBack();
			break;
		default:
			break;
		}
		// Every message, handled here or not, is also passed to the base class.
		return super.OnMsg(msg);
	}

	private void updateResolution(){
		if (list != null) {
            // The second argument is 3 here; the mode and resolution screens pass 1 and 2 to the
            // same adapter.
            SettingsAdapter settingsAdapter = new SettingsAdapter(this, 3);
            settingsAdapter.setData(list);
            listview.setAdapter(settingsAdapter);
        }
	}

    private void itemClick(int postion) {
        // Positions outside the loaded list are ignored. For example, a tap at position 4 with 3
        // items loaded sends nothing.
        if (list != null && list.size() > postion) {
            MenuItem item = list.get(postion);
            // Items whose getValid() returns 1 are not sent to the camera.
            if (item.getValid() == 1) return;
            setModeTask(item.getId(), item.getParentId());
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the base handling, onBack() opens SettingsCameraActivity and finishes this screen,
		// so back always leads to the camera settings list.
		onBack();
	}
	
	private void onBack(){
		Intent intent = new Intent().setClass(SettingIntervalActivity.this, SettingsCameraActivity.class);
		startActivity(intent);
		finish();
	}

	public void setModeTask(int id, int pid) {
		SetModeTask setmodetask = new SetModeTask(this, id, pid);
		setmodetask.setShowProgress();
		addMiddleTask(setmodetask);
	}
	
	private void getMenu(){
		GetMenuTask getmenutask = new GetMenuTask(this);
		getmenutask.setShowProgress();
		addMiddleTask(getmenutask);
	}

	public void checkShortConnect() {
		cleanTaskList();
		GetShortConnectTask shortconnectTask = new GetShortConnectTask(this);
		addHighTask(shortconnectTask);
	}

	@Override
	public void taskResult(String tag, int status, Object message) {
		super.taskResult(tag, status, message);
		// Status 500 with message "-254" only shows the USB toast. It returns before response(),
		// so no queued task is started; taskdoing is cleared, so a later pick still runs.
		if (status == CameraConnection.ERROR && "-254".equals((String)message)) {
        	sendEmptyMessage(MSG_USB_MODE);
			taskdoing = false;
			return;
		}
		// taskdoing is cleared only after response() has queued any follow-up task, and
		// doTaskList() is called only when the status is SUCCESS.
		response(tag, status, message);
		taskdoing = false;
		if (status == CameraConnection.SUCCESS)
			doTaskList();
	}

	private void response(String tag, int status, Object message) {

		// On the connection check, success queues the menu request directly and failure closes the
		// screen.
		if ("GetShortConnectTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				getMenu();
				return;
			}else {
				sendEmptyMessage(MSG_FINISH);
				return;
			}
		}
		// After a setting is applied, the menu is fetched again through the Handler, so the list
		// is rebuilt from the camera's current menu. A failed set closes the screen.
		if ("SetModeTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				sendEmptyMessage(MSG_GET_MENU);
				return;
			}else {
				sendEmptyMessage(MSG_FINISH);
				return;
			}
		}
		if ("GetMenuTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				Menu menu  = (Menu) message;
				// Only the interval-continuous part of the Menu is kept. The adapter is built on
				// the UI thread when MSG_UPDATE_RESOLUTION is handled.
				list = menu.getIntervalContinuesList();
				sendEmptyMessage(MSG_UPDATE_RESOLUTION);
				return;
			} else {
				sendEmptyMessage(MSG_FINISH);
				return;
			}
		}
	}
}
