/*
 * Clears the app cache on a worker thread for a SettingsActivity, then notifies that activity
 * through result_cacheClear; the post-execute hook adds nothing.
 */
package com.evtenor.app.camorama.localtask;

import android.os.AsyncTask;

import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.settings.SettingsActivity;

public class CacheClearTask extends AsyncTask<Object, Object, Object> {

	private SettingsActivity mSettingsActivity;

	public CacheClearTask(SettingsActivity mActivity) {
		mSettingsActivity = mActivity;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		Utils.clearCache(mSettingsActivity);
		// The null check covers only the notification; result_cacheClear runs on the background
		// thread, before onPostExecute.
		if (mSettingsActivity != null) {
			mSettingsActivity.result_cacheClear();
		}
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

}
