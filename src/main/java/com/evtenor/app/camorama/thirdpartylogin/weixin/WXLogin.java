/*
 * Runs a WeChat sign-in in three chained steps and reports one outcome to an ILoginListener. login
 * registers the SDK and sends an authorization request. requestCodeSuccess then takes the returned
 * code and starts a token task. The token result starts a user-info task, whose reply becomes a
 * LoginResultModel. Every path ends in requestDidFinish with 0 for success, 1001 for a null code,
 * 1002 for a token failure or 1003 for a user-info failure.
 */
package com.evtenor.app.camorama.thirdpartylogin.weixin;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.evtenor.app.camorama.thirdpartylogin.core.BaseLogin;
import com.evtenor.app.camorama.thirdpartylogin.core.IHttpResultListener;
import com.evtenor.app.camorama.thirdpartylogin.core.ILoginListener;
import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;

import org.json.JSONException;
import org.json.JSONObject;

public class WXLogin extends BaseLogin{
	/**
	 * Single shared instance, so the listener stored by one login call is replaced by the next
	 * login, even while the first is still running.
	 */
	private static WXLogin instance = new WXLogin();
	public static WXLogin getInstance(){
		return instance;
	}
	protected ILoginListener loginListener;

	
	
	@Override
	public boolean login(Activity lgoinActivity, ILoginListener listener) {
		loginListener = listener;

		// Registration must come before sendReq. It also stores the app id and secret that
		// requestCodeSuccess later reads back from WXSDKInstance.
		registerWXSDK(lgoinActivity);
		
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "camorama";				
		if(loginListener != null){
			loginListener.requestWillStart();
		}
		if(loginListener != null){
			loginListener.requestShowProgressDialog();
		}		
		// Returns only whether the SDK accepted the request; the authorization code arrives later
		// through requestCodeSuccess.
		return WXSDKInstance.getInstance().sendReq(req);
	}

	private void registerWXSDK(Activity lgoinActivity) {
		int api_id = getStringId(lgoinActivity.getApplicationContext(), "weixin_app_id");
		String app_id = lgoinActivity.getResources().getString(api_id);
		int api_companent = getStringId(lgoinActivity.getApplicationContext(), "weixin_secret");
		String companent_id = lgoinActivity.getResources().getString(api_companent);
		WXSDKInstance.getInstance().register(lgoinActivity.getApplicationContext(), app_id, companent_id);
	}
	
	/**
	 * getIdentifier returns 0 when the package has no string resource with that name.
	 */
	public  int getStringId(Context context, String name) {  
	    return context.getResources().getIdentifier(name, "string", context.getPackageName());  
	}
	
	public void requestCodeSuccess(String code){
		// A null code ends the flow at once with 1001; the progress dialog is still dismissed in
		// requestDidFinish.
		if(code == null){
			this.requestDidFinish(1001, null);
			return;
		}
		if(loginListener != null){
			loginListener.requestShowProgressDialog();
		}		
		(new WXLoginGetTokenTask()).execute(new IHttpResultListener(){
			@Override
			public void didReceiveJsonData(Boolean success, JSONObject result) {
				WXLogin.this.didReceiveToken(success, result);
			}
		},WXSDKInstance.getInstance().getAppId(), WXSDKInstance.getInstance().getAppSecret(),code);
	}
	private void didReceiveToken(Boolean success, JSONObject result){
		// A failed request, a null result or a missing access_token or openid key all fall through
		// to 1002.
		if(success && null != result){
			try {
				final String access_token = result.getString("access_token");
				final String openid =  result.getString("openid");
				(new WXLoginGetUserinfoTask()).execute(new IHttpResultListener(){
					@Override
					public void didReceiveJsonData(Boolean success, JSONObject result) {
						WXLogin.this.didReceiveUserInfo(success, result);
					}
				}, access_token, openid);
				return;
			} catch (JSONException e) {
				// 跳转到后面
			}
		}
		this.requestDidFinish(1002, null);
	}
	
	private void didReceiveUserInfo(boolean success, JSONObject result){
		if(success && null != result){
			try{
				LoginResultModel model = new LoginResultModel();
				// Any absent key, including unionid, throws JSONException and gives 1003. sex must
				// hold an integer value.
				model.union_id = result.getString("unionid");
				model.open_id = result.getString("openid");
				model.nick_name = result.getString("nickname");
				model.sex = result.getInt("sex");
				model.city = result.getString("city");
				model.country = result.getString("country");
				model.province = result.getString("province");
				model.head_img = result.getString("headimgurl");
				this.requestDidFinish(0, model);
				return;
			}catch(JSONException e){
				// 跳转到后面
			}
		}
		this.requestDidFinish(1003, null);
	}

	/**
	 * The dialog is dismissed before the result is reported, so the listener handles the result
	 * with the dialog already closed.
	 */
	private void requestDidFinish(int result, LoginResultModel model){
		if(loginListener != null){
			loginListener.requestDismissProgressDialog();
		}
		if(loginListener != null){
			loginListener.requestDidFinish(result ,model);
		}
	}
}
