/*
 * Sends EnableSta with the isOn flag over the short connection and reports the outcome. The mutex
 * is held until the reply arrives. A reply flagged by isUsbMode gives objResult "-254" with ERROR.
 * Any other non-null reply gives SUCCESS, and when isOn is true it also sets objResult to a fixed
 * path string and calls WifiReset on the same connection.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class EnableStaTask extends BaseTask {
    private boolean isOn;

    public EnableStaTask(Activity mActivity, boolean isOn) {
        this.mActivity = mActivity;
        this.isOn = isOn;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW inst = XW.getInst();
        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;
            mutex.lock();
            if (inst.EnableSta(CameraConnection.shortConn, isOn)) {
                String result = inst.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();
                if (isUsbMode(result)) {
                    objResult = "-254";
                } else if (result != null) {
                    // When isOn is false, objResult stays null even on SUCCESS, and the reply text
                    // is never stored.
                    state = CameraConnection.SUCCESS;
                    if (isOn) {
                        objResult = "/wipet/sta";
                        // WifiReset runs under its own lock after the reply has been read. Its
                        // outcome changes neither state nor the return value.
                        mutex.lock();
                        inst.WifiReset(CameraConnection.shortConn);
                        mutex.unlock();
                    }
                    return true;
                }
            } else {
                mutex.unlock();
            }
        }
        return false;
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
