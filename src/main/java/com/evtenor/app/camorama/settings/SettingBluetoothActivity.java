/*
 * Lets the user switch the camera's Bluetooth on or off, list nearby devices, and connect to or
 * disconnect from one, with every camera call queued as a high task. Each task's result reaches
 * taskResult, response turns it into state (bth_on, mList) and posts a message code, and OnMsg
 * then updates the switch, buttons and list. A status query starts the cycle on create and after
 * each enable, and when Bluetooth is on its result starts a search. An error result carrying
 * "-254" shows a USB error and closes the screen instead.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.adapter.BluetoothAdapter;
import com.evtenor.app.camorama.cameratask.BLECloseConnectionTask;
import com.evtenor.app.camorama.cameratask.BLEConnectTask;
import com.evtenor.app.camorama.cameratask.BLESearchTask;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.EnableBTHTask;
import com.evtenor.app.camorama.cameratask.QueryBTHTask;
import com.evtenor.app.camorama.entity.BluetoothItem;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.CompoundButtonEx;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙界面
 */
public class SettingBluetoothActivity extends BaseActivity {

    private Title mTitle;
    private CompoundButtonEx switch_bluetooth;
    private TextViewEx txtview;
    private ListView listview;
    private BluetoothAdapter mAdapter;
    /**
     * Devices from the latest search; an item's selected flag marks the connected device, and its
     * address is what a connect request sends.
     */
    private List<BluetoothItem> mList = new ArrayList<>();
    /**
     * Set only from the status query's text and read when MSG_QueryBTH_UPDATE is handled.
     */
    private boolean bth_on;
    /**
     * Both buttons start disabled in initView and are enabled later from status and search
     * results.
     */
    private RelativeLayout btn_disconnect, btn_refound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_activity);
        Utils.setColor(this, R.color.red);
        initTitle();
        initView();
        // The hint text follows the switch's starting state until the status query returns and
        // sets the switch.
        resetTxtView();
        queryBTH();
    }

    private void initTitle() {
        mTitle = findViewById(R.id.title_layout);
        mTitle.setTitleName(getResources().getString(R.string.setting_bluetooth));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initView() {

        switch_bluetooth = findViewById(R.id.switch_bluetooth);
        switch_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSwitch();
            }
        });

        txtview = findViewById(R.id.txtview);
        listview = findViewById(R.id.listview);
        mAdapter = new BluetoothAdapter(this);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemClick(i);
            }
        });
        btn_refound = findViewById(R.id.btn_refound);
        // Refresh stays disabled until a status query reports Bluetooth on.
        setRefoundClickListener(false);
        btn_disconnect = findViewById(R.id.btn_disconnect);
        setDisconnectClickListener(false);
    }

    /**
     * Ignores positions past the end of mList and taps on the already connected device; otherwise
     * asks to connect using the item's address.
     */
    private void itemClick(int position) {
        if (mList.size() > position) {
            BluetoothItem item = mList.get(position);
            if (item.isSelect()) {
                return;
            }
            bleConnection(item.getAddr());
        }
    }

    /**
     * 刷新蓝牙列表
     */
    private void refound() {
        // The adapter is emptied at once so old devices vanish while the new search runs; mList
        // keeps its items so the search merge can reuse their addresses.
        mAdapter.cleanData();
        bleSearch();
    }

    /**
     * 点击蓝牙按钮，切换到下一个状态。
     */
    private void changeSwitch() {
        // resetTxtView drops mList when the switch reads off, so the adapter shows an empty list
        // before the enable request goes out; the switch state is confirmed only by the follow-up
        // status query.
        resetTxtView();
        mAdapter.setData(mList);
        enableBTH(switch_bluetooth.isChecked());
    }

    /**
     * 更改提示内容
     */
    private void resetTxtView() {
        if (switch_bluetooth.isChecked()) {
            txtview.setText(getResources().getString(R.string.setting_activity_bluetooth_my));
        } else {
            txtview.setText(getResources().getString(R.string.setting_activity_bluetooth_show));
            // Off means no devices, so the stored list is dropped as well.
            mList = new ArrayList<>();
        }
    }

    /**
     * Enabled swaps the background and installs a listener; disabled sets a null listener so taps
     * on the button do nothing.
     */
    private void setRefoundClickListener(boolean on) {
        if (on) {
            btn_refound.setBackgroundResource(R.drawable.btn_red);
            btn_refound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refound();
                }
            });
        } else {
            btn_refound.setBackgroundResource(R.drawable.btn_red_disable);
            btn_refound.setOnClickListener(null);
        }
    }

    /**
     * 断开连接可用
     */
    private void setDisconnectClickListener(boolean on) {
        if (on) {
            btn_disconnect.setBackgroundResource(R.drawable.btn_red);
            btn_disconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bleCloseConnection();
                }
            });
        } else {
            btn_disconnect.setBackgroundResource(R.drawable.btn_red_disable);
            btn_disconnect.setOnClickListener(null);
        }
    }

    @Override
    protected boolean OnMsg(Message msg) {
        // Task callbacks change state and post these codes; the matching widget updates are done
        // here.
        switch (msg.what) {
            case MSG_QueryBTH_UPDATE:
                // Refresh follows the status; the disconnect button is turned off here only for
                // off, because when on it is set after the search from the selected flags.
                switch_bluetooth.setChecked(bth_on);
                setRefoundClickListener(bth_on);
                resetTxtView();
                if (bth_on) {
                    bleSearch();
                } else {
                    setDisconnectClickListener(bth_on);
                }
                break;
            case MSG_EnableBTH_UPDATE:
                // Enabling returns no state of its own, so status is queried again to set the
                // switch.
                resetTxtView();
                queryBTH();
                break;
            case MSG_BLESearch_UPDATE:
                changeBtnDisconnect(mList);
                mAdapter.setData(mList);
                break;
            case MSG_BLECloseConnection_UPDATE:
                closeConnection_Update();
                break;
            case MSG_BLEConnection_UPDATE:
                connection_Update();
                break;
            case MSG_BLESearch:
                // Posted after a connect timeout; re-querying status leads to a fresh search when
                // Bluetooth is on.
                queryBTH();
                break;
            case MSG_USB_MODE:
                Toast.makeText(SettingBluetoothActivity.this, R.string.usb_error, Toast.LENGTH_LONG).show();
                // finish() skips onBackPressed, so this path does not open the camera settings
                // screen.
                finish();
                break;
            case MSG_FINISH:
                onBackPressed();
                break;
        }
        return super.OnMsg(msg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent().setClass(this, SettingsCameraActivity.class));
        finish();
    }

    /**
     * Enables disconnect when at least one item is selected; a null or empty list disables it.
     */
    private void changeBtnDisconnect(List<BluetoothItem> list) {
        boolean on = false;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                BluetoothItem item = list.get(i);
                if (item.isSelect()) {
                    on = true;
                    break;
                }
            }
        }
        setDisconnectClickListener(on);
    }

    /**
     * If every item still has an address the list is just redrawn; otherwise status is queried
     * again, which re-runs the search when Bluetooth is on.
     */
    private void closeConnection_Update() {
        boolean on = checkListAddrNotEmpty();
        changeBtnDisconnect(mList);
        if (on) {
            mAdapter.setData(mList);
        } else {
            queryBTH();
        }
    }

    /**
     * Same steps as after a disconnect: the disconnect button follows the new selected flags, then
     * the list is redrawn or status re-queried.
     */
    private void connection_Update() {
        boolean on = checkListAddrNotEmpty();
        changeBtnDisconnect(mList);
        if (on) {
            mAdapter.setData(mList);
        } else {
            queryBTH();
        }
    }

    /**
     * Returns false at the first item without an address and true for a null or empty list; for
     * example, three items whose second has an empty address give false.
     */
    private boolean checkListAddrNotEmpty() {
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                BluetoothItem item = mList.get(i);
                if (!Utils.isNotEmpty(item.getAddr())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 查询蓝牙状态接口
     */
    private void queryBTH() {
        QueryBTHTask task = new QueryBTHTask(this);
        task.setShowProgress();
        // response matches this task's result by the name "QueryBTHTask".
        addHighTask(task);
    }

    /**
     * 启用/关闭蓝牙接口
     */
    private void enableBTH(boolean enabled) {
        EnableBTHTask task = new EnableBTHTask(this, enabled);
        task.setShowProgress();
        addHighTask(task);
    }

    /**
     * 搜索设备列表接口
     */
    private void bleSearch() {
        BLESearchTask task = new BLESearchTask(this);
        task.setShowProgress();
        addHighTask(task);
    }

    /**
     * 关闭连接接口
     */
    private void bleCloseConnection() {
        BLECloseConnectionTask task = new BLECloseConnectionTask(this);
        task.setShowProgress();
        addHighTask(task);
    }

    /**
     * 建立连接接口
     */
    private void bleConnection(String connectionsId) {
        // The address sent here is compared with the text the connect result returns to mark the
        // connected item.
        BLEConnectTask task = new BLEConnectTask(this, connectionsId);
        task.setShowProgress();
        addHighTask(task);
    }

    @Override
    public void taskResult(String method, int code, Object obj)//任务执行结果
    {
        super.taskResult(method, code, obj);

        // An ERROR carrying "-254" is handled only as USB mode: response is not called and
        // doTaskList is not reached.
        if (code == CameraConnection.ERROR && "-254".equals((String) obj)) {
            sendEmptyMessage(MSG_USB_MODE);
        } else {
            response(method, code, obj);
            // taskdoing is cleared after response, and doTaskList runs only after a success, so a
            // failed task does not advance the queue from here.
            taskdoing = false;

            if (code == CameraConnection.SUCCESS) {
                doTaskList();
            }
        }
    }

    /**
     * Message codes posted from response and handled in OnMsg.
     */
    private final int MSG_USB_MODE = 202;

    private final int MSG_QueryBTH_UPDATE = 210;
    private final int MSG_EnableBTH_UPDATE = 211;
    private final int MSG_BLESearch_UPDATE = 212;
    private final int MSG_BLECloseConnection_UPDATE = 213;
    private final int MSG_BLEConnection_UPDATE = 214;
    private final int MSG_BLESearch = 215;
    private final int MSG_FINISH = 216;


    private void response(String method, int code, Object obj) {

        if ("QueryBTHTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                String result = obj.toString();
                // Status comes back as text; any result containing "bth_on" counts as on,
                // everything else as off.
                if (result.contains("bth_on")) {
                    bth_on = true;
                } else {
                    bth_on = false;
                }
                sendEmptyMessage(MSG_QueryBTH_UPDATE);
            }
        } else if ("EnableBTHTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                sendEmptyMessage(MSG_EnableBTH_UPDATE);
            } else {
                if (code == CameraConnection.TIME_OUT) {
                    Toast.makeText(SettingBluetoothActivity.this, R.string.setting_setting_timeout, Toast.LENGTH_LONG).show();
                }
                // Any failed enable, timeout or not, leaves the screen through onBackPressed.
                sendEmptyMessage(MSG_FINISH);
            }
        } else if ("BLESearchTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                // For each new device, the address of the first old item with the same name and a
                // non-empty address is copied over, replacing the search's own; for example, old
                // Cam-A with address X and a new Cam-A without one gives the new Cam-A address X.
                List<BluetoothItem> list = (List<BluetoothItem>) obj;
                if (mList != null) {
                    for (int i = 0; i < list.size(); i++) {
                        BluetoothItem item = list.get(i);
                        for (int j = 0; j < mList.size(); j++) {
                            BluetoothItem tmp = mList.get(j);
                            if (item.getName().equals(tmp.getName()) && Utils.isNotEmpty(tmp.getAddr())) {
                                item.setAddr(tmp.getAddr());
                                break;
                            }
                        }
                        list.set(i, item);
                    }
                }
                // The merged search list replaces mList, so old devices the search did not return
                // again are dropped.
                mList = list;
                sendEmptyMessage(MSG_BLESearch_UPDATE);
            }
        } else if ("BLECloseConnectionTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                // A successful disconnect clears every selected flag, which turns the disconnect
                // button off once the message is handled.
                for (int i = 0; i < mList.size(); i++) {
                    BluetoothItem item = mList.get(i);
                    item.setSelect(false);
                }
                sendEmptyMessage(MSG_BLECloseConnection_UPDATE);
            }
        } else if ("BLEConnectTask".equals(method)) {
            if (code == CameraConnection.SUCCESS) {
                // Each item is marked selected exactly when its address equals the returned id, so
                // all other items are deselected.
                String connectionsId = obj.toString();
                for (int i = 0; i < mList.size(); i++) {
                    BluetoothItem item = mList.get(i);
                    if (connectionsId.equals(item.getAddr())) {
                        item.setSelect(true);
                    } else {
                        item.setSelect(false);
                    }
                    mList.set(i, item);
                }

                sendEmptyMessage(MSG_BLEConnection_UPDATE);
            } else if (code == CameraConnection.TIME_OUT) {
                // Only a timeout is reported and retried; other failure codes post nothing.
                Toast.makeText(SettingBluetoothActivity.this, R.string.setting_setting_timeout, Toast.LENGTH_LONG).show();
                sendEmptyMessage(MSG_BLESearch);
            }
        }
    }
}
