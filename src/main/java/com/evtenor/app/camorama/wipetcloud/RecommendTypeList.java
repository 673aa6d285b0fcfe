/*
 * Parses a reply listing recommendation types, each read into a PictureInfo. On status "0" it
 * steps into "message" and builds an unmodifiable mTypes from "typeList"; otherwise "message"
 * becomes errMessage.
 */
package com.evtenor.app.camorama.wipetcloud;

import com.evtenor.app.camorama.localtask.http.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendTypeList {
	public String errMessage;
	public JSONObject jsonObject;
	public String status;
	public List<PictureInfo> mTypes;
	public String success;

	public RecommendTypeList() {

	}

	public void hydrateFromJson(JSONObject json) {
		jsonObject = json;
		if (json != null && json.has("status")) {
			status = JSONUtil.optString(json, "status");
		}
		if (json != null && json.has("success")) {
		    success = JSONUtil.optString(json, "success");
		}
		// Comparing from the literal side sends a reply with no "status" to the error branch
		// instead of throwing.
		if ("0".equals(status)) {

			if (json != null && json.has("message")) {
				try {
					// If this throws, json stays the outer object and "typeList" is looked up
					// there.
					json = json.getJSONObject("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json != null && json.has("typeList")) {				
				// A JSON-null typeList leaves mTypes null.
				if(!json.isNull("typeList"))
				{

					JSONArray arr = json.optJSONArray("typeList");
					List<PictureInfo> hList = new ArrayList<PictureInfo>(
							arr.length());
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.optJSONObject(i); // NOTE: opt
																// versions DO
																// MORE LIBERAL
																// PARSING (not
																// strict)
						PictureInfo host = new PictureInfo();
						host.hydrateFromJson(obj);
						hList.add(host);
					}
					mTypes = Collections.unmodifiableList(hList);

				}
		
			}

		} else {
			if (json != null && json.has("message")) {

				errMessage = JSONUtil.optString(json, "message");
			}
		}
	}

}
