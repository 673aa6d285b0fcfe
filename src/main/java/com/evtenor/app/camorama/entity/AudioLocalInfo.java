package com.evtenor.app.camorama.entity;

/**
 * An entry of the local music browser: an audio file (isVideo() true) or a folder (false) inside
 * dir.
 */
public class AudioLocalInfo {

	private String name;
	private String dir;
	private String size;
	private boolean video;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public boolean isVideo() {
		return video;
	}
	public void setVideo(boolean video) {
		this.video = video;
	}
	public String getPath() {
		return dir + "/" + name;
	}
}
