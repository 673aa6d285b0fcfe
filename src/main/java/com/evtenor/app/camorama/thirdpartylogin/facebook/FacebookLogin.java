/*
 * login stores the listener and registers this object with LoginManager; the SDK then calls
 * onSuccess, onCancel or onError. Every path ends in requestDidFinish, which closes the progress
 * dialog and then reports the code. One listener field is shared and each login call replaces it,
 * so the outcome of an earlier sign-in still running is reported to the newer listener.
 */
package com.evtenor.app.camorama.thirdpartylogin.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtenor.app.camorama.thirdpartylogin.core.BaseLogin;
import com.evtenor.app.camorama.thirdpartylogin.core.ILoginListener;
import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton for Facebook sign-in: LoginManager asks for the public profile, its
 * result comes back through onActivityResult, then the Graph API gives the user's id, name and
 * picture.
 */
public class FacebookLogin extends BaseLogin implements FacebookCallback<LoginResult> {

	/**
	 * Created eagerly when the class loads.
	 */
	private static FacebookLogin instance = new FacebookLogin();
	/**
	 * The listener from the latest login call; all callbacks report to it.
	 */
	protected ILoginListener loginListener;
	private CallbackManager callbackManager;

	public static FacebookLogin getInstance() {
		return instance;
	}

	/**
	 * The SDK is started on first use, with the application id from the manifest.
	 */
	static void initSDK(Activity activity) {
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(activity.getApplicationContext());
		}
	}

	@Override
	public boolean login(Activity activity, ILoginListener listener) {
		loginListener = listener;
		initSDK(activity);
		// Created and registered only on the first login, so later calls reuse it; until then
		// onActivityResult does nothing.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, this);
		}
		// requestWillStart comes before the progress dialog is shown.
		if (loginListener != null) {
			loginListener.requestWillStart();
		}
		if (loginListener != null) {
			loginListener.requestShowProgressDialog();
		}
		// Returns true as soon as the dialog is started; the outcome comes later through
		// onActivityResult and the callbacks below.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests are ignored by the callback manager.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		// A second request uses the granted token to fetch the profile; a failure there reaches
		// didReceiveUserInfo as a null object.
		GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						didReceiveUserInfo(object);
					}
				});
		Bundle parameters = new Bundle();
		// picture.type(large) yields the nested picture.data.url read in didReceiveUserInfo.
		parameters.putString("fields", "id,name,picture.type(large)");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * The user closed the dialog: no authorisation.
	 */
	@Override
	public void onCancel() {
		requestDidFinish(1001, null);
	}

	@Override
	public void onError(FacebookException error) {
		// Every SDK error is reported as 1002.
		requestDidFinish(1002, null);
	}

	private void didReceiveUserInfo(JSONObject result) {
		// A null object or any missing field gives 1003; only open_id, nick_name and head_img are
		// filled.
		if (result != null) {
			try {
				LoginResultModel model = new LoginResultModel();
				model.open_id = result.getString("id");
				model.nick_name = result.getString("name");
				model.head_img = result.getJSONObject("picture").getJSONObject("data").getString("url");
				requestDidFinish(0, model);
				return;
			} catch (JSONException e) {
				// reported below
			}
		}
		requestDidFinish(1003, null);
	}

	/**
	 * The dialog is dismissed before the code is reported, so the listener can show new UI
	 * straight away.
	 */
	private void requestDidFinish(int code, LoginResultModel model) {
		if (loginListener != null) {
			loginListener.requestDismissProgressDialog();
		}
		if (loginListener != null) {
			loginListener.requestDidFinish(code, model);
		}
	}
}
