/*
 * Reads the loop recording setting from the camera. Under the shared mutex it sends the request
 * over the short connection and waits for the reply, which, with newlines removed, becomes
 * objResult for the activity's taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取循环录制的设置
 */
public class GetLoopRecTask extends BaseTask {

	public GetLoopRecTask(Activity activity){
		this.mActivity = activity;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		XW camo = XW.getInst();
		if(CameraConnection.connectShort()){
			// ERROR is set before asking, so a failed send, a null reply or a USB-mode reply
			// (objResult "-254") all report ERROR; a failed connect leaves state as it was.
			state = CameraConnection.ERROR;
			mutex.lock();
			if(camo.GetLoopRec(CameraConnection.shortConn)){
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
