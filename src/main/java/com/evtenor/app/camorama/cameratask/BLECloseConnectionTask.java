/*
 * Asks the camera to drop its BLE link. Once connectShort succeeds, it opens a BLE handle for
 * Constants.IP, calls BLECloseConnection on it and then destroys the handle, with each native call
 * wrapped in the shared mutex. state starts at ERROR and becomes SUCCESS only when BLECreate
 * returned a non-zero handle. onPostExecute passes state and objResult to whichever base activity
 * started the task.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.wipet.jni.XW;

public class BLECloseConnectionTask extends BaseTask {

    private long ble;

    public BLECloseConnectionTask(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XW inst = XW.getInst();
        // When connectShort fails, state keeps its UNCONNECT default from BaseTask, yet the task
        // still returns true.
        if (CameraConnection.connectShort()) {
            state = CameraConnection.ERROR;
            mutex.lock();
            ble = inst.BLECreate(Constants.IP);
            mutex.unlock();
            if (ble != 0) {

                mutex.lock();
                inst.BLECloseConnection(ble);
                mutex.unlock();
                state = CameraConnection.SUCCESS;
            }

            mutex.lock();
            inst.BLEDestroy(ble);
            mutex.unlock();
        }
        return true;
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
