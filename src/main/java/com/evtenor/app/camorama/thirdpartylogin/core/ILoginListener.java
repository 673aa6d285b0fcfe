package com.evtenor.app.camorama.thirdpartylogin.core;

/**
 * Sign-in callbacks. Codes in requestDidFinish: 0 signed in (model set); 1001 no authorisation
 * code; 1002 token or authorisation failed; 1003 the user's profile could not be read. The model
 * is null for every code but 0.
 */
public interface ILoginListener {
	void requestWillStart();

	void requestShowProgressDialog();

	void requestDismissProgressDialog();

	void requestDidFinish(int code, LoginResultModel model);
}
