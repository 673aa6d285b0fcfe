/*
 * Fetches the camera's battery reading over the short connection in the background and delivers it
 * through taskResult when the task finishes, keyed by the class's simple name. The command and its
 * WaitCmd reply run inside mutex, which is unlocked on both branches before any parsing.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class GetBatteryTask extends BaseTask {

    public GetBatteryTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW libCamo = XW.getInst();
        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;
            mutex.lock();
            if (libCamo.GetBattery(CameraConnection.shortConn)) {
                String powerStr = libCamo.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();
                // A USB-mode reply leaves state at ERROR with objResult set to "-254". A null
                // reply leaves objResult untouched.
                if (isUsbMode(powerStr)) {
                    objResult = "-254";
                } else if (powerStr != null) {
                    objResult = powerStr.replaceAll("\n", "");
                    state = CameraConnection.SUCCESS;
                    return true;
                }
            } else {
                mutex.unlock();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // An activity that is neither a BaseFragmentActivity nor a BaseActivity gets no callback.
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        }
    }
}
