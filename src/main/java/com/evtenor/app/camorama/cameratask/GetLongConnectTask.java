/*
 * Opens the long camera connection in the background and reports the outcome to the hosting
 * activity's taskResult with an empty result string.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

public class GetLongConnectTask extends BaseTask {

	public GetLongConnectTask(Activity activity){
		this.mActivity = activity;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW.getInst();
		if(CameraConnection.connectLong()){
			// State changes only on success; after a failed connect it keeps its earlier value.
			state = CameraConnection.SUCCESS;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(mActivity instanceof BaseFragmentActivity){
			((BaseFragmentActivity) mActivity).taskResult(this.getClass().getSimpleName(),state,"");
		}else if(mActivity instanceof BaseActivity){
			((BaseActivity) mActivity).taskResult(this.getClass().getSimpleName(),state,"");
		}
	}
}
