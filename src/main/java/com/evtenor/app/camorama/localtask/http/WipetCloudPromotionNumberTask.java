/*
 * Queries a promotion count of a given type from the cloud service in the background and keeps it
 * in num. execute() supplies main activity, imei and an Integer promotion type. Every failure is
 * only printed, and doInBackground always returns true.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.main.MainActivity;

import java.io.IOException;

import org.json.JSONException;

public class WipetCloudPromotionNumberTask extends WipetCloudBaseTask {

	private MainActivity mActivity;
	private String[] pictureInfoList;
	private String imei;
	private int num;

	public WipetCloudPromotionNumberTask() {
		super();
		num = 0;
	}
	@Override
	protected Object doInBackground(Object... params) {

		mActivity = (MainActivity) params[0];
		imei = (String)params[1];
		int promotion_type = (Integer) params[2];

		if (imei != null) {
			WipetHttpConnection httpconn = WipetHttpConnection.getInstance();
			WipetHttpService service = new WipetHttpService(httpconn);
			try {
				String[] mtoken = service.getTokenInfo(imei);
				if (mtoken[0] != null && (!mtoken[0].equals("null"))) {
					pictureInfoList = service.wipetcloudPromotionNumber(mtoken[0], mtoken[1], promotion_type);
					// Parses the third reply entry only when the second is "0", so {a, "0", "5"}
					// sets num to 5. A non-numeric entry throws, is caught below, and num stays 0.
					if (pictureInfoList != null && pictureInfoList[1].equals("0")) {
						num = (new Integer(pictureInfoList[2])).intValue();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Object result) {

		super.onPostExecute(true);
	}

}
