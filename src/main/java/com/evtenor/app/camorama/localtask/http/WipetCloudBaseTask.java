/*
 * A task whose background step does nothing and returns null, plus a check that calls XW.getInst
 * and then returns the result of CameraConnection.connectShort.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;

import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.wipet.jni.XW;

public class WipetCloudBaseTask extends AsyncTask<Object, Integer, Object> {

	@Override
	protected Object doInBackground(Object... params) {
		return null;
	}
	
	public boolean checkConnectCamorama ( ) {
		XW.getInst();
		return CameraConnection.connectShort();
	}

}
