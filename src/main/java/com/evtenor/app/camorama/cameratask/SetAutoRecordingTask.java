/*
 * Turns the camera's automatic recording on or off in a background task and reports the outcome to
 * the activity that started it. doInBackground opens the short connection, sends SetAutoRec under
 * the mutex and waits for the reply, then fills state and objResult. onPostExecute passes the
 * class's simple name, state and objResult to that activity's taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetAutoRecordingTask extends BaseTask {
    private boolean isOn;

    public SetAutoRecordingTask(Activity mActivity, boolean isOn) {
        this.mActivity = mActivity;
        this.isOn = isOn;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW mCamoNativeBridge = XW.getInst();

        if (CameraConnection.connectShort()) {
            // ERROR is set as soon as the connection is up. Every later failure path leaves it in
            // place; only a non-null, non-USB reply turns it into SUCCESS.
            state = CameraConnection.ERROR;

            mutex.lock();
            if (mCamoNativeBridge.SetAutoRec(CameraConnection.shortConn, isOn)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                // A USB-mode reply is reported as "-254", with state still ERROR.
                if (isUsbMode(result)) {
                    objResult = "-254";

                } else if (result != null) {
                    state = CameraConnection.SUCCESS;
                    // objResult echoes the requested setting: "1" for on, "0" for off.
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
