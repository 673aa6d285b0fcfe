/*
 * Parses one server reply into either picture or video page data held in public fields. Each
 * hydrate method stores the raw object, reads "status" and "success", and on status "0" steps into
 * the nested "message" object to build an unmodifiable list of PictureInfo from "fileList", page
 * totals from "pm" and a timestamp from "time"; on any other status it keeps "message" as the
 * error text. Both methods write status, success, errMessage and jsonObject, so calling both on
 * one instance leaves those from the later call, while the picture and video fields stay apart.
 */
package com.evtenor.app.camorama.wipetcloud;

import com.evtenor.app.camorama.localtask.http.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureInfoList {
	public String errMessage;
	public JSONObject jsonObject;
	public String status;
	public boolean isHasMore;
	public List<PictureInfo> mPictures;
	public List<PictureInfo> mVideos;
	/**
	 * Filled from "pm"."tn" and "pm"."pg"; each stays 0 when its key is absent.
	 */
	public int totalCount;
	public int pageNumber;
	public String success;
	/**
	 * Holds the reply's "time" value; PictureListView sends pictureTS back when it asks for the
	 * next page.
	 */
	public String pictureTS;
	public String videoTS;
	public boolean videoisHasMore;
	public int videototalCount;
	public int videopageNumber;

	public PictureInfoList() {

	}

	public void hydrateFromJson(JSONObject json) {
		jsonObject = json;
		// Status is read first because it chooses between the success branch and the error branch
		// below.
		if (json != null && json.has("status")) {
			status = JSONUtil.optString(json, "status");
		}
		if (json != null && json.has("success")) {
			success = JSONUtil.optString(json, "success");
		}
		if (status.equals("0")) {

			// On success the payload sits under "message", and from here json refers to that inner
			// object, so "fileList", "pm" and "time" are looked up inside it. If getJSONObject
			// throws, json stays the outer object and the lookups continue there.
			if (json != null && json.has("message")) {
				try {
					json = json.getJSONObject("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json != null && json.has("fileList")) {
				// A "fileList" that is JSON null leaves mPictures as it was rather than emptying
				// it.
				if (!json.isNull("fileList")) {

					JSONArray arr = json.optJSONArray("fileList");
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
					// An empty array gives an empty read-only list, not null.
					mPictures = Collections.unmodifiableList(hList);
				}
			}

			if (json != null && json.has("pm")) {
				if (json.optJSONObject("pm").has("tn")) {
					// Example: "pm":{"tn":25,"pg":2} gives totalCount 25 and pageNumber 2.
					totalCount = json.optJSONObject("pm").optInt("tn");
				}
				if (json.optJSONObject("pm").has("pg")) {
					pageNumber = json.optJSONObject("pm").optInt("pg");
				}
			}

			if (json != null && json.has("time")) {
				pictureTS = json.optString("time");
			}

		} else {
			if (json != null && json.has("message")) {

				// On failure "message" is read as the error string at the top level, not as an
				// object.
				errMessage = JSONUtil.optString(json, "message");
			}
		}
	}

	/**
	 * Same steps as hydrateFromJson, but fills mVideos, videoTS, videototalCount and
	 * videopageNumber, so one instance can carry a picture page and a video page side by side.
	 */
	public void hydrateFromJsonToVideo(JSONObject json) {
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
			if (json != null && json.has("fileList")) {
				if (!json.isNull("fileList")) {

					JSONArray arr = json.optJSONArray("fileList");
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
					mVideos = Collections.unmodifiableList(hList);
				}
			}

			if (json != null && json.has("time")) {
				videoTS = json.optString("time");
			}
			if (json != null && json.has("pm")) {
				if (json.optJSONObject("pm").has("tn")) {
					videototalCount = json.optJSONObject("pm").optInt("tn");
				}
				if (json.optJSONObject("pm").has("pg")) {
					videopageNumber = json.optJSONObject("pm").optInt("pg");
				}
			}

		} else {
			if (json != null && json.has("message")) {

				errMessage = JSONUtil.optString(json, "message");
			}
		}
	}
}
