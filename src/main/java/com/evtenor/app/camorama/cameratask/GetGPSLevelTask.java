/*
 * Reads the GPS sensitivity setting from the camera over the short connection. The command and its
 * WaitCmd reply run under the shared mutex, and the reply, with newlines removed, goes to
 * objResult, which onPostExecute passes with the state to the activity's taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;

/**
 * 获取GPS灵敏度
 */

public class GetGPSLevelTask extends BaseTask {

	public GetGPSLevelTask(Activity activity){
		this.mActivity = activity;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		if(CameraConnection.connectShort()){
			state = CameraConnection.ERROR;
			mutex.lock();
			if (libCamo.GetGPSLevel(CameraConnection.shortConn)) {		
				String resultStr = libCamo.WaitCmd(CameraConnection.shortConn);
				// The mutex is released on both branches so other tasks can use the connection; a
				// USB-mode reply leaves state at ERROR with objResult "-254".
				mutex.unlock();
				if(isUsbMode(resultStr)){
					objResult = "-254";
				}else{
					if(resultStr != null){
						objResult = resultStr.replaceAll("\n", "");
						state = CameraConnection.SUCCESS;
						return true;
					}		
				}
			}else{
				mutex.unlock();
			}
		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(mActivity instanceof BaseFragmentActivity){
			((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(),state, objResult);
		}else if(mActivity instanceof BaseActivity){
			((BaseActivity) mActivity).taskResult(getClass().getSimpleName(),state, objResult);
		}
	}
}
