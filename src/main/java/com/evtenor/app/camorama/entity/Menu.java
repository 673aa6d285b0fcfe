/*
 * Holds a device menu as a flat list of MenuItem nodes that form a tree through parentId.
 * Top-level modes have parent 0, a mode's first child is the group whose children are its options,
 * and valid == 1 marks the selected item in a group. hydrateFromJsonForMenu builds the list. The
 * query methods scan it in order and take the first match, and setMode changes the selection
 * within one group. A separate set of exposure fields is filled from plain text by
 * hydrateFromJsonForImageSetting or copied from another Menu.
 */
package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu {

	
	/**
	 * Parent ids of the top-level groups; items under PARENT_ID_MODE are modes, items under
	 * PARENT_ID_SCENE are scenes.
	 */
	public static final int PARENT_ID_MODE = 0;
	public static final int PARENT_ID_SCENE = 60;
	public static final int MODE_VIDEO = 10;
	public static final int MODE_PHOTO = 20;
	public static final int MODE_CONTINUES = 30;
	public static final int MODE_TIME_LAPSE = 40;
	public static final int MODE_HIGH_SPEED = 50;
	public static final int MODE_DEBUG = 70;
	public static final int MODE_LIVE = 80;
	
	/**
	 * Parent ids of option groups used by the resolution, interval and frame-rate queries below.
	 */
	public static final int RESOLUTION_VIDEO = 110;
	public static final int RESOLUTION_PHOTO = 210;
	public static final int RESOLUTION_CONTINUES = 310;
	public static final int RESOLUTION_TIME_LAPSE = 410;
	public static final int INTERVAL_TIME_LAPSE = 420;
	public static final int RESOLUTION_HIGH_SPEED = 510;
	public static final int INTERVAL_FRAME_RATE = 520;
	public static final int INTERVAL_CONTINUES = 320;
	public static final int INTERVAL_CONTINUES_1S = 3210;
	
	
	public static final String FLAG_IDLE = "0";
	public static final String FLAG_VIDEO = "1";
	public static final String FLAG_PHOTO ="2";
	public static final String FLAG_CONTINUES = "4";
	public static final String FLAG_TIME_LAPSE = "8";
	public static final String FLAG_HIGH_SPEED = "16";
	
	
	private List<MenuItem> list;

	/**
	 * Set from getScene after each menu parse: the id of the selected scene, or 0 when none is
	 * selected.
	 */
	public int wb_mode;
	
	/**
	 * Exposure values filled by hydrateFromJsonForImageSetting or loadProValue, separate from the
	 * item list.
	 */
	public int ae_metering_mode;
	public int ae_enable;
	public int sensor_gain;
	public String sensor_shutter;
	public int ae_target_ratio;
	public int backlight_comp_enable;

	/**
	 * The list is replaced before parsing, so a null string leaves it empty. A JSONException keeps
	 * only the items parsed before it and skips the wb_mode update. Every other query needs this
	 * method to have run, because list is only created here.
	 */
	public void hydrateFromJsonForMenu(String s) {
		list = new ArrayList<MenuItem>();
		JSONObject json;
		if (s != null) {
			try {
				json = new JSONObject(s);
				if(json.has("menu")){
					JSONArray ja = json.optJSONArray("menu");
					JSONObject jo;
					MenuItem item;
					for (int i = 0; i < ja.length(); i++) {
						jo = ja.optJSONObject(i);
						item = new MenuItem();
						item.hydrateFromJson(jo);
						list.add(item);
					}
					
					wb_mode  = getScene();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean hydrateFromJsonForImageSetting(String s) {
		if (Utils.isNotEmpty(s)) {
			// Newlines, "dB" and "seconds" all become commas, so each value ends at the same
			// delimiter. For example, "...6dB\nae_enable..." becomes "...6,,ae_enable...".
			s = s.replaceAll("\n", ",");
			s = s.replaceAll("dB", ",");
			s = s.replaceAll("seconds", ",");
			
			ae_metering_mode = Utils.getImageSettingIntValue(s,
					"ae_metering_mode", ",");
			ae_enable = Utils.getImageSettingIntValue(s, "ae_enable", ",");
			sensor_gain = Utils.getImageSettingIntValue(s, "sensor_gain", ",");
			sensor_shutter = Utils.getImageSettingStringValue(s,
					"sensor_shutter", ",");
			ae_target_ratio = Utils.getImageSettingIntValue(s,
					"ae_target_ratio", ",");
			backlight_comp_enable = Utils.getImageSettingIntValue(s,
					"backlight_comp_enable", ",");
			
			// Success depends only on sensor_shutter being non-empty; the integer fields are
			// assigned either way.
			if (Utils.isNotEmpty(sensor_shutter))
				return true;
		}
		return false;
	}

	/**
	 * Copies only the six exposure fields; the item list and wb_mode are left as they are, and a
	 * null argument changes nothing.
	 */
	public void loadProValue(Menu m) {
		if (m != null) {
			ae_metering_mode = m.ae_metering_mode;
			ae_enable = m.ae_enable;
			sensor_gain = m.sensor_gain;
			sensor_shutter = m.sensor_shutter;
			ae_target_ratio = m.ae_target_ratio;
			backlight_comp_enable = m.backlight_comp_enable;
		}
	}

	/**
	 * Id of the first selected top-level item, or 0 when no mode is marked valid.
	 */
	public int getMode() {
		int result = 0;
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == PARENT_ID_MODE && item.getValid() == 1) {
				result = item.getId();
				break;
			}
		}
		return result;
	}
	
	/**
	 * The resolution always gets "S" appended, so a missing resolution yields "S". The interval is
	 * filled only for continuous mode and the frame rate only for high-speed mode, which is what
	 * makes SettingsModeEntity show them.
	 */
	public SettingsModeEntity getModeInfo() {
		SettingsModeEntity result = new SettingsModeEntity();
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == PARENT_ID_MODE && item.getValid() == 1) {
				result.setModeId(item.getId());
				result.setModeNameRes(item.getNameRes());
				break;
			}
		}
		
		result.setResolution(getResolution(result.getModeId())+"S");
		
		if (result.getModeId() == MODE_CONTINUES) {
			result.setInterval(getIntervalContinues());
		}

		if (result.getModeId() == MODE_HIGH_SPEED) {
			result.setRate(getFrameRate());
		}
		
		return result;
	}

	public int getScene() {
		int result = 0;
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == PARENT_ID_SCENE && item.getValid() == 1) {
				result = item.getId();
				break;
			}
		}
		return result;
	}

	/**
	 * Two steps: the first item under the mode gives the group id, then the selected item under
	 * that group gives the name. For example, if mode 10's first child has id 110, the result is
	 * the name of the valid item whose parent is 110. If the mode has no children, id stays 0 and
	 * the selected mode's own name is returned.
	 */
	public String getResolution(int mode) {
		String result = "";
		int id = 0;
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == mode) {
				id  = item.getId();
				break;
			}
		}
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == id && item.getValid() == 1) {
				result = item.getName();
				break;
			}
		}
		return result;
	}

	public String getIntervalContinues() {
		String result = "";
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == Menu.INTERVAL_CONTINUES && item.getValid() == 1) {
				result = item.getName();
				break;
			}
		}
		return result;
	}

	public String getFrameRate() {
		String result = "";
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == Menu.INTERVAL_FRAME_RATE && item.getValid() == 1) {
				result = item.getName();
				break;
			}
		}
		return result;
	}

	
	/**
	 * Works like a radio group: every item under parentId is cleared except menuId. If menuId is
	 * not in that group, the whole group ends up unselected.
	 */
	public void setMode(int menuId, int parentId) {
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == parentId) {
				if (item.getId() == menuId) {
					item.setValid(1);
				} else {
					item.setValid(0);
				}
				list.set(i, item);
			}
		}
	}

	/**
	 * Returns top-level items whether or not they are selected, but leaves out ids 60, 70, 80 and
	 * 40 (scene, debug, live and time-lapse).
	 */
	public List<MenuItem> getModeList() {
		List<MenuItem> result = new ArrayList<MenuItem>();
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == PARENT_ID_MODE && item.getId() != PARENT_ID_SCENE&&item.getId() != MODE_DEBUG&&item.getId() != MODE_LIVE&&item.getId() != MODE_TIME_LAPSE) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Uses the same group lookup as getResolution. If the mode has no children, id stays 0 and
	 * every top-level item is returned.
	 */
	public List<MenuItem> getResolutionList(int mode) {
		List<MenuItem> result = new ArrayList<MenuItem>();
		int id = 0;
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == mode) {
				id  = item.getId();
				break;
			}
		}
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == id) {
				result.add(item);
			}
		}
		return result;
	}

	public List<MenuItem> getIntervalContinuesList() {
		List<MenuItem> result = new ArrayList<MenuItem>();
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			// The 1-second continuous interval (3210) is kept in the menu but never offered in
			// this list.
			if (item.getParentId() == Menu.INTERVAL_CONTINUES && item.getId() != Menu.INTERVAL_CONTINUES_1S ) {
				result.add(item);
			}
		}
		return result;
	}

	public List<MenuItem> getFrameRateList() {
		List<MenuItem> result = new ArrayList<MenuItem>();
		MenuItem item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.getParentId() == Menu.INTERVAL_FRAME_RATE) {
				result.add(item);
			}
		}
		return result;
	}

}
