/*
 * Sends a new device password to the camera in a background task. After a good reply it either
 * reboots the camera or resets its Wi-Fi, then reports state and objResult to the launching
 * activity in onPostExecute.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetDevicePasswdTask extends BaseTask{
	private String mPasswd;
	/**
	 * When true, the camera is rebooted after the password is accepted; when false, only its Wi-Fi
	 * is reset.
	 */
	private boolean reboot;
	
	public SetDevicePasswdTask(Activity mActivity, String mPasswd, boolean reboot){
        this.mActivity = mActivity;
        this.mPasswd = mPasswd;
        this.reboot = reboot;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW mCamoNativeBridge=XW.getInst();

		if (CameraConnection.connectShort()) {
			state = CameraConnection.ERROR;

			mutex.lock();
			if (mCamoNativeBridge.SetDevicePasswd(CameraConnection.shortConn, mPasswd)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                // A USB-mode reply gives objResult "-254" and leaves state at ERROR. A null reply
                // leaves objResult untouched.
                if(isUsbMode(result)) {
                    objResult = "-254";

                } else if(result != null) {
                    // The follow-up reboot or Wi-Fi reset runs under the mutex again. Its result
                    // is ignored, so state becomes SUCCESS once the password reply arrives.
                    mutex.lock();
                    if(reboot){
                        mCamoNativeBridge.SendReboot(CameraConnection.shortConn);
                    }else{
                        mCamoNativeBridge.WifiReset(CameraConnection.shortConn);
                    }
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
        if(mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);

        } else if(mActivity instanceof BaseActivity) {
            ((BaseActivity)mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        }
	}

}
