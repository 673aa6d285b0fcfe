/*
 * Uploads a picture file as the user's avatar and reports the reply to the profile screen.
 * execute() supplies profile activity, imei, uid and picture path. checkConnectCamorama() runs
 * first, and a true answer fails the task. Otherwise a token pair is fetched and the upload
 * service is called with the uid and the path.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.settings.PersonActivity;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudUploadAvatarTask extends WipetCloudBaseTask {

	private boolean result = true;
	private PersonActivity activity;
	private String imei;
	private String picpath;
	private String[] pictureInfoList;

	@Override
	protected Object doInBackground(Object... params) {

		activity = (PersonActivity)params[0];
		imei = (String)params[1];
		String uid = (String)params[2];
		picpath = (String)params[3];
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
					pictureInfoList = service.wipetcloudUploadAvatar(mtoken[0], mtoken[1], uid, picpath);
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
		// A true flag with a null reply means the imei was null or no usable token came back.
		if (this.result) {
				activity.do_avatar_result(true,
						pictureInfoList);
		} else {
			activity.do_avatar_result(false, null);
		}

		super.onPostExecute(result);
	}
}
