/*
 * Asks the camera for an image count with GetImageCounts and reports the reply, with newlines
 * removed, to the starting activity through taskResult. The command and its WaitCmd reply run
 * while mutex is held, and the lock is released on both the success and failure branches of the
 * send.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class GetContinusCountTask extends BaseTask {

    public GetContinusCountTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW libCamo = XW.getInst();

        if (CameraConnection.connectShort()) {
            // Once connected, state starts at ERROR and becomes SUCCESS only for a non-null reply
            // that isUsbMode does not flag. A flagged reply sets objResult to "-254".
            state = CameraConnection.ERROR;
            mutex.lock();
            if (libCamo.GetImageCounts(CameraConnection.shortConn)) {
                String result = libCamo.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if (isUsbMode(result)) {
                    objResult = "-254";
                } else {
                    if (result != null) {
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
