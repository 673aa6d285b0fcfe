/*
 * Lists the mode entries from the camera's menu and switches to the one the user taps. Each resume
 * clears the task queue and queues a GetShortConnectTask. When that succeeds, a GetMenuTask is
 * queued and the Menu's mode list is shown through a SettingsAdapter. Tapping an item sends a
 * SetModeTask with that item's id and parent id, and a good reply fetches the menu again. Replies
 * come back through taskResult and response(), which post Handler messages to OnMsg(). A failed
 * connection check, set or menu fetch closes the screen, while the USB error only shows a toast.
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

public class SettingModeActivity extends BaseActivity {
	private Title mTitle;
	private ListView listview;
	private final int MSG_FINISH = 100;
	private final int MSG_GET_MENU = 101;
	private final int MSG_UPDATE_MENU = 102;
	private final int MSG_USB_MODE = 202;
	private final int MSG_SETTING_SUCCESS = 203;
	/**
	 * Mode entries from the last good menu fetch. Until one arrives, taps and updateMenu() do
	 * nothing.
	 */
	private List<MenuItem> list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_mode);
		Utils.setColor(this, R.color.red);
		initTitle();
		initView();
	}

	private void initTitle() {
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setTitleName(getResources().getString(R.string.setting_current_mode));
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
		// Called on every resume, so coming back to this screen checks the connection again and
		// reloads the menu.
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
		case MSG_UPDATE_MENU:
			updateMenu();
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
		// OnMsg() always hands the message on to the base class after its own handling.
		return super.OnMsg(msg);
	}

	private void updateMenu(){
		if (list != null) {
            // This screen passes adapter type 1; the interval and resolution screens pass 3 and 2.
            SettingsAdapter settingsAdapter = new SettingsAdapter(this, 1);
            settingsAdapter.setData(list);
            listview.setAdapter(settingsAdapter);
        }
	}

    private void itemClick(int postion) {
        // Guards against a stale position. With 2 items loaded, position 2 fails size() > position
        // and nothing is sent.
        if (list != null && list.size() > postion) {
            MenuItem item = list.get(postion);
            // An item whose getValid() is 1 is skipped, and no SetModeTask is queued.
            if (item.getValid() == 1) return;
            setModeTask(item.getId(), item.getParentId());
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// onBack() then starts SettingsCameraActivity and finishes. Leaving by the title back
		// button or by the system back key therefore lands on the same screen.
		onBack();
	}
	
	private void onBack(){
		Intent intent = new Intent().setClass(SettingModeActivity.this, SettingsCameraActivity.class);
		startActivity(intent);
		finish();
	}

	public void setModeTask(int id, int pid) {
		SetModeTask setmodetask = new SetModeTask(this, id, pid);
		setmodetask.setShowProgress();
		// Queued at middle priority with a progress indicator, like the menu request.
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
		// The USB-mode reply shows a toast and keeps this screen open. It skips response() and
		// clears taskdoing, so a later pick still runs.
		if (status == CameraConnection.ERROR && "-254".equals((String)message)) {
        	sendEmptyMessage(MSG_USB_MODE);
			taskdoing = false;
			return;
		}
		response(tag, status, message);
		// taskdoing is cleared only after response() has had the chance to queue a follow-up, and
		// doTaskList() runs only on SUCCESS.
		taskdoing = false;
		if (status == CameraConnection.SUCCESS)
			doTaskList();
	}

	private void response(String tag, int status, Object message) {

		if ("GetShortConnectTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				// The menu request is queued here directly, not through MSG_GET_MENU.
				getMenu();
			}else {
				sendEmptyMessage(MSG_FINISH);
			}
			return;
		}
		if ("SetModeTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				// A good set reloads the menu through the Handler, so the list is rebuilt from the
				// camera's answer.
				sendEmptyMessage(MSG_GET_MENU);
				return;
			}else {
				sendEmptyMessage(MSG_FINISH);
			}
			return;
		}
		if ("GetMenuTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				Menu menu = (Menu)message;
				// Only the mode entries are kept from the Menu; MSG_UPDATE_MENU rebuilds the list
				// on the UI thread.
				list = menu.getModeList();
				sendEmptyMessage(MSG_UPDATE_MENU);
				return;
			} else {
				sendEmptyMessage(MSG_FINISH);
				return;
			}
		}
	}
}
