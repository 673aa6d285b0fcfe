package com.evtenor.app.camorama.entity;

/**
 * A touch position. clean() zeroes it; y == 0 then reads as "no point recorded".
 */
public class Point {

	public float x;
	public float y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void clean() {
		x = 0;
		y = 0;
	}
}
