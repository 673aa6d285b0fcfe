/*
 * Loads one page of the cloud picture list for the picture list view. execute() supplies main
 * activity, list view, imei, page number and a p_ros string, in that order. checkConnectCamorama()
 * runs first, and a true answer ends the task with failure. Otherwise a token pair is fetched and
 * the page is requested.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.camorama.wipetcloud.PictureInfoList;
import com.evtenor.app.camorama.wipetcloud.PictureListView;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudPictureListTask extends WipetCloudBaseTask {

	private boolean result = true;
	private MainActivity activity;
	private PictureListView mActivity;
	private PictureInfoList pictureInfoList;
	private String imei;

	@Override
	protected Object doInBackground(Object... params) {

		activity = (MainActivity) params[0];
		mActivity = (PictureListView) params[1];
		imei = (String)params[2];
		// params[3] must be a non-null Integer, because it is unboxed outside the try block.
		int page = (Integer) params[3];
		String p_ros = (String)params[4];
		if (this.checkConnectCamorama()) {
			result = false;
			return false;
		}
		if (imei != null) {
			WipetHttpConnection httpconn = WipetHttpConnection.getInstance();
			WipetHttpService service = new WipetHttpService(httpconn);
			try {
				String[] mtoken = service.getTokenInfo(imei);
				if (mtoken[0] != null && (!mtoken[0].equals("null"))) {
					pictureInfoList = service.wipetcloudPictureList(mtoken[0], mtoken[1], page, p_ros);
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
		// Both the flag and the list are checked, so a null imei or an unusable token, which leave
		// the flag true, still reach the view as a failure.
		if (this.result && pictureInfoList != null) {
			mActivity.do_result(true, pictureInfoList);
		} else {
			mActivity.do_result(false, null);
		}
		super.onPostExecute(this.result);
	}

}
