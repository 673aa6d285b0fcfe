/*
 * Holds a user account record filled from a server JSON reply by hydrateFromJson. Because every
 * read goes through JSONUtil, each string field defaults to "" and each long to 0 when the key is
 * absent or JSON null.
 */
package com.evtenor.app.camorama.localtask.http;

import org.json.JSONObject;

public class User {
	public String id;
	public String user_login;
	public String user_nickname;
	public String password;
	public String first_login;
	public String email;
	public String mobile;
	public String gender;
	public String age;
	public String hobby;
	public long total_size;
	public long video_in_use;
	public long image_in_use;
	public String create_time;
	public String update_time;
	public String deadline;
	public long total_rest_size;

	public void hydrateFromJson(JSONObject json) {
		// The record may sit under message.map or directly under message. If message is present
		// but is not an object, json becomes null and every field takes its default, because
		// JSONUtil accepts a null object.
		if (json.has("message")) {
			JSONObject temp = json.optJSONObject("message");
			if (temp != null && temp.has("map")) {
				temp = temp.optJSONObject("map");
			}
			json = temp;
		}
		id = JSONUtil.optString(json, "id");
		user_login = JSONUtil.optString(json, "user_login");
		user_nickname = JSONUtil.optString(json, "user_nickname");
		password = JSONUtil.optString(json, "password");
		first_login = JSONUtil.optString(json, "first_login");
		email = JSONUtil.optString(json, "email");
		mobile = JSONUtil.optString(json, "mobile");
		gender = JSONUtil.optString(json, "gender");
		age = JSONUtil.optString(json, "age");
		hobby = JSONUtil.optString(json, "hobby");
		total_size = JSONUtil.optLong(json, "total_size");
		video_in_use = JSONUtil.optLong(json, "video_in_use");
		image_in_use = JSONUtil.optLong(json, "image_in_use");
		create_time = JSONUtil.optString(json, "create_time");
		update_time = JSONUtil.optString(json, "update_time");
		deadline = JSONUtil.optString(json, "deadline");
		total_rest_size = JSONUtil.optLong(json, "total_rest_size");
	}
}
