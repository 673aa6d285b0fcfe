package com.evtenor.app.camorama.entity;

/**
 * The editor's filter values, each 0..1; 0.5 is neutral, as in the Encoder.
 */
public class FilterInfo {

	private float brightness = 0.5f;
	private float saturation = 0.5f;
	private float contrast = 0.5f;
	private float hue = 0.5f;
	private float beautify = 0.5f;
	private float sharpen = 0.5f;

	public float getBrightness() {
		return brightness;
	}
	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}
	public float getSaturation() {
		return saturation;
	}
	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}
	public float getContrast() {
		return contrast;
	}
	public void setContrast(float contrast) {
		this.contrast = contrast;
	}
	public float getHue() {
		return hue;
	}
	public void setHue(float hue) {
		this.hue = hue;
	}
	public float getBeautify() {
		return beautify;
	}
	public void setBeautify(float beautify) {
		this.beautify = beautify;
	}
	public float getSharpen() {
		return sharpen;
	}
	public void setSharpen(float sharpen) {
		this.sharpen = sharpen;
	}
}
