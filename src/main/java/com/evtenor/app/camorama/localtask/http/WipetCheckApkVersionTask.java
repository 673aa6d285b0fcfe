/*
 * Checks the app version against the server in the background and reports the outcome to
 * MainActivity. doInBackground takes the activity, IMEI, version name and version code as
 * params[0] to params[3]. It ends at once with failure when checkConnectCamorama returns true;
 * otherwise it fetches a token pair and calls wipetCheckVersion.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;

import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.wipet.jni.XW;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCheckApkVersionTask extends AsyncTask<Object, Integer, Object> {
	
	private boolean result = true;
	private MainActivity mActivity;
	private String[] versionInfo ;
	private String imei ;
	@Override
	protected Object doInBackground(Object... params) {
		mActivity = (MainActivity)params[0];
		imei = (String)params[1];
		String versionName = (String)params[2];
		String versionCode = (String)params[3];
		
		// When connectShort returns true, no server call is made and the activity is told the
		// check failed.
		if ( checkConnectCamorama() ) 
			return result = false;
		
		if (imei != null) {
			WipetHttpConnection httpConnection = WipetHttpConnection.getInstance();
			WipetHttpService httpService = new WipetHttpService( httpConnection );
			try{
				String[] tokenServer = httpService.getTokenInfo(imei);
				// If the token is missing, result stays true but versionInfo stays null, so the
				// activity gets true with null info. A null imei leads to the same result.
				if(tokenServer[0] != null && !tokenServer[0].equals("null")){	
					versionInfo = httpService.wipetCheckVersion(tokenServer[0], tokenServer[1],versionName,versionCode);
				}
			}catch (ParseException e) {
				result = false;
				e.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}catch(JSONException e) {
				result = false;
				e.printStackTrace();
			}catch(Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Object obj) {
		if ( result ) {
			mActivity.do_check_version_result(true,versionInfo);
		}else {
			mActivity.do_check_version_result(false,null);
		}
		super.onPostExecute(result);
	}
	
	private boolean checkConnectCamorama() {
		XW.getInst();
		return CameraConnection.connectShort();
	}

}
