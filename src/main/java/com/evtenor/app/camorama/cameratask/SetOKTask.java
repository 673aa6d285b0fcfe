/*
 * Sends the camera's Action command on the short connection in a background task. A non-null,
 * non-USB reply marks success; the state, plus "-254" for USB mode, is reported to the launching
 * activity.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetOKTask extends BaseTask{


	public SetOKTask(Activity mActivity){
        this.mActivity = mActivity;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW mCamoNativeBridge=XW.getInst();

		if (CameraConnection.connectShort()) {
			state = CameraConnection.ERROR;

			mutex.lock();
			// Action takes only the connection, so this task carries no settings of its own. The
			// mutex covers the send and the wait for its reply.
			if (mCamoNativeBridge.Action(CameraConnection.shortConn)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if(isUsbMode(result)) {
                    objResult = "-254";

                } else if(result != null) {
                    // objResult is not set on success, so the activity receives whatever value it
                    // already held.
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
