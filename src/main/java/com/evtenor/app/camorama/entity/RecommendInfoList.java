/*
 * Parses a paged file-list response. status and success are read from the top level. When status
 * is "0", the method steps into the "message" object to read fileList, paging data from "pm", and
 * "time". Otherwise "message" is kept as the error text.
 */
package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.localtask.http.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendInfoList {

	public List<RecommendInfo> mList; 
	public JSONObject jsonObject;
	public String status,success;
	public int pageNumber, totalCount;
	public String ts;
	public String errMessage;

	public void hydrateFromJson(JSONObject json) {
		jsonObject = json;
		
		
		if(json!=null&&json.has("status")) {
			status =  JSONUtil.optString(json, "status");
		}
		
		if(json!=null&&json.has("success")){
			success = JSONUtil.optString(json, "success");
		}

		// Only status "0" takes the success branch; a missing status is treated as failure.
		if("0".equals(status)){
			
			if(json!=null&&json.has("message")){
				try {
					// If "message" is not an object, the exception leaves json as the outer
					// object, so the lookups below read the top level.
					json = json.getJSONObject("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json != null && json.has("fileList")&&!json.isNull("fileList")) {
				JSONArray ja = json.optJSONArray("fileList");
				List<RecommendInfo> list = new ArrayList<RecommendInfo>(ja.length());
				RecommendInfo info;
				JSONObject jo;
				for (int i = 0; i < ja.length(); i++) {
					jo = ja.optJSONObject(i);
					info = new RecommendInfo();
					info.hydrateFromJson(jo);
					list.add(info);
				}
				// mList stays null when fileList is missing or null, and when present it is
				// read-only.
				mList = Collections.unmodifiableList(list);
			}
			if (json != null && json.has("pm")&&!json.isNull("pm")) {
				JSONObject jo;
				try {
					jo = json.getJSONObject("pm");
					// "pg" becomes pageNumber and "tn" becomes totalCount; a missing key leaves
					// the previous value.
					if(jo!=null&&jo.has("pg"))
						pageNumber = JSONUtil.optInt(jo, "pg");
					if(jo!=null&&jo.has("tn"))
						totalCount = JSONUtil.optInt(jo, "tn");
				} catch (JSONException e) {
					e.printStackTrace();
				}
								
			}
			if (json != null && json.has("time")&&!json.isNull("time")) {//get 'time' item on json object.
				ts = JSONUtil.optString(json, "time");
			}
		}else if(json!=null&&json.has("message")){
			errMessage = JSONUtil.optString(json, "message");
		}
		
	}

	
}
