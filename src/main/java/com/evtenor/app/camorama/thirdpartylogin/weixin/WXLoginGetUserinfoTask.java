/*
 * Background HTTP step that fetches a WeChat user's profile from an access token and openid. The
 * parsed JSON reply and a success flag are passed to a listener.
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

public class WXLoginGetUserinfoTask extends BaseTask{
	private IHttpResultListener listener;
	private JSONObject resultObject;
	@Override
	protected Object doInBackground(Object... params) {
		// Expected order is listener, access token, openid, as WXLogin.didReceiveToken passes
		// them.
		listener = (IHttpResultListener)params[0];
		String token = (String)params[1];
		String openId = (String)params[2];
		boolean isRequestSuccess = false;
		final StringBuffer sb = new StringBuffer();
		sb.append("https://api.weixin.qq.com/sns/userinfo?access_token=");
		sb.append(token);
		sb.append("&openid=");
		sb.append(openId);	
		
		try {
			URL url = new URL(sb.toString());			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");	
			int statusCode = conn.getResponseCode();
			// Success means a 200 reply with a JSON body; exceptions leave the flag false and
			// resultObject possibly null.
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
		// WXLogin treats false or a null object as failure code 1003.
		listener.didReceiveJsonData(success, resultObject);
	}
}
