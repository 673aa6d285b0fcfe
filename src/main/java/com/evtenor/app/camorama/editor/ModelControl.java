/*
 * Drives the renderer's model, lens direction, position and fovy from keyframes according to a
 * playback time. With two or more keyframes, updateModelData interpolates position and fovy
 * linearly between the pair around curTime when both frames share model and lens direction;
 * otherwise it holds the pair's first frame. When no pair surrounds the time, it pins to the first
 * or the last keyframe. With exactly one keyframe, its raw modelState is applied once. Both
 * setKeyFrames and setGLRender must be called before updates take effect.
 */
package com.evtenor.app.camorama.editor;

import com.evtenor.app.camorama.encoder.KeyFrame;
import com.evtenor.app.camorama.encoder.KeyFrames;
import com.evtenor.app.camorama.renderview.GLRenderer;

import java.util.List;

public class ModelControl {
	private KeyFrames mKeyFrames = null;
	private GLRenderer mRender = null;
	/**
	 * Makes the single-keyframe state apply only once; setKeyFrames and setInitModelState clear
	 * it.
	 */
	private boolean mSetModelState = false;
	private boolean mSetFirstModel = false;
	/**
	 * Stops the last keyframe from being applied again on every call after the end; it is cleared
	 * whenever the time falls inside a pair.
	 */
	private boolean mSetLastModel = false;

	public ModelControl() {

	}

	public void setGLRender(GLRenderer render) {
		mRender = render;
	}

	public void setInitModelState() {
		float x, y, z, fovy;
		int model;
		int lensDir;
		// Unlike updateModelData, this does not check for null, so keyframes and renderer must
		// already be set.
		KeyFrame tmp = mKeyFrames.getFirstKeyFrame();
		if (tmp != null) {
			x = tmp.x;
			y = tmp.y;
			z = tmp.z;
			fovy = tmp.fovy;
			model = tmp.model;
			lensDir = tmp.lensDir;
			mRender.setModel(model);
			mRender.setLensDir(lensDir);
			mRender.setXYZ(x, y, z);
			mRender.setFovy(fovy);
		}
		mSetLastModel = false;
		mSetModelState = false;
	}

	public void updateModelData(long curTime) {
		if (mKeyFrames == null || mRender == null)
			return;
		float x, y, z, fovy;
		int model;
		int lensDir;
		KeyFrame tmp = null;
		// K= Y2-Y1/X2-X1
		// Y=kx+b


		if (mKeyFrames.size() >= 2) {
			List<KeyFrame> frameS = mKeyFrames.getKeyFramePair(curTime);
			if (frameS != null && frameS.size() == 2) {
				KeyFrame f1 = frameS.get(0);
				KeyFrame f2 = frameS.get(1);
				if (f1.model == f2.model && f1.lensDir == f2.lensDir) {
					tmp = transform(f1, f2, curTime);
					x = tmp.x;
					y = tmp.y;
					z = tmp.z;
					fovy = tmp.fovy;

					mRender.setModel(f1.model);
					mRender.setLensDir(f1.lensDir);

					mRender.setXYZ(x, y, z);
					mRender.setFovy(fovy);

				} else if (f1.lensDir != f2.lensDir) {
					mRender.setModel(f1.model);
					mRender.setLensDir(f1.lensDir);
					mRender.setXYZ(f1.x, f1.y, f1.z);
					mRender.setFovy(f1.fovy);
				} else if (f1.model != f2.model) {
					mRender.setModel(f1.model);
					mRender.setLensDir(f1.lensDir);
					mRender.setXYZ(f1.x, f1.y, f1.z);
					mRender.setFovy(f1.fovy);
				}
				mSetLastModel = false;
			} else {

				// for first keyframe
				tmp = mKeyFrames.getFirstKeyFrame();
				// mSetFirstModel is only ever set to false, so this branch applies the first
				// keyframe on every call whose time precedes it.
				if (curTime < tmp.time && !mSetFirstModel) {
					x = tmp.x;
					y = tmp.y;
					z = tmp.z;
					fovy = tmp.fovy;
					model = tmp.model;
					lensDir = tmp.lensDir;
					mRender.setModel(model);
					mRender.setLensDir(lensDir);
					mRender.setXYZ(x, y, z);
					mRender.setFovy(fovy);
					mSetFirstModel = false;
				}

				// for last keyframe
				tmp = mKeyFrames.getLastKeyFrame();
				if (curTime > tmp.time && !mSetLastModel) {
					x = tmp.x;
					y = tmp.y;
					z = tmp.z;
					fovy = tmp.fovy;
					model = tmp.model;
					lensDir = tmp.lensDir;
					mRender.setModel(model);
					mRender.setLensDir(lensDir);
					mRender.setXYZ(x, y, z);
					mRender.setFovy(fovy);
					mSetLastModel = true;
				}
			}
		} else if (mKeyFrames.size() == 1) {
			if (!mSetModelState) {
				tmp = mKeyFrames.getFirstKeyFrame();
				byte[] modelState = tmp.modelState;
				// The whole stored state is applied as one block rather than field by field.
				mRender.setModelState(modelState);
				mSetModelState = true;
			}
		}
	}

	public void setKeyFrames(KeyFrames keyFrames) {
		this.mKeyFrames = keyFrames;
		mSetModelState = false;
	}

	private KeyFrame transform(KeyFrame f1, KeyFrame f2, long time) {
		KeyFrame tmp = new KeyFrame();
		long dt, dx;
		float k;
		dt = f2.time - f1.time;
		dx = time - f1.time;
		// For example, frames at times 1000 and 3000 with time 1500 give k = 0.25, so x moving
		// from 0 to 8 becomes 2.
		k = (float) dx / (float) dt;
		tmp.x = f1.x + k * (f2.x - f1.x);
		tmp.y = f1.y + k * (f2.y - f1.y);
		tmp.z = f1.z + k * (f2.z - f1.z);
		tmp.fovy = f1.fovy + k * (f2.fovy - f1.fovy);
		// Only x, y, z and fovy are filled in; the caller takes model and lens direction from f1.
		return tmp;

	}
}
