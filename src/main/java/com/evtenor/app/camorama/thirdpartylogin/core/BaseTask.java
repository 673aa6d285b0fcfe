package com.evtenor.app.camorama.thirdpartylogin.core;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Network task of a sign-in provider: the parameters start with the listener, the result is a
 * Boolean.
 */
public abstract class BaseTask extends AsyncTask<Object, Object, Object> {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	protected String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}
}
