/*
 * Sends EnableBTH with the enable flag over the short connection, then waits until BLECreate's
 * behaviour matches that flag. After a non-null reply that isUsbMode does not flag, it sets
 * SUCCESS and polls once a second. Enabling waits until BLECreate yields a handle; disabling waits
 * until it yields none. Each probe handle is destroyed at once, and both polls share tryCount and
 * switch state to TIME_OUT after 121 attempts.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.wipet.jni.XW;

public class EnableBTHTask extends BaseTask {
    public boolean enable;
    private int tryCount;

    public EnableBTHTask(Activity mActivity, boolean enable) {
        this.mActivity = mActivity;
        this.enable = enable;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        XW inst = XW.getInst();
        if (CameraConnection.connectShort()) {

            state = CameraConnection.ERROR;
            mutex.lock();

            if (inst.EnableBTH(CameraConnection.shortConn, enable)) {
                String result = inst.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();
                if (isUsbMode(result)) {
                    objResult = "-254";
                } else if (result != null) {
                    objResult = result.replaceAll("\n", "");
                    state = CameraConnection.SUCCESS;
                    // tryCount is reset here because both check methods count up from it.
                    tryCount = 0;
                    if (enable)
                        checkConnect();
                    else
                        checkUnConnect();
                    return true;
                }
            } else {
                mutex.unlock();
            }
        }

        return false;
    }

    private void checkConnect() {
        if (tryCount > 120) {
            state = CameraConnection.TIME_OUT;
            return;
        }
        tryCount++;
        mutex.lock();
        // The handle is created and destroyed under a single lock, so the probe never interleaves
        // with other locked native calls. Only whether the handle was non-zero is kept.
        long bleHandle = libCamo.BLECreate(Constants.IP);
        if (bleHandle != 0)
            libCamo.BLEDestroy(bleHandle);
        mutex.unlock();
        if (bleHandle == 0) {
            try {
                Thread.sleep(1000);
                checkConnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkUnConnect() {
        if (tryCount > 120) {
            state = CameraConnection.TIME_OUT;
            return;
        }
        tryCount++;
        mutex.lock();
        long bleHandle = libCamo.BLECreate(Constants.IP);
        if (bleHandle != 0)
            libCamo.BLEDestroy(bleHandle);
        mutex.unlock();
        // Mirror of checkConnect that keeps polling while a handle can still be created. For
        // example, it stops on the third call if BLECreate returns zero then.
        if (bleHandle != 0) {
            try {
                Thread.sleep(1000);
                checkUnConnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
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
