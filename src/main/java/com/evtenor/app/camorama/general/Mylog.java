/*
 * Sends error-level messages to the Android log under one fixed tag.
 */
package com.evtenor.app.camorama.general;

import android.util.Log;

public class Mylog {

	private static final String TAG = "camorama";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
