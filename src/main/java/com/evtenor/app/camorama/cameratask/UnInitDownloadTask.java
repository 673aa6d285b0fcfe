/*
 * Reads the camera's image settings in a background task. It sends GetImageSetting on the short
 * connection, parses the reply into a Menu and reports it to the launching activity as objResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.Menu;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class UnInitDownloadTask extends BaseTask {
	
	public UnInitDownloadTask(Activity mActivity){
        this.mActivity = mActivity;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW mCamoNativeBridge = XW.getInst();

		if (CameraConnection.connectShort()) {
			state = CameraConnection.ERROR;

			mutex.lock();
			// The mutex covers the request and the wait for its reply. It is released in both
			// branches before any parsing.
			if (mCamoNativeBridge.GetImageSetting(CameraConnection.shortConn)) {
                String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                mutex.unlock();

                if(isUsbMode(result)) {
                    objResult = "-254";

                } else if(result != null) {
                    Menu menu = new Menu();
                    // state becomes SUCCESS only if the reply parses. If parsing fails, the method
                    // still returns true but state stays ERROR and objResult keeps its previous
                    // value.
                    if(menu.hydrateFromJsonForImageSetting(result)){
                        objResult = menu;
                        state = CameraConnection.SUCCESS;
                    }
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
