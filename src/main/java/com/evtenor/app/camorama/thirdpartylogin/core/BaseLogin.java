package com.evtenor.app.camorama.thirdpartylogin.core;

import android.app.Activity;
import android.content.Intent;

/**
 * One sign-in provider. The outcome reaches the listener later, through requestDidFinish.
 */
public abstract class BaseLogin {

	public abstract boolean login(Activity activity, ILoginListener listener);

	/**
	 * Providers whose sign-in runs in another activity take its result here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
