/*
 * Callback for a finished HTTP request: a success flag and JSON.
 */
package com.evtenor.app.camorama.thirdpartylogin.core;

import org.json.JSONObject;

public interface IHttpResultListener {
	void didReceiveJsonData(Boolean success, JSONObject result);
}
