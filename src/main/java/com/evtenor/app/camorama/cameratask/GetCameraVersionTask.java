/*
 * Reads hardware and software version numbers from the camera at Constants.IP and packs them into
 * a CameraVersionInfo for the calling activity. The native info handle and both version reads
 * happen under mutex. The outcome reaches the activity only through state and objResult in
 * onPostExecute, since doInBackground returns false on every path.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.firmwareupdate.CameraVersionInfo;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.wipet.jni.XW;

public class GetCameraVersionTask extends BaseTask {

    public GetCameraVersionTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW libCamo = XW.getInst();

        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;
            mutex.lock();
            long id = libCamo.WipetGetInfo(Constants.IP);
            // A zero handle means no info was obtained; the lock is still released in the else
            // branch and state stays ERROR.
            if (id != 0) {
                int hardVersion = libCamo.WipetHardVer(id);
                int softVersion = libCamo.WipetSoftVer(id);
                mutex.unlock();
                // A hardware version of 0 is treated as no answer. Otherwise, for example, 3 and
                // 12 become the strings "3" and "12".
                if (hardVersion != 0) {
                    CameraVersionInfo cameraVersion = new CameraVersionInfo();
                    cameraVersion.setMainVersion(hardVersion + "");
                    cameraVersion.setSubVersion(softVersion + "");
                    objResult = cameraVersion;
                    state = CameraConnection.SUCCESS;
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
