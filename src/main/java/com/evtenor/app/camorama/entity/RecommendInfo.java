/*
 * One entry of a remote file list, parsed from a JSON object. Every key is read as a string
 * through JSONUtil except file_size, which is read as a long, and the source object is kept in
 * jsonObject. getLocalPath maps the entry to a local path based on show_name.
 */
package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.JSONUtil;

import org.json.JSONObject;

public class RecommendInfo {

	public JSONObject jsonObject;
	public String id, column_id, title, author, file_name, show_name,
			thumbnail, upload_time, delete_flag, is_recommend,
			file_type, dl_num, show_url, is_normal;
	public long file_size;

	public void hydrateFromJson(JSONObject json) {
		jsonObject = json;
		id = JSONUtil.optString(json, "id");
		column_id = JSONUtil.optString(json, "column_id");
		title = JSONUtil.optString(json, "title");
		author = JSONUtil.optString(json, "author");
		file_name = JSONUtil.optString(json, "file_name");
		show_name = JSONUtil.optString(json, "show_name");
		thumbnail = JSONUtil.optString(json, "thumbnail");
		file_size = JSONUtil.optLong(json, "file_size");
		upload_time = JSONUtil.optString(json, "upload_time");
		delete_flag = JSONUtil.optString(json, "delete_flag");
		is_recommend = JSONUtil.optString(json, "is_recommend");
		file_type = JSONUtil.optString(json, "file_type");
		dl_num = JSONUtil.optString(json, "dl_num");
		show_url = JSONUtil.optString(json, "show_url");
		is_normal = JSONUtil.optString(json, "is_normal");
	}

	/**
	 * An is_normal value of exactly "1" selects the shared-video location; anything else,
	 * including null, selects the general file path. Both use show_name.
	 */
	public String getLocalPath(){
		if( "1".equals(is_normal)){
			return Utils.getShareVidePath(show_name);
		}else{
			return Utils.getFilePath(show_name);
		}
			
	}
	
}
