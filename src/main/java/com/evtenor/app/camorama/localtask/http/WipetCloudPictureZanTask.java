/*
 * Sends a zan change for one cloud picture and reports it to the picture list view. execute()
 * supplies main activity, list view, imei, is_add and fid, and is_add goes to the service
 * unchanged. After checkConnectCamorama() and a token lookup, the service reply and the fid are
 * handed to do_zan_result on the UI thread.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.camorama.wipetcloud.PictureListView;

import java.io.IOException;

import org.json.JSONException;

public class WipetCloudPictureZanTask extends WipetCloudBaseTask {

	private boolean result = true;
	private MainActivity activity;
	private PictureListView mActivity;
	private String[] pictureInfoList;
	private String imei;
	private String fid;

	@Override
	protected Object doInBackground(Object... params) {

		activity = (MainActivity) params[0];
		mActivity = (PictureListView) params[1];
		imei = (String)params[2];
		String is_add = (String) params[3];
		fid = (String) params[4];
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
					pictureInfoList = service.wipetcloudPictureZan(mtoken[0], mtoken[1], is_add, fid);
				}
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

		// Success is reported with whatever reply was stored, which is null if the imei was null
		// or no usable token came back.
		if (this.result) {
				mActivity.do_zan_result(true,
						pictureInfoList, fid);
		} else {
			mActivity.do_zan_result(false, null, fid);
		}

		super.onPostExecute(result);
	}

}
