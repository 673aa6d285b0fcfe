/*
 * Switches the camera to the mode given by id in a background task. Only id is sent to the camera;
 * parentId is echoed back in the result. onPostExecute reports state and objResult to the
 * launching activity.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class SetModeTask extends BaseTask {

	/**
	 * id is sent with SetMode. parentId is never sent and only appears in objResult.
	 */
	private int id, parentId;
	
	public SetModeTask(Activity mActivity, int id, int parentId){
        this.mActivity = mActivity;
        this.id = id;
        this.parentId = parentId;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW mCamoNativeBridge=XW.getInst();

		if (CameraConnection.connectShort()) {
			state = CameraConnection.ERROR;
			mutex.lock();
			
            if (mCamoNativeBridge.SetMode(CameraConnection.shortConn, id)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                // A USB-mode reply yields "-254". A null reply leaves objResult as it was and
                // state at ERROR.
                if(isUsbMode(result)) {
                    objResult = "-254";

                } else if(result != null) {
                    // The result joins both ids with a slash. For example, id 3 and parentId 1
                    // give "3/1".
                    objResult = id+"/"+parentId;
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
