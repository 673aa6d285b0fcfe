/*
 * Asks the camera for its storage space over the short connection and reports the reply to the
 * hosting activity. doInBackground sends the command and waits for the answer while holding the
 * shared mutex, then stores the reply, with newlines removed, in objResult. onPostExecute passes
 * the class name, state and objResult to taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取设备空间信息
 */
public class GetDeviceSpaceTask extends BaseTask {

	public GetDeviceSpaceTask(Activity activity){
		this.mActivity = activity;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		XW camo = XW.getInst();
		if(CameraConnection.connectShort()){
			// Failure is assumed until a non-null reply that is not a USB-mode reply arrives; if
			// connecting fails, state keeps its earlier value.
			state = CameraConnection.ERROR;
			mutex.lock();
			if(camo.GetDeviceSpace(CameraConnection.shortConn)){
				String resultStr = camo.WaitCmd(CameraConnection.shortConn);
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
