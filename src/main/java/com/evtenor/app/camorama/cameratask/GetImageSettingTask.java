/*
 * Fetches the camera's photo settings over the short connection and turns the reply into a Menu
 * through hydrateFromJsonForImageSetting. The command and WaitCmd run under the shared mutex, and
 * onPostExecute gives state and objResult to the hosting activity's taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.Menu;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取设备上的图片的设置
 */
public class GetImageSettingTask extends BaseTask {

	public GetImageSettingTask(Activity activity){
		this.mActivity = activity;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		XW camo = XW.getInst();
		if(CameraConnection.connectShort()){
			state = CameraConnection.ERROR;
			mutex.lock();
			if(camo.GetImageSetting(CameraConnection.shortConn)){
				String resultStr = camo.WaitCmd(CameraConnection.shortConn);
				mutex.unlock();
				//返回错误
				if(isUsbMode(resultStr)){
					objResult = "-254";
				}else{
					if(resultStr != null){
						Menu m = new Menu();
						// State becomes SUCCESS only if parsing succeeds; when it fails the task
						// still returns true, but state stays ERROR and objResult is not set to a
						// Menu.
						if(m.hydrateFromJsonForImageSetting(resultStr)){
							objResult = m;
							state = CameraConnection.SUCCESS;
						}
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
