/*
 * Snapshot of a GLRenderer's position, field of view, model, lens direction and six colour values.
 * GLViewSaveInfo stores and restores these snapshots by index.
 */
package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.renderview.GLRenderer;

public class SaveInfo {

	public int index;
	public float x;
	public float y;
	public float z;
	public float fovy;
	
	public int model;
	public int lensDir;
	public float hue;
	public float brightness;
	public float saturation;
	public float contrast;
	public float sharpen;
	public float beautify;

	public SaveInfo() {
		
	}
	
	/**
	 * The index is set from the model argument, while the model field is read from the renderer.
	 * GLViewSaveInfo looks entries up by index, so that argument is the key.
	 */
	public SaveInfo(GLRenderer glRenderer,int model) {
		this.index = model;
		this.x = glRenderer.getX();
		this.y = glRenderer.getY();
		this.z = glRenderer.getZ();
		this.fovy = glRenderer.getFovy();
		this.model = glRenderer.getModel();
		this.lensDir = glRenderer.getLensDir();		
		
		this.hue = glRenderer.getHue();
		this.brightness = glRenderer.getBrightness();
		this.saturation = glRenderer.getSaturation();
		this.contrast = glRenderer.getContrast();
		this.sharpen = glRenderer.getSharpen();
		this.beautify = glRenderer.getBeautify();
	}
}
