/*
 * Serializable, named set of six image adjustments: brightness, saturation, contrast, hue,
 * beautify and sharpen. All six start at 0.5. init sets that value, revert restores it, and
 * isChange compares against it.
 */
package com.evtenor.app.camorama.entity;

import java.io.Serializable;

public class EditorStateInfo implements Serializable{
	/**
	 * Fixed version id for Java serialization of saved states.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private float brightness;
	private float saturation;
	private float contrast;
	private float hue;
	private float beautify;
	private float sharpen;
	public EditorStateInfo(String name){
		this.name = name;
		init();
	}
	
	/**
	 * 0.5 is the neutral value that isChange treats as untouched, so both methods must agree on
	 * it.
	 */
	private void init(){
		this.brightness = 0.5f;
		this.saturation = 0.5f;
		this.contrast = 0.5f;
		this.hue = 0.5f;
		this.beautify = 0.5f;
		this.sharpen = 0.5f;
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
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void revert() {
		init();
	}
	
	/**
	 * Exact float comparison: a value set back to exactly 0.5f counts as unchanged, while
	 * 0.5000001f counts as changed.
	 */
	public boolean isChange(){
		return this.brightness!=0.5f||this.saturation!=0.5f
				||this.contrast!=0.5f||this.hue!=0.5f
				||this.beautify!=0.5f||this.sharpen!=0.5f;
	}
}
