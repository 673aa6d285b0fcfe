package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.R;

import org.json.JSONObject;

/**
 * One node of the camera menu. valid == 1 marks the selected item among its siblings.
 */
public class MenuItem {

	private int id;
	private int parentId;
	private String name;
	private int valid;

	public MenuItem() {
	}

	public void hydrateFromJson(JSONObject jo) {
		id = jo.optInt("id");
		parentId = jo.optInt("parent_id");
		name = jo.optString("name");
		valid = jo.optInt("valid");
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}

	/**
	 * The string shown for a mode; 0 for every other item.
	 */
	public int getNameRes() {
		switch (id) {
		case Menu.MODE_VIDEO:
			return R.string.video;
		case Menu.MODE_PHOTO:
			return R.string.photo;
		case Menu.MODE_CONTINUES:
			return R.string.continues;
		case Menu.MODE_TIME_LAPSE:
			return R.string.timelapse;
		case Menu.MODE_HIGH_SPEED:
			return R.string.highspeed;
		default:
			return 0;
		}
	}
}
