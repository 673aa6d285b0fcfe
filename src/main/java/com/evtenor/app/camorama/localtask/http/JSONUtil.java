/*
 * Null-tolerant readers for org.json objects and arrays. They return a fixed default (empty
 * string, null or zero) when the container is null or the value is missing or JSON null. Two
 * further helpers wrap a JSONObject as a UTF-8 request entity and merge two arrays of objects into
 * one JSON array string.
 */
package com.evtenor.app.camorama.localtask.http;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	public static String optString(JSONObject obj, String key) {
		if (obj == null)
			return "";
		// isNull is true both for a missing key and for JSON null, so both give the empty string.
		if (!obj.isNull(key)) {
			return obj.optString(key);
		} else {
			return "";
		}
	}
	
	public static String optString(JSONArray obj,int index) {
		if (obj == null)
			return "";
		if (!obj.isNull(index)) {
			return obj.optString(index);
		} else {
			return "";
		}
	}

	public static Date optDate(JSONObject obj, String key) {
		if (obj == null)
			return null;
		// optLong gives 0 both for a missing key and for an explicit 0, so epoch zero cannot be
		// told apart from absence and maps to null.
		long ms = obj.optLong(key);
		return 0L == ms ? null : new Date(ms);
	}

	public static Double optDouble(JSONObject obj, String key) {
		if (obj == null)
			return null;
		if (obj.isNull(key)) {
			return null;
		} else {
			return obj.optDouble(key);
		}
	}

	public static long optLong(JSONObject obj, String key) {
		if (obj == null)
			return 0L;
		if (obj.isNull(key)) {
			return 0L;
		} else {
			return obj.optLong(key);
		}
	}

	public static int optInt(JSONObject obj, String key) {
		if (obj == null)
			return 0;
		if (obj.isNull(key)) {
			return 0;
		} else {
			return obj.optInt(key);
		}
	}

	public static HttpEntity toHttpEntity(JSONObject obj) {
		try {
			return new StringEntity(obj.toString(), HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("No UTF-8 encoding available.");
		}
	}

	public static String joinJSONArray(JSONArray inputJson, JSONArray reportJson) {
		// Builds the text by hand: inputJson's objects joined by commas, then a comma only if
		// reportJson has elements, then reportJson's objects, all inside brackets. For example,
		// [a] and [b,c] give "[a,b,c]". A null array or an element that is not an object throws,
		// which returns null.
		try {
			StringBuffer jsonString = new StringBuffer();
			int inputJsonLength = inputJson.length();
			for (int i = 0; i < inputJsonLength; i++) {
				JSONObject jo = (JSONObject) inputJson.get(i);
				if (i == inputJsonLength - 1)
					jsonString.append(jo.toString());
				else
					jsonString.append(jo.toString()).append(",");
			}
			
			int reportJsonLength = reportJson.length();
			if (reportJsonLength > 0)
				jsonString.append(",");
			for (int i = 0; i < reportJsonLength; i++) {
				JSONObject jo = (JSONObject) reportJson.get(i);
				if (i == reportJsonLength - 1)
					jsonString.append(jo.toString());
				else
					jsonString.append(jo.toString()).append(",");
			}
			jsonString.insert(0,"[");
			jsonString.append("]");
			return jsonString.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
