/*
 * Summary of the current capture mode, filled by Menu.getModeInfo: mode id, name resource,
 * resolution, and optional interval and frame-rate strings that the isShow methods use to decide
 * visibility.
 */
package com.evtenor.app.camorama.entity;

public class SettingsModeEntity {

	private int modeId;
	private int modeNameRes;
	private String resolution;
	private String interval;
	private String rate;
	
	public int getModeId() {
		return modeId;
	}
	public void setModeId(int modeId) {
		this.modeId = modeId;
	}
	public int getModeNameRes() {
		return modeNameRes;
	}
	public void setModeNameRes(int modeNameRes) {
		this.modeNameRes = modeNameRes;
	}
	public String getResolution() {
		return resolution;
	}
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	/**
	 * A null, empty or whitespace-only interval counts as absent.
	 */
	public boolean isShowInterval() {
		if (this.interval != null && this.interval.trim().length() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Same rule for rate, which Menu.getModeInfo sets only in high-speed mode.
	 */
	public boolean isShowFrameRate() {
		if (this.rate != null && this.rate.trim().length() > 0)
			return true;
		else
			return false;
	}
	public String getInterval() {
		return interval;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}
	public String getRate() {
		return rate;
	}
	public void setRate(String rate) {
		this.rate = rate;
	}
}
