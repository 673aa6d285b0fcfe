package com.evtenor.app.camorama.thirdpartylogin.core;

/**
 * Share callbacks. Codes in didShareFinished: 0 shared; 1002 authorisation failed; 1006 the post
 * failed.
 */
public interface IShareListener {
	void didShareFinished(int code);

	void requestShowProgressDialog();

	void requestDismissProgressDialog();
}
