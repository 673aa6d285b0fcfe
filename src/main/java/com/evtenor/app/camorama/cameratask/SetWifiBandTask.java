/*
 * Switches the camera's Wi-Fi band in a background task, then resets its Wi-Fi after a good reply.
 * The resulting state, or "-254" for USB mode, is reported to the launching activity.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetWifiBandTask extends BaseTask{
	
	/**
	 * When true, 5G is requested from SetWifi5G. The initial false is replaced by the constructor
	 * argument.
	 */
	private boolean set5G = false;

	public SetWifiBandTask(Activity mActivity, boolean set5G){
        this.mActivity = mActivity;
        this.set5G = set5G;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		XW mCamoNativeBridge=XW.getInst();

		if (CameraConnection.connectShort()) {
			state = CameraConnection.ERROR;

			mutex.lock();
			if (mCamoNativeBridge.SetWifi5G(CameraConnection.shortConn, set5G)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if(isUsbMode(result)) {
                    objResult = "-254";

                } else if(result != null) {
                    // SUCCESS is set before the Wi-Fi reset. WifiReset's return value is ignored,
                    // so it cannot change the reported state.
                    state = CameraConnection.SUCCESS;

                    mutex.lock();
                    mCamoNativeBridge.WifiReset(CameraConnection.shortConn);
                    mutex.unlock();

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
        // Only the class name, state and objResult reach the activity. The boolean result is not
        // passed on.
        if(mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);

        } else if(mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        }
	}

}
