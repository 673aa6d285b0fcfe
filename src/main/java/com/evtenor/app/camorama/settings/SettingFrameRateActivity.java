/*
 * Lets the user pick a frame-rate option from the camera menu. Every onResume queues a connection
 * check; success fetches the menu, whose frame-rate list is stored and shown through a new
 * SettingsAdapter, and tapping an option sends a mode change followed by a fresh menu fetch. Any
 * failed check, fetch or mode change closes the screen, while an error carrying "-254" only shows
 * a USB message.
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

/**
 * 设置拍摄频率相关界面
 */
public class SettingFrameRateActivity extends BaseActivity {

    private Title mTitle;
    private ListView listview;
    /**
     * Frame-rate items from the latest menu; null until the first fetch, and clicks and redraws
     * are skipped while it is.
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
        mTitle = findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.setting_rate));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initView() {

        listview = findViewById(R.id.listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemClick(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen always re-checks the connection and
        // reloads the menu.
        checkShortConnect();
    }

    @Override
    protected boolean OnMsg(Message msg) {
        switch (msg.what) {
            case MSG_FINISH:
                // A plain finish, unlike the back path, which also opens SettingsCameraActivity.
                finish();
                break;
            case MSG_GET_MENU:
                getMenu();
                break;
            case MSG_UPDATE_FRAME_RATE:
                updateFrameRate();
                break;
            case MSG_USB_MODE:
                Toast.makeText(SettingFrameRateActivity.this, R.string.usb_error, Toast.LENGTH_LONG).show();
                break;
            case MSG_SETTING_SUCCESS:
                Toast.makeText(SettingFrameRateActivity.this, R.string.setting_success, Toast.LENGTH_LONG).show();
                onBack();
                break;
        }
        return super.OnMsg(msg);
    }

    private void updateFrameRate() {
        if (list != null) {
            // A new adapter is built for each menu result rather than updating the old one.
            SettingsAdapter adapter = new SettingsAdapter(this, 4);
            adapter.setData(list);
            listview.setAdapter(adapter);
        }
    }

    private void itemClick(int position) {
        if (list != null && list.size() > position) {
            MenuItem item = list.get(position);
            // Items whose valid flag is 1 send nothing; any other value sends a mode change with
            // the item's id and parent id.
            if (item.getValid() == 1) {
                return;
            }
            setModeTask(item.getId(), item.getParentId());
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leads to SettingsCameraActivity.
        super.onBackPressed();
        onBack();
    }

    private void onBack() {
        startActivity(new Intent().setClass(this, SettingsCameraActivity.class));
        finish();
    }

    public void setModeTask(int id, int menu_id) {
        SetModeTask task = new SetModeTask(this, id, menu_id);
        task.setShowProgress();
        addMiddleTask(task);
    }

    private void getMenu() {
        GetMenuTask task = new GetMenuTask(this);
        task.setShowProgress();
        addMiddleTask(task);
    }

    /**
     * 读取连接状态
     */
    public void checkShortConnect() {
        // cleanTaskList runs before the check is queued as a high task, while the menu and mode
        // calls go in as middle tasks.
        cleanTaskList();
        GetShortConnectTask task = new GetShortConnectTask(this);
        addHighTask(task);
    }

    private final int MSG_FINISH = 100;
    private final int MSG_GET_MENU = 101;
    private final int MSG_UPDATE_FRAME_RATE = 102;

    private final int MSG_USB_MODE = 202;
    private final int MSG_SETTING_SUCCESS = 203;

    @Override
    public void taskResult(String method, int code, Object obj)//任务执行结果
    {
        super.taskResult(method, code, obj);

        // Unlike other errors, USB mode only shows a toast and keeps the screen open; taskdoing is
        // reset in both branches.
        if (code == CameraConnection.ERROR && "-254".equals((String) obj)) {
            sendEmptyMessage(MSG_USB_MODE);
            taskdoing = false;
        } else {
            response(method, code, obj);
            taskdoing = false;

            // Queued tasks continue only after a success; a USB-mode result skips this.
            if (code == CameraConnection.SUCCESS) {
                doTaskList();
            }
        }
    }

    private void response(String method, int code, Object obj) {

        if ("GetShortConnectTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                // Queued directly rather than through MSG_GET_MENU, before taskResult reaches its
                // doTaskList call.
                getMenu();
            } else {
                sendEmptyMessage(MSG_FINISH);
            }
        } else if ("SetModeTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                // A successful mode change re-reads the menu so the list reflects the new choice.
                sendEmptyMessage(MSG_GET_MENU);
            } else {
                sendEmptyMessage(MSG_FINISH);
            }
        } else if ("GetMenuTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                Menu menu = (Menu) obj;
                // Each menu result replaces the stored list before the redraw message is posted.
                list = menu.getFrameRateList();
                sendEmptyMessage(MSG_UPDATE_FRAME_RATE);
            } else {
                sendEmptyMessage(MSG_FINISH);

            }
        }
    }
}
