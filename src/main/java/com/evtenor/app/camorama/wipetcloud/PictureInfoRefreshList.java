/*
 * Parses a paged file-list reply into one unmodifiable list of PictureInfo plus page totals. On
 * status "0" it steps into the "message" object for "fileList" and "pm"; otherwise it keeps
 * "message" as the error string.
 */
package com.evtenor.app.camorama.wipetcloud;

import com.evtenor.app.camorama.localtask.http.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureInfoRefreshList {
	public String errMessage;
	public JSONObject jsonObject;
	public String status;
	public boolean isHasMore;
	public List<PictureInfo> mList;
	public int totalCount;
	public int pageNumber;
	public String success;
	public String mTS;

	public PictureInfoRefreshList() {

	}

	public void hydrateFromJson(JSONObject json) {
		jsonObject = json;
		if (json != null && json.has("status")) {
			status = JSONUtil.optString(json, "status");
		}
		if (json != null && json.has("success")) {
			success = JSONUtil.optString(json, "success");
		}
		if (status.equals("0")) {

			if (json != null && json.has("message")) {
				try {
					json = json.getJSONObject("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The key must be present and not JSON null; otherwise mList keeps its earlier value,
			// which is null on a fresh instance.
			if (json != null && json.has("fileList") && !json.isNull("fileList")) {

				JSONArray arr = json.optJSONArray("fileList");
				List<PictureInfo> hList = new ArrayList<PictureInfo>(
						arr.length());
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i); // NOTE: opt
															// versions DO MORE
															// LIBERAL PARSING
															// (not strict)
					PictureInfo host = new PictureInfo();
					host.hydrateFromJson(obj);
					hList.add(host);
				}
				mList = Collections.unmodifiableList(hList);
			}

			// totalCount and pageNumber stay 0 when "pm" or its "tn" and "pg" keys are missing.
			if (json != null && json.has("pm")) {
				if (json.optJSONObject("pm").has("tn")) {
					totalCount = json.optJSONObject("pm").optInt("tn");
				}
				if (json.optJSONObject("pm").has("pg")) {
					pageNumber = json.optJSONObject("pm").optInt("pg");
				}
			}

		} else {
			if (json != null && json.has("message")) {

				errMessage = JSONUtil.optString(json, "message");
			}
		}
	}
}
