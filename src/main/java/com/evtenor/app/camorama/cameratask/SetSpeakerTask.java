/*
 * Mutes or unmutes the camera's speaker in a background task. EnableMute is sent with isOn over
 * the short connection, and the reply sets state and objResult, which onPostExecute passes to the
 * launching activity.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetSpeakerTask extends BaseTask {
    /**
     * isOn is passed straight to EnableMute, so true requests mute.
     */
    private boolean isOn;

    public SetSpeakerTask(Activity mActivity, boolean isOn) {
        this.mActivity = mActivity;
        this.isOn = isOn;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW mCamoNativeBridge = XW.getInst();

        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;

            mutex.lock();
            // The mutex covers the send and the wait. If the send fails, it is released in the
            // else branch.
            if (mCamoNativeBridge.EnableMute(CameraConnection.shortConn, isOn)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if (isUsbMode(result)) {
                    objResult = "-254";

                } else if (result != null) {
                    state = CameraConnection.SUCCESS;

                    // On success, objResult is "/wipet/mute" when isOn is true and an empty string
                    // when it is false.
                    if (isOn) {
                        objResult = "/wipet/mute";
                    } else {
                        objResult = "";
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
