/*
 * Connects the camera's BLE side to the device at addr. After the short connection is confirmed,
 * it opens a BLE handle, drops any existing link, sends a connect and polls until a link is
 * reported or the retries run out. Both phases poll through BLEQueryConnection, where an empty
 * result or "NG" means no link, and they share tryCount and state. A TIME_OUT from the close phase
 * skips the connect phase.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

public class BLEConnectTask extends BaseTask {
    private long ble;
    private String addr;
    private int tryCount;

    public BLEConnectTask(Activity mActivity, String addr) {
        this.mActivity = mActivity;
        this.addr = addr;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        XW inst = XW.getInst();
        if (CameraConnection.connectShort()) {

            state = CameraConnection.ERROR;
            // addr is reported in objResult on every outcome of the connected branch, including
            // ERROR and TIME_OUT.
            objResult = addr;

            mutex.lock();
            ble = inst.BLECreate(Constants.IP);
            mutex.unlock();
            if (ble != 0) {
                bleCloseConnect();
                if (state != CameraConnection.TIME_OUT)
                    bleConnect();
            }

            mutex.lock();
            inst.BLEDestroy(ble);
            mutex.unlock();
        }
        return true;
    }

    private void bleCloseConnect() {

        mutex.lock();
        // The close and the wait run only when a link is reported; with no link the method returns
        // at once and state stays ERROR.
        String result = libCamo.BLEQueryConnection(ble);
        mutex.unlock();
        if (Utils.isNotEmpty(result) && !result.equals("NG")) {
            mutex.lock();
            libCamo.BLECloseConnection(ble);
            mutex.unlock();
            checkClose();
        }
    }

    private void checkClose() {
        // Polls at most 121 times (tryCount 0 through 120), one second apart. An interrupt ends
        // polling without setting TIME_OUT.
        for (tryCount = 0; tryCount <= 120; tryCount++) {
            mutex.lock();
            String result = libCamo.BLEQueryConnection(ble);
            mutex.unlock();
            if (!Utils.isNotEmpty(result) || result.equals("NG")) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        state = CameraConnection.TIME_OUT;
    }

    private void bleConnect() {
        tryCount = 0;
        mutex.lock();
        libCamo.BLEConnect(ble, addr);
        mutex.unlock();
        // SUCCESS is set before polling, and checkConnect can only replace it with TIME_OUT; an
        // interrupted wait therefore still reports SUCCESS.
        state = CameraConnection.SUCCESS;
        checkConnect();
    }

    private void checkConnect() {
        // Recursive poll in which each call counts one attempt. Calls with tryCount 0 to 120 each
        // query once after incrementing, so the 122nd call finds 121 and sets TIME_OUT.
        if (tryCount > 120) {
            state = CameraConnection.TIME_OUT;
            return;
        }

        tryCount++;
        mutex.lock();
        String result = libCamo.BLEQueryConnection(ble);
        mutex.unlock();
        if (!Utils.isNotEmpty(result)|| result.equals("NG")) {
            try {
                Thread.sleep(1000);
                checkConnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (mActivity instanceof BaseFragmentActivity)
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        else if (mActivity instanceof BaseActivity)
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
    }

}
