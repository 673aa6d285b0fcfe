/*
 * Opens the short camera connection in the background and tells the hosting activity whether it
 * worked, through taskResult with an empty result string.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;

public class GetFirstShortConnectTask extends BaseTask {

	public GetFirstShortConnectTask(Activity activity){
		this.mActivity = activity;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		if(CameraConnection.connectShort()){
			// Only success is set here; after a failed connect state keeps its earlier value, and
			// the returned true is not what the activity is given.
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
