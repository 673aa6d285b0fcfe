/*
 * Changes the user's nickname on the cloud service and reports the reply to the nickname screen.
 * The constructor takes the screen, the imei and the new name. doInBackground runs
 * checkConnectCamorama(), and a true answer fails the task. Otherwise it fetches a token pair and
 * calls the rename service only when the first token is neither null nor the text "null".
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.settings.NickNameActivity;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudUploadNickNameTask extends WipetCloudBaseTask {

	private boolean result = true;
	private NickNameActivity activity;
	private String imei;
	private String name;
	private String[] pictureInfoList;
	
	public WipetCloudUploadNickNameTask(NickNameActivity activity,String imei,
			String name) {
		super();
		this.activity = activity;
		this.imei = imei;
		this.name = name;
	}

	@Override
	protected Object doInBackground(Object... params) {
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
					pictureInfoList = service.wipetcloudModifyName(mtoken[0], mtoken[1], name);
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
		// Any caught exception clears the flag and gives (false, null). A call skipped for a null
		// imei or an unusable token leaves (true, null).
		if (this.result) {
				activity.do_nickname_result(true,
						pictureInfoList);
		} else {
			activity.do_nickname_result(false, null);
		}

		super.onPostExecute(result);
	}
}
