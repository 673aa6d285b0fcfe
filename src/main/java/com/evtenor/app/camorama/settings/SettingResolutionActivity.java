/*
 * Shows the resolutions the camera's menu offers for its current mode and applies the one the user
 * taps. Each resume clears the task queue and queues a GetShortConnectTask. A good reply queues a
 * GetMenuTask, and that menu's resolution list for menu.getMode() feeds a SettingsAdapter. A tap
 * sends a SetModeTask with the item's id and parent id, and success reloads the menu so the list
 * is rebuilt. Replies pass through taskResult and response() into Handler messages for OnMsg(). A
 * failure at any step closes the screen, and the USB error only shows a toast.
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

public class SettingResolutionActivity extends BaseActivity {
	private Title mTitle;
	private ListView listview;
	private final int MSG_FINISH = 100;
	private final int MSG_GET_MENU = 101;
	private final int MSG_UPDATE_RESOLUTION = 102;
	private final int MSG_USB_MODE = 202;
	private final int MSG_SETTING_SUCCESS = 203;
	/**
	 * Resolution entries for the mode of the last fetched menu. The field is null until the first
	 * GetMenuTask succeeds.
	 */
	private List<MenuItem> list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_resolution);
		Utils.setColor(this, R.color.red);
		initTitle();
		initView();
	}

	private void initTitle() {
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setTitleName(getResources().getString(
				R.string.setting_resolution));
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
		// Each resume restarts the connection check and, through it, the menu reload.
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
			// The screen stays open after the USB toast, unlike the name and password screens.
			break;

		case MSG_SETTING_SUCCESS:
			Toast.makeText(this, R.string.setting_success, Toast.LENGTH_LONG).show();
			onBack();
			break;
		default:
			break;
		}
		// The base class sees every message after this switch.
		return super.OnMsg(msg);
	}

	private void updateResolution(){
		if (list != null) {
            // This list uses adapter type 2; the mode and interval screens use 1 and 3.
            SettingsAdapter settingsAdapter = new SettingsAdapter(this, 2);
            settingsAdapter.setData(list);
            listview.setAdapter(settingsAdapter);
        }
	}

    private void itemClick(int postion) {
        // Taps beyond the loaded entries are dropped, for example position 3 with 3 entries
        // loaded.
        if (list != null && list.size() > postion) {
            MenuItem item = list.get(postion);
            // Entries whose getValid() returns 1 never reach the camera.
            if (item.getValid() == 1) return;
            setModeTask(item.getId(), item.getParentId());
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Both back paths end in onBack(), which opens SettingsCameraActivity and finishes this
		// screen.
		onBack();
	}

	private void onBack(){
		Intent intent = new Intent().setClass(SettingResolutionActivity.this, SettingsCameraActivity.class);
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
		// The connection check goes in through addHighTask(), while the menu and set requests use
		// addMiddleTask().
		addHighTask(shortconnectTask);
	}

	@Override
	public void taskResult(String tag, int status, Object message) {
		super.taskResult(tag, status, message);
		// Status 500 with "-254" shows the USB toast and keeps the screen. response() is skipped
		// and taskdoing is cleared, so a later pick still runs.
		if (status == CameraConnection.ERROR && "-254".equals((String)message)) {
        	sendEmptyMessage(MSG_USB_MODE);
			taskdoing = false;
			return;
		}
		response(tag, status, message);
		// The flag is reset after response() may have queued the next request, and doTaskList() is
		// called only for SUCCESS.
		taskdoing = false;
		if (status == CameraConnection.SUCCESS)
			doTaskList();
	}

	private void response(String tag, int status, Object message) {

		if ("GetShortConnectTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				// A successful check queues the menu request right away.
				getMenu();
				return;
			}else {
				sendEmptyMessage(MSG_FINISH);
				return;
			}
		}
		if ("SetModeTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				// After a resolution is set, the menu is requested again through the Handler to
				// rebuild the list.
				sendEmptyMessage(MSG_GET_MENU);
				return;
			}else {
				sendEmptyMessage(MSG_FINISH);
				return;
			}
		}
		if ("GetMenuTask".equals(tag)) {
			if (status == CameraConnection.SUCCESS) {
				Menu menu = (Menu) message;
				// The list depends on the mode reported in the same Menu. A mode change on the
				// camera therefore changes the choices here after the next reload.
				list = menu.getResolutionList(menu.getMode());
				sendEmptyMessage(MSG_UPDATE_RESOLUTION);
				return;
			} else {
				sendEmptyMessage(MSG_FINISH);
				return;
			}
		}
	}
}
