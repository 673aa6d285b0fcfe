/*
 * Builds one thumbnail file for a CamoramaEntity in the background, choosing the shoot variant or
 * the normal one by the isShoot flag, then reports back to the launching activity through its
 * taskResult method.
 */
package com.evtenor.app.camorama.localtask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Utils;

public class CreateLocalThumbTask extends com.evtenor.app.camorama.cameratask.BaseTask {

	private CamoramaEntity entity;
	private boolean isShoot;

	public CreateLocalThumbTask(Activity activity, int objResult, CamoramaEntity entity, boolean isShoot) {
		this.mActivity = activity;
		this.objResult = objResult;
		this.entity = entity;
		this.isShoot = isShoot;
	}

	@Override
	protected Object doInBackground(Object... params) {
		if (isShoot) {
			Utils.createShareViodeThumbFile(entity);
		} else {
			Utils.createThumbFile(entity);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// State 501 and the caller's objResult are sent keyed by this class's simple name; an
		// activity that is neither BaseFragmentActivity nor BaseActivity gets no report.
		state = 501;
		if (mActivity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
		} else if (mActivity instanceof BaseActivity) {
			((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
		}
	}

}
