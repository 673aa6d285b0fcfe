/*
 * Sets the camera's clock from a string in a background task over the short connection. On a good
 * reply state becomes SUCCESS; a USB-mode reply gives objResult "-254". onPostExecute hands state
 * and objResult to the launching activity.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetDeviceTimeTask extends BaseTask {

	/**
	 * mTime is passed to SetDeviceTime unchanged. No format check happens here.
	 */
	private String mTime;
	
	public SetDeviceTimeTask(Activity mActivity, String mTime){
        this.mActivity = mActivity;
        this.mTime = mTime;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW mCamoNativeBridge=XW.getInst();

		if (CameraConnection.connectShort()) {
			state = CameraConnection.ERROR;

			mutex.lock();
			// If the command cannot be sent, the mutex is released in the else branch, and the
			// task returns with state ERROR and no reply read.
			if (mCamoNativeBridge.SetDeviceTime(CameraConnection.shortConn, mTime)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if(isUsbMode(result)) {
                    objResult = "-254";

                } else if(result != null) {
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
        if(mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);

        } else if(mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        }
	}
}
