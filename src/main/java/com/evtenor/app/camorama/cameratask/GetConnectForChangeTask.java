/*
 * Opens the short camera connection in the background and reports to MainActivity only, with an
 * empty payload. state becomes SUCCESS on success and otherwise keeps its prior value.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.wipet.jni.XW;

public class GetConnectForChangeTask extends BaseTask {

    public GetConnectForChangeTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Called only for its side effect; the returned instance is discarded.
        XW.getInst();
        boolean connSuccess = CameraConnection.connectShort();
        if (connSuccess) {
            state = CameraConnection.SUCCESS;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (mActivity instanceof MainActivity) {
            ((MainActivity)mActivity).taskResult(getClass().getSimpleName(), state, "");
        }
    }
}
