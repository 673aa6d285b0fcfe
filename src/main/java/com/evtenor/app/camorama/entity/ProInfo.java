package com.evtenor.app.camorama.entity;

/**
 * One cell of a live "pro" setting strip: which setting (type), the value sent to the camera
 * (key), and what the cell shows: a text, a string resource, or normal/pressed images.
 */
public class ProInfo {

	private int type;
	private int key;
	private String show;
	private int showRes;
	private int showImageNRes;
	private int showImagePRes;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getKey() {
		return key;
	}
	public void setKey(int key) {
		this.key = key;
	}
	public String getShow() {
		return show;
	}
	public void setShow(String show) {
		this.show = show;
	}
	public int getShowRes() {
		return showRes;
	}
	public void setShowRes(int showRes) {
		this.showRes = showRes;
	}
	public int getShowImageNRes() {
		return showImageNRes;
	}
	public void setShowImageNRes(int showImageNRes) {
		this.showImageNRes = showImageNRes;
	}
	public int getShowImagePRes() {
		return showImagePRes;
	}
	public void setShowImagePRes(int showImagePRes) {
		this.showImagePRes = showImagePRes;
	}
}
