/*
 * Reads the camera's auto-recording value on a background thread and reports it to the activity
 * that started the task. doInBackground sends the command over CameraConnection.shortConn and
 * waits for the reply while holding mutex. onPostExecute then passes the class's simple name,
 * state and objResult to the activity's taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class GetAutoRecordingTask extends BaseTask {

    public GetAutoRecordingTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW libCamo = XW.getInst();

        if (CameraConnection.connectShort()) {
            // Once connected, state starts at ERROR and moves to SUCCESS only for a non-null reply
            // that isUsbMode does not flag.
            state = CameraConnection.ERROR;
            mutex.lock();
            if (libCamo.GetAutoRec(CameraConnection.shortConn)) {
                String result = libCamo.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();
                if (isUsbMode(result)) {
                    objResult = "-254";
                } else {
                    if (result != null) {
                        // All newlines are removed, so a reply of "1\n" becomes "1".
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
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        }
    }
}
