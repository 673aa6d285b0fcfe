/*
 * Keeps a list of SaveInfo snapshots keyed by their index field and moves state between them and a
 * GLRenderer. setSaveInfo copies the renderer's current view and colour values into the matching
 * snapshot. changeSaveView writes a snapshot back into the renderer and tells the playback view
 * which model is now current.
 */
package com.evtenor.app.camorama.entity;

import com.evtenor.app.camorama.renderview.GLRenderer;
import com.evtenor.app.camorama.renderview.USPlayBackView;

import java.util.ArrayList;
import java.util.List;

public class GLViewSaveInfo {

	private List<SaveInfo> infoList = new ArrayList<SaveInfo>();
	private GLRenderer mGLRenderer;
	private USPlayBackView mUSPlayBackView;
	private Configs mConfigs;
	private int mTemplateID;
	
	/**
	 * Applies every entry whose index equals the argument. It sets model, lens direction, position
	 * and field of view first, then the six colour values, and the playback view is reset last
	 * with the snapshot's model.
	 */
	public void changeSaveView(int index) {
		for (int i = 0; i < infoList.size(); i++) {
			SaveInfo saveInfo = infoList.get(i);
			if (saveInfo.index == index) {
				mGLRenderer.setModel(saveInfo.model);
				mGLRenderer.setLensDir(saveInfo.lensDir);
				mGLRenderer.setXYZ(saveInfo.x, saveInfo.y, saveInfo.z);
				mGLRenderer.setFovy(saveInfo.fovy);
				
				mGLRenderer.setHue(saveInfo.hue);
				mGLRenderer.setBrightness(saveInfo.brightness);
				mGLRenderer.setSaturation(saveInfo.saturation);
				mGLRenderer.setContrast(saveInfo.contrast);
				mGLRenderer.setSharpen(saveInfo.sharpen);
				mGLRenderer.setBeautify(saveInfo.beautify);
				
				mUSPlayBackView.resetCurrentModel(saveInfo.model);
			}
		}
	}
	
	/**
	 * Entries are matched by comparing the pitch argument with SaveInfo.index. Each match is
	 * overwritten with the renderer's current values.
	 */
	public void setSaveInfo(int dir, int pitch, int model) {
		for (int i = 0; i < infoList.size(); i++) {
			SaveInfo saveInfo = infoList.get(i);
			if (saveInfo.index == pitch) {
				saveInfo.x = mGLRenderer.getX();
				saveInfo.y = mGLRenderer.getY();
				saveInfo.z = mGLRenderer.getZ();
				saveInfo.fovy = mGLRenderer.getFovy();
				saveInfo.model = mGLRenderer.getModel();
				saveInfo.lensDir = mGLRenderer.getLensDir();
				
				saveInfo.hue = mGLRenderer.getHue();
				saveInfo.brightness = mGLRenderer.getBrightness();
				saveInfo.saturation = mGLRenderer.getSaturation();
				saveInfo.contrast = mGLRenderer.getContrast();
				saveInfo.sharpen = mGLRenderer.getSharpen();
				saveInfo.beautify = mGLRenderer.getBeautify();
				// The entry was changed in place, so this stores the same object back at its
				// position.
				infoList.set(i, saveInfo);
			}
		}
	}
	
}
