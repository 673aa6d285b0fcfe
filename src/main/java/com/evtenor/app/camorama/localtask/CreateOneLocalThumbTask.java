/*
 * Makes one thumbnail for an album entry and signals the FragmentAlbum twice: message 15 from the
 * worker thread once the file is written, and message 14 from the UI thread when the task ends.
 */
package com.evtenor.app.camorama.localtask;

import android.os.AsyncTask;

import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.FragmentAlbum;

public class CreateOneLocalThumbTask extends AsyncTask<Object, Object, Object> {

	private CamoramaEntity entity;
	private FragmentAlbum fragmentAlbum;
	private boolean isShoot = false;

	@Override
	protected Object doInBackground(Object... params) {
		// Arguments must be passed to execute in this order: FragmentAlbum, CamoramaEntity,
		// Boolean; a missing or null Boolean fails on unboxing.
		fragmentAlbum = (FragmentAlbum) params[0];
		entity = (CamoramaEntity) params[1];
		isShoot = ((Boolean) params[2]).booleanValue();
		if (isShoot) {
			Utils.createShareViodeThumbFile(entity);
			fragmentAlbum.sendEmptyMessage(15);
		} else {
			Utils.createThumbFile(entity);
			fragmentAlbum.sendEmptyMessage(15);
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

		fragmentAlbum.sendEmptyMessage(14);
	}

}
