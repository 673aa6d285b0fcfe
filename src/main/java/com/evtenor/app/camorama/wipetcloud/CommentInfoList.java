/*
 * Parses one page of a comment list reply into a flat list of CommentInfo plus paging data. A
 * status of "0" marks success, and the object under message is then searched for commentsList, pm
 * and time. Any other status stores message as errMessage. Replies nested in each comment's clist
 * are added depth first, right after their parent.
 */
package com.evtenor.app.camorama.wipetcloud;

import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentInfoList {
	public List<CommentInfo> list = new ArrayList<CommentInfo>();
	public String ts;
	public String status;
	public JSONObject jsonObject;
	public int totalCount;
	public int pageNumber;
	public String success;
	public String errMessage;

	public List<CommentInfo> getList() {
		return list;
	}

	public void hydrateFromJson(JSONObject json) {
		this.jsonObject = json;

		if (json != null && json.has("status")) {
			this.status = JSONUtil.optString(json, "status");
		}

		if (json != null && json.has("success")) {
			this.success = JSONUtil.optString(json, "success");
		}

		// A missing status stays null, so the reply takes the error branch.
		if ("0".equals(status)) {
			if (json != null && json.has("message")) {
				try {
					// If message is not an object, the exception is caught and the outer object is
					// searched instead.
					json = json.getJSONObject("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (json != null && json.has("commentsList")) {
				if (!json.isNull("commentsList")) {
					JSONArray jsonArray = json.optJSONArray("commentsList");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject entry = jsonArray.optJSONObject(i);
						CommentInfo info = new CommentInfo();
						info.hydrateFromJson(entry);
						list.add(info);

						// Example: comment A with children B, which holds C, and D yields the list
						// A, B, C, D.
						getChild(info.getClist());

					}
				}

			}

			// "pm": "tn" is the total record count, "pg" is the page number
			if (json != null && json.has("pm")) {
				if (json.optJSONObject("pm").has("tn")) {
					// A missing tn or pg leaves the default value 0.
					this.totalCount = json.optJSONObject("pm").optInt("tn");
				}

				if (json.optJSONObject("pm").has("pg")) {
					this.pageNumber = json.optJSONObject("pm").optInt("pg");
				}
			}

			if (json != null && json.has("time")) {
				String time = json.optString("time");
				this.ts = time;
			}
		} else if (json != null && json.has("message")) {
			errMessage = JSONUtil.optString(json, "message");
		}
	}

	private void getChild(String strObject) {
		// Empty or null text skips parsing. Text that is not a JSON array is logged and skipped,
		// dropping only that subtree.
		if(Utils.isNotEmpty(strObject)){
			
			try {
				JSONArray arr = new JSONArray(strObject);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.optJSONObject(i);
					CommentInfo infoChild = new CommentInfo();
					infoChild.hydrateFromJson(item);
					list.add(infoChild);

					getChild(infoChild.getClist());

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
