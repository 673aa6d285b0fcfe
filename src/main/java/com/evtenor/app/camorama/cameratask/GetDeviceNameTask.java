/*
 * Retrieves the camera's device name over the short connection and returns it, stripped of
 * newlines, to the activity through taskResult under the class's simple name. The send and the
 * WaitCmd reply happen while mutex is held, and the lock is released before the reply is parsed.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class GetDeviceNameTask extends BaseTask {

    public GetDeviceNameTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW libCamo = XW.getInst();

        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;
            mutex.lock();
            if (libCamo.GetDeviceName(CameraConnection.shortConn)) {
                String result = libCamo.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();
                if (isUsbMode(result)) {
                    objResult = "-254";
                } else {
                    if (result != null) {
                        // replaceAll removes every newline, including ones inside the text, so
                        // "Cam\nA\n" becomes "CamA".
                        objResult = result.replaceAll("\n", "");
                        state = CameraConnection.SUCCESS;
                        return true;
                    }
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
        // BaseFragmentActivity is checked before BaseActivity; other activity types get no result.
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        }
    }
}
