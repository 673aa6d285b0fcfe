package com.evtenor.app.camorama.entity;

/**
 * A range of camera file numbers: type 14 for JPG files, 15 for MP4 files.
 */
public class IndexEntity {

	private int type;
	private int min;
	private int max;

	public IndexEntity(int type, int min, int max) {
		this.type = type;
		this.min = min;
		this.max = max;
	}

	public int getType() {
		return type;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
