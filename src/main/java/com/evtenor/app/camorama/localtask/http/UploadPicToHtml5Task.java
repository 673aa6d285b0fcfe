/*
 * Asks an ImagePlayerActivity to save its current picture for sharing, off the UI thread, then
 * reports the outcome through one of the activity's callbacks. The returned path doubles as a
 * status: null maps to type 3, the string "100" maps to type 100, and any other value means
 * success with that path.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;

import com.evtenor.app.camorama.playback.ImagePlayerActivity;

public class UploadPicToHtml5Task extends AsyncTask {
	private boolean result = true;
	private ImagePlayerActivity mActivity;
	private String path;
	private int type = 0;

	@Override
	protected Object doInBackground(Object... params) {
		mActivity = (ImagePlayerActivity) params[0];
		path = mActivity.saveForHtml5();
		if (path != null) {
			if ( path.equals("100")) {
				type = 100 ;
			}else{
				type = 1 ;
			}
		} else
			type = 3;

		return result;
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(Object _result) {
		switch (type) {

			case 0:
				mActivity.get_html5_failed();
				break;
			case 1:
				mActivity.get_html5_success(path);
				break;
			case 2:
				mActivity.not_enough_size();
				break;
			case 3:
				mActivity.create_file_pic_fail();
				break;
			case 100:
				mActivity.create_file_pic_nosapce();
				break;
			default:
				mActivity.get_html5_failed();
		}
		super.onPostExecute(_result);
	}

	private WipetHttpService WipetHttpService(
			WipetHttpConnection mHttpConnection) {
		return null;
	}
}
