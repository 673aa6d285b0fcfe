/*
 * Lists the BLE devices the camera reports and marks the one it is linked to. With the short
 * connection up, it opens a BLE handle and parses the BLESearch text into mList. It then appends a
 * selected item named after the BLEQueryConnection answer when that answer is non-empty and not
 * "NG". onPostExecute turns a non-empty list into SUCCESS with the list as objResult. An empty
 * list leaves state as set in the background (ERROR or UNCONNECT) and sets objResult to an empty
 * string.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.BluetoothItem;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

import java.util.ArrayList;
import java.util.List;

public class BLESearchTask extends BaseTask {

    private List<BluetoothItem> mList = new ArrayList<>();
    private long ble;

    public BLESearchTask(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        XW inst = XW.getInst();
        if (CameraConnection.connectShort()) {

            state = CameraConnection.ERROR;

            mutex.lock();
            ble = inst.BLECreate(Constants.IP);
            mutex.unlock();
            if (ble != 0) {
                mutex.lock();
                String result = inst.BLESearch(ble);
                mutex.unlock();
                // A null search result skips parsing, but the current link is still queried and
                // may become the list's only entry.
                if (result != null) {
                    insertList(result);
                }

                mutex.lock();
                String result2 = inst.BLEQueryConnection(ble);
                mutex.unlock();
                if (Utils.isNotEmpty(result2) && !result2.equals("NG")) {
                    BluetoothItem item = new BluetoothItem();
                    // The linked device gets an empty address and is appended after the search
                    // results, even if the same device also appears among them.
                    item.setAddr("");
                    item.setName(result2);
                    item.setSelect(true);
                    mList.add(item);
                }

            }

            mutex.lock();
            inst.BLEDestroy(ble);
            mutex.unlock();
        }
        return true;
    }

    private void insertList(String result) {
        // The list is replaced rather than appended to, so only entries from this search are kept.
        mList = new ArrayList<>();
        if (Utils.isNotEmpty(result)) {
            // Each line must split into exactly three slash-separated fields, with the name in the
            // second field containing the prefix tested below. For example, "11:22:33/N/x" with
            // such an N gives addr "112233" and name N, and the third field is ignored.
            String[] arr = result.split("\n");

            for (int i = 0; i < arr.length; i++) {
                String[] arrSub = arr[i].split("/");
                if (arrSub.length == 3 && arrSub[1].contains("Camorama_") && arrSub[0] != null) {
                    BluetoothItem item = new BluetoothItem();
                    item.setAddr(arrSub[0].replaceAll(":", ""));
                    item.setName(arrSub[1]);
                    item.setSelect(false);
                    mList.add(item);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        if (mList.size() > 0) {
            state = CameraConnection.SUCCESS;
            objResult = mList;
        } else {
            objResult = "";
        }

        if (mActivity instanceof BaseFragmentActivity)
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        else if (mActivity instanceof BaseActivity)
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
    }

}
