/*
 * Deletes one cloud picture, identified by fid, and reports back to the picture list view.
 * Arguments come through execute() as main activity, list view, imei and fid. Before any network
 * call the task asks checkConnectCamorama(), and a true answer aborts with failure. Otherwise it
 * fetches a token pair and calls the delete service, and onPostExecute passes the outcome, the
 * reply and the fid on the UI thread.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;

import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.camorama.wipetcloud.PictureListView;
import com.evtenor.app.wipet.jni.XW;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudPictureDeleteTask extends AsyncTask <Object, Integer, Object> {

	private boolean result = true;
	private MainActivity activity;
	private PictureListView mActivity;
	private String imei;
	private String fid;
	private String[] pictureInfoList;

	@Override
	protected Object doInBackground(Object... params) {

		activity = (MainActivity) params[0];
		mActivity = (PictureListView) params[1];
		imei = (String)params[2];
		fid = (String) params[3];
		// A true return means the cloud request is skipped entirely and the view gets (false,
		// null, fid).
		if (this.checkConnectCamorama()) {
			result = false;
			return result;
		}
		if (imei != null) {
			WipetHttpConnection httpconn = WipetHttpConnection.getInstance();
			WipetHttpService service = new WipetHttpService(httpconn);
			try {
				String[] mtoken = service.getTokenInfo(imei);
				if (mtoken[0] != null && (!mtoken[0].equals("null"))) {
					pictureInfoList = service.wipetcloudPictureDelete(mtoken[0], mtoken[1], fid);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (this.result) {
				// The fid is passed back in both branches, so the view always learns which picture
				// the call was for.
				mActivity.do_delete_result(true,
						pictureInfoList, fid);
		} else {
			mActivity.do_delete_result(false, null, fid);
		}

		super.onPostExecute(result);
	}

	/**
	 * Calls XW.getInst() before asking CameraConnection.connectShort(), whose answer is returned
	 * unchanged, and doInBackground treats true as a reason to stop.
	 */
	private boolean checkConnectCamorama() {

		XW.getInst();
		return CameraConnection.connectShort();
	}
}
