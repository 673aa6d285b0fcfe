/*
 * Renames the camera over the short connection in a background task, then resets its Wi-Fi once
 * the camera replies. onPostExecute reports state and objResult to the launching activity through
 * taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetDeviceNameTask extends BaseTask {
    private String mName;

    public SetDeviceNameTask(Activity mActivity, String mName) {
        this.mActivity = mActivity;
        this.mName = mName;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW mCamoNativeBridge = XW.getInst();

        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;

            // The mutex is held from sending the command until WaitCmd returns. No other call
            // guarded by this mutex can run between the send and the reply read.
            mutex.lock();
            if (mCamoNativeBridge.SetDeviceName(CameraConnection.shortConn, mName)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if (isUsbMode(result)) {
                    objResult = "-254";

                } else if (result != null) {
                    // WifiReset is issued only after a non-null, non-USB reply. Its return value
                    // is not checked, so SUCCESS is reported whatever it returns.
                    mutex.lock();
                    mCamoNativeBridge.WifiReset(CameraConnection.shortConn);
                    mutex.unlock();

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
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The boolean from doInBackground is not used here. The activity gets only the simple
        // class name, state and objResult. An activity of neither base type gets no callback.
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        }
    }
}
