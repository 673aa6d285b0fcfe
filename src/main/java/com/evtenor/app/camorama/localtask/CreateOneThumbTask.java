/*
 * Creates the thumbnail for one DownloadInfo in the background; execute takes the
 * DownLoadFileActivity first and the DownloadInfo second.
 */
package com.evtenor.app.camorama.localtask;

import android.os.AsyncTask;

import com.evtenor.app.camorama.cameraalbum.downloadFile.DownLoadFileActivity;
import com.evtenor.app.camorama.cameraalbum.downloadFile.DownloadInfo;
import com.evtenor.app.camorama.general.Utils;

public class CreateOneThumbTask extends AsyncTask<Object, Object, Object> {

	private DownLoadFileActivity activity;
	private DownloadInfo file;

	@Override
	protected Object doInBackground(Object... params) {
		// The activity is kept in a field, but nothing here sends it a result, so completion is
		// silent.
		activity = (DownLoadFileActivity) params[0];
		file = (DownloadInfo) params[1];
		Utils.createDownLoadThumbFile(file);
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
