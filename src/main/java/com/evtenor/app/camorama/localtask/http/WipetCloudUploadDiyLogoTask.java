/*
 * Uploads a custom logo image under a given name and reports the reply to the profile screen.
 * execute() supplies profile activity, imei, logo name, picture path and a Boolean isDefault.
 * After checkConnectCamorama() and a token lookup, the upload service is called with the name, the
 * path and isDefault.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.settings.PersonActivity;

import java.io.File;
import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudUploadDiyLogoTask extends WipetCloudBaseTask {

	private boolean result = true;
	private PersonActivity activity;
	private String imei;
	private String picpath;
	private String[] pictureInfoList;
	private boolean isDefault;

	@Override
	protected Object doInBackground(Object... params) {

		activity = (PersonActivity)params[0];
		imei = (String)params[1];
		String logoname = (String)params[2];
		picpath = (String)params[3];
		// params[4] must be a non-null Boolean, because it is unboxed before the try block.
		isDefault = (Boolean)params[4];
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
					pictureInfoList = service.wipetcloudUploadDivLogo(mtoken[0], mtoken[1], logoname, picpath, isDefault);
					// When isDefault is set, the local file at Constants.PATH_DIY_LOGO is removed
					// once the upload call returns without throwing, whatever the reply says. A
					// directory at that path is left alone.
					if (isDefault) {
						File recentfile = new File(Constants.PATH_DIY_LOGO);
						if (recentfile.exists() && recentfile.isFile()) {
							recentfile.delete();
						}
					}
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
				activity.do_diy_logo_result(true,
						pictureInfoList);
		} else {
			activity.do_diy_logo_result(false, null);
		}

		super.onPostExecute(result);
	}
}
