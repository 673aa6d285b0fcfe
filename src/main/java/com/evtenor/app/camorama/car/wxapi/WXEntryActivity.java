/*
 * Receives callbacks from the WeChat client: on creation and on every new intent it passes the
 * intent to the shared SDK instance, which dispatches to onReq or onResp here. An authorization
 * response hands its code to the login singleton, and the activity finishes after any response.
 */
package com.evtenor.app.camorama.car.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.evtenor.app.camorama.thirdpartylogin.weixin.WXLogin;
import com.evtenor.app.camorama.thirdpartylogin.weixin.WXSDKInstance;

/**
 * 微信客户端回调activity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WXSDKInstance.getInstance().handleIntent(this.getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An already running instance gets later callbacks through this intent, so it is
		// dispatched the same way as the one from onCreate.
		WXSDKInstance.getInstance().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		System.out.println();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only authorization responses carry a code; the code is forwarded without looking at the
		// response's error fields.
		if (resp instanceof SendAuth.Resp) {
			String code = ((SendAuth.Resp)resp).code;
			
			WXLogin.getInstance().requestCodeSuccess(code);

		}
		// Finishes for every response type, since the activity sets no content of its own.
		WXEntryActivity.this.finish();
	}
}
