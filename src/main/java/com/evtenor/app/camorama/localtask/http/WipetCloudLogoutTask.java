/*
 * Logs the user out of the cloud service and tells the profile screen whether it worked. Inputs
 * arrive through execute() in the order activity, imei, picpath. The background step fetches a
 * token pair and calls the logout service, and the UI step judges success from the reply array
 * alone.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;

import com.evtenor.app.camorama.settings.PersonActivity;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudLogoutTask extends AsyncTask <Object, Integer, Object> {
	private boolean result = true;
	private PersonActivity activity;
	private String imei;
	private String picpath;
	private String[] pictureInfoList;
	@Override
	protected Object doInBackground(Object... params) {
		activity = (PersonActivity)params[0];
		imei = (String)params[1];
		picpath = (String)params[2];
		if (imei != null) {
			WipetHttpConnection httpconn = WipetHttpConnection.getInstance();
			WipetHttpService service = new WipetHttpService(httpconn);
			try {
				String[] mtoken = service.getTokenInfo(imei);
				if (mtoken[0] != null && (!mtoken[0].equals("null"))) {
					pictureInfoList = service.wipetcloudLogout(mtoken[0], mtoken[1], picpath);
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
		// The result flag is ignored here. Logout counts as done only when the reply has exactly
		// three entries and the second is "0", so {a, "0", b} gives true, while a null reply or
		// {a, "1", b} gives false.
		boolean logout = false;
		if (pictureInfoList != null && pictureInfoList.length == 3 && pictureInfoList[1] != null && pictureInfoList[1].equals("0")) {
			logout = true;
		}
		activity.do_logout_result(logout);
		super.onPostExecute(result);
	}
}
