/*
 * Background HTTP step that exchanges a WeChat authorization code, together with the app id and
 * secret, for an access token. The parsed JSON reply is handed to a listener.
 */
package com.evtenor.app.camorama.thirdpartylogin.weixin;

import com.evtenor.app.camorama.thirdpartylogin.core.BaseTask;
import com.evtenor.app.camorama.thirdpartylogin.core.IHttpResultListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WXLoginGetTokenTask extends BaseTask{
	private IHttpResultListener listener;
	private JSONObject resultObject;
	@Override
	protected Object doInBackground(Object... params) {
		// The parameter order is fixed as listener, app id, app secret, code, which is the order
		// WXLogin.requestCodeSuccess passes them in.
		listener = (IHttpResultListener)params[0];
		String appId = (String)params[1];
		String appSecret = (String)params[2];
		String code = (String)params[3];
		boolean isRequestSuccess = false;
		final StringBuffer sb = new StringBuffer();
		sb.append("https://api.weixin.qq.com/sns/oauth2/access_token?appid=");
		sb.append(appId);
		sb.append("&secret=");
		sb.append(appSecret);
		sb.append("&code=");
		sb.append(code);
		sb.append("&grant_type=").append("authorization_code");		
		try {
			URL url = new URL(sb.toString());			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");	
			int statusCode = conn.getResponseCode();
			// Any 200 reply whose body parses as JSON counts as success, whatever keys it holds;
			// WXLogin checks the keys itself.
			if(statusCode == 200){
				InputStream is = conn.getInputStream();
				if(null != is){
					String content = streamToString(is);
					resultObject = new JSONObject(content);
					isRequestSuccess = true;
				}
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return isRequestSuccess;
	}
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		Boolean success = (Boolean)result;
		// On failure the listener gets false, and resultObject may be null.
		listener.didReceiveJsonData(success, resultObject);
	}
}
