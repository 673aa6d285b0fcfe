/*
 * Base AsyncTask whose default work just returns true; it holds one OnCallBackListener that
 * subclasses can invoke with their result.
 */
package com.evtenor.app.camorama.localtask;

import android.os.AsyncTask;

public class BaseTask extends AsyncTask<Object, Object, Object>{
	public OnCallBackListener callBackListener;
	
	
	@Override
	protected Object doInBackground(Object... params) {
		return true;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
	}
	
	public void setOnCallBackListener(OnCallBackListener callBackListener){
		this.callBackListener = callBackListener;
	}
	

	/**
	 * Single-method callback that receives the task's result as a plain Object.
	 */
	public interface OnCallBackListener {
		
		public void callBack(Object result);
	}

}
