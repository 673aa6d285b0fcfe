/*
 * Turns the camera's vibrate setting on or off in a background task. The outcome is reported to
 * the launching activity as state plus "1" or "0" on success, or "-254" for a USB-mode reply.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetVibrateTask extends BaseTask {
    /**
     * The requested setting, sent to SetVibrate and echoed back in objResult.
     */
    private boolean isOn;

    public SetVibrateTask(Activity mActivity, boolean isOn) {
        this.mActivity = mActivity;
        this.isOn = isOn;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW mCamoNativeBridge = XW.getInst();

        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;

            mutex.lock();
            // If SetVibrate fails to send, the mutex is released, no reply is read, and state
            // stays ERROR.
            if (mCamoNativeBridge.SetVibrate(CameraConnection.shortConn, isOn)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if (isUsbMode(result)) {
                    objResult = "-254";

                } else if (result != null) {
                    state = CameraConnection.SUCCESS;
                    // For example, isOn true gives objResult "1", and false gives "0".
                    if (isOn) {
                        objResult = "1";
                    } else {
                        objResult = "0";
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
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        }
    }
}
