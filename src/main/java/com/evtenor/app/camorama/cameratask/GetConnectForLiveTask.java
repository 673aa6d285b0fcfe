/*
 * Drops the current camera connection and opens a short one before reporting to MainActivity with
 * an empty payload.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.main.MainActivity;

public class GetConnectForLiveTask extends BaseTask {

    public GetConnectForLiveTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The connection is released before connectShort is called. state becomes SUCCESS only if
        // that call succeeds, and doInBackground returns true either way.
        CameraConnection.releaseConnect();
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
