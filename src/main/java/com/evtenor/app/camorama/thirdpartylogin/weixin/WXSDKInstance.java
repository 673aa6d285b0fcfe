/*
 * Process-wide holder for the WeChat API object and the app id and secret it was registered with.
 * register must succeed before sendReq, isWXAppInstalled or handleIntent act. Until then they
 * return false or do nothing.
 */
package com.evtenor.app.camorama.thirdpartylogin.weixin;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXSDKInstance {

	private String appId;
	private String appSecret;
	public IWXAPI wxApiObject;
	public String getAppId() {
		return appId;
	}
	public String getAppSecret() {
		return appSecret;
	}
	private static WXSDKInstance instance = new WXSDKInstance();
	
	public static WXSDKInstance getInstance(){
		return instance ;
	}
	
	public boolean register(Context context, String _appId, String _appSecret){
		// A null argument returns false and leaves any earlier registration and stored values
		// untouched.
		if(_appId == null || _appSecret == null){
			return false;
		}
		// The previous API object is unregistered before it is replaced, so repeated registration
		// does not leave old registrations behind.
		unregister();
		this.appId = _appId;
		this.appSecret = _appSecret;
		// The third argument asks the SDK to check the app signature.
		wxApiObject = WXAPIFactory.createWXAPI(context, appId, true);
		return wxApiObject.registerApp(appId);
	}
	
	public void unregister(){
		if(wxApiObject != null){
			wxApiObject.unregisterApp();
		}
	}
	
	public boolean sendReq(BaseReq req){
		if(wxApiObject != null){
			return wxApiObject.sendReq(req);
		}
		return false;
	}
	
	public boolean isWXAppInstalled(){
		if(wxApiObject != null){
			return wxApiObject.isWXAppInstalled();
		}
		return false;
	}

	public void handleIntent(Intent intent, IWXAPIEventHandler listener){
		if(wxApiObject != null){
			wxApiObject.handleIntent(intent, listener);
		}
	}

}
