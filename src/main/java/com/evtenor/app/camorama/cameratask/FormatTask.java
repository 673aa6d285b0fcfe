/*
 * Sends Format over the short connection and reads the reply with WaitCmd while still holding the
 * mutex. Any non-null reply that isUsbMode does not flag yields SUCCESS, but its text is not kept,
 * so objResult is null on success.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class FormatTask extends BaseTask {

    public FormatTask(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        XW inst = XW.getInst();
        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;
            mutex.lock();
            if (inst.Format(CameraConnection.shortConn)) {
                String result = inst.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();
                // A flagged reply sets objResult to "-254" and leaves state at ERROR, as does a
                // null reply or a Format call that returns false.
                if (isUsbMode(result)) {
                    objResult = "-254";
                } else if (result != null) {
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
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (mActivity instanceof BaseFragmentActivity)
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        else if (mActivity instanceof BaseActivity)
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
    }
}
