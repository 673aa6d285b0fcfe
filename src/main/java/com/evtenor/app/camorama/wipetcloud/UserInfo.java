/*
 * Holds a user profile parsed from a server JSON reply. hydrateFromJson reads status and success
 * at the top level. When status is "0" it descends through the message and user_info objects and
 * copies each key present there into the matching field. Otherwise it stores the top-level message
 * text as errMessage. Keys that are absent leave their fields untouched.
 */
package com.evtenor.app.camorama.wipetcloud;

import com.evtenor.app.camorama.localtask.http.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	/**
	 * All text fields stay null until a reply that contains them is hydrated.
	 */
	public String status, success, errMessage, age, user_login, avatar, hobby,
			password, visitor, id, update_time, email,
			create_time, gender, deadline, first_login, mobile, login_type;
	public String lock_num, check_level, panoramic_logo;
	/**
	 * Storage figures are read as longs and default to zero when missing.
	 */
	public long image_in_use, video_in_use, total_size;
	public String user_nickname;

	public void hydrateFromJson(JSONObject json) {
		if (json != null && json.has("status")) {
			status = JSONUtil.optString(json, "status");
		}
		if (json != null && json.has("success")) {
			success = JSONUtil.optString(json, "success");
		}

		// Example: {"status":"0","message":{"user_info":{"id":"7"}}} takes this branch and sets id
		// to "7"; any other status string goes to the error branch.
		if (status.equals("0")) {
			if (json != null && json.has("message")) {
				try {
					// If message is not an object, the exception is caught and json stays at the
					// top level, so the lookups below read from the outer object instead.
					json = json.getJSONObject("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json != null && json.has("user_info")) {
				try {
					// Same fallback: without a nested user_info object, fields are read from
					// whatever level json currently points at.
					json = json.getJSONObject("user_info");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (json != null && json.has("user_login")) {
				user_login = JSONUtil.optString(json, "user_login");
			}
			if (json != null && json.has("avatar")) {
				avatar = JSONUtil.optString(json, "avatar");
			}
			if (json != null && json.has("hobby")) {
				hobby = JSONUtil.optString(json, "hobby");
			}
			if (json != null && json.has("user_nickname")) {
				user_nickname = JSONUtil.optString(json, "user_nickname");
			}
			if (json != null && json.has("lock_num")) {
				lock_num = JSONUtil.optString(json, "lock_num");
			}
			if (json != null && json.has("check_level")) {
				check_level = JSONUtil.optString(json, "check_level");
			}
			if (json != null && json.has("image_in_use")) {
				image_in_use = JSONUtil.optLong(json, "image_in_use");
			}
			if (json != null && json.has("password")) {
				password = JSONUtil.optString(json, "password");
			}
			if (json != null && json.has("visitor")) {
				visitor = JSONUtil.optString(json, "visitor");
			}
			if (json != null && json.has("id")) {
				id = JSONUtil.optString(json, "id");
			}
			if (json != null && json.has("update_time")) {
				update_time = JSONUtil.optString(json, "update_time");
			}
			if (json != null && json.has("video_in_use")) {
				video_in_use = JSONUtil.optLong(json, "video_in_use");
			}
			if (json != null && json.has("total_size")) {
				total_size = JSONUtil.optLong(json, "total_size");
			}
			if (json != null && json.has("email")) {
				email = JSONUtil.optString(json, "email");
			}
			if (json != null && json.has("age")) {
				age = JSONUtil.optString(json, "age");
			}
			if (json != null && json.has("create_time")) {
				create_time = JSONUtil.optString(json, "create_time");
			}
			if (json != null && json.has("gender")) {
				gender = JSONUtil.optString(json, "gender");
			}
			if (json != null && json.has("deadline")) {
				deadline = JSONUtil.optString(json, "deadline");
			}
			if (json != null && json.has("first_login")) {
				first_login = JSONUtil.optString(json, "first_login");
			}
			if (json != null && json.has("mobile")) {
				mobile = JSONUtil.optString(json, "mobile");
			}
			if (json != null && json.has("login_type")) {
				login_type = JSONUtil.optString(json, "login_type");
			}
			// The server key diylogo fills panoramic_logo.
			if (json != null && json.has("diylogo")) {
				panoramic_logo = JSONUtil.optString(json, "diylogo");
			}
		} else {
			if (json != null && json.has("message")) {
				// On a non-zero status, message is read as plain text, not as a nested object.
				errMessage = JSONUtil.optString(json, "message");
			}
		}
	}
}
