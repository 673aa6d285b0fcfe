/*
 * Drives the renderer's view (model, lens direction, x/y/z angles and field of view) from a
 * keyframe timeline while frames are encoded. setKeyFrames and setGLRender must both be called
 * first; EncoderGLRenderer.setModelControl makes the setGLRender call. setInitModelState applies
 * the first keyframe. updateModelData is then called with each frame's time. With two or more
 * keyframes it blends between a bracketing pair, holds the earlier frame when model or lens
 * differ, and applies the last keyframe once after the end; with a single keyframe it applies that
 * frame's saved state bytes once.
 */
package com.evtenor.app.camorama.encoder;

import java.util.List;

public class EncodeModelControl {

    /**
     * Timeline source; while null, both update methods return without touching the renderer.
     */
    private KeyFrames mKeyFrames = null;
    private EncoderGLRenderer mRender = null;
    /**
     * Latch so a lone keyframe's state bytes are pushed only once, not on every frame.
     */
    private boolean mSetModelState = false;
    private boolean mSetFirstModel = false;
    /**
     * Latch so the last keyframe is applied once when time runs past it; later frames leave the
     * renderer unchanged.
     */
    private boolean mSetLastModel = false;

    public void setGLRender(EncoderGLRenderer render) {
        mRender = render;
    }

    /**
     * Expects the renderer to be set already, because only the keyframe list is checked for null
     * here.
     */
    public void setInitModelState() {
        if (mKeyFrames == null) {
            return;
        }
        KeyFrame keyFrame = mKeyFrames.getFirstKeyFrame();
        if (keyFrame != null) {
            float x = keyFrame.x;
            float y = keyFrame.y;
            float z = keyFrame.z;
            float fov = keyFrame.fovy;
            int model = keyFrame.model;
            int lensDir = keyFrame.lensDir;
            mRender.setModel(model);
            mRender.setLensDir(lensDir);
            mRender.setXYZ(x, y, z);
            mRender.setFovy(fov);
        }
    }

    public void updateModelData(long time) {
        if (mKeyFrames == null || mRender == null) {
            return;
        }

        if (mKeyFrames.size() >= 2) {
            // When this holds exactly two entries, index 0 is treated as the segment start and
            // index 1 as the segment end for the given time.
            List<KeyFrame> listKeyFrame = mKeyFrames.getKeyFramePair(time);
            if (listKeyFrame != null && listKeyFrame.size() == 2) {
                KeyFrame keyFrame1 = listKeyFrame.get(0);
                KeyFrame keyFrame2 = listKeyFrame.get(1);
                // Only position and fov can be blended; model and lens direction are discrete, so
                // they are taken from the start frame.
                if (keyFrame1.model == keyFrame2.model && keyFrame1.lensDir == keyFrame2.lensDir) {
                    KeyFrame keyFrame = transform(keyFrame1, keyFrame2, time);
                    float x = keyFrame.x;
                    float y = keyFrame.y;
                    float z = keyFrame.z;
                    float fov = keyFrame.fovy;
                    mRender.setModel(keyFrame1.model);
                    mRender.setLensDir(keyFrame1.lensDir);
                    mRender.setXYZ(x, y, z);
                    mRender.setFovy(fov);
                } else if (keyFrame1.lensDir != keyFrame2.lensDir) {
                    mRender.setModel(keyFrame1.model);
                    mRender.setLensDir(keyFrame1.lensDir);
                    mRender.setXYZ(keyFrame1.x, keyFrame1.y, keyFrame1.z);
                    mRender.setFovy(keyFrame1.fovy);
                } else if (keyFrame1.model != keyFrame2.model) {
                    mRender.setModel(keyFrame1.model);
                    mRender.setLensDir(keyFrame1.lensDir);
                    mRender.setXYZ(keyFrame1.x, keyFrame1.y, keyFrame1.z);
                    mRender.setFovy(keyFrame1.fovy);
                }
            } else {
                // No usable pair means the time lies outside the covered range; only times after
                // the last keyframe are handled here.
                KeyFrame keyFrame = mKeyFrames.getLastKeyFrame();
                if (time > keyFrame.time && !mSetLastModel) {
                    float x = keyFrame.x;
                    float y = keyFrame.y;
                    float z = keyFrame.z;
                    float fov = keyFrame.fovy;
                    int model = keyFrame.model;
                    int lensDir = keyFrame.lensDir;
                    mRender.setModel(model);
                    mRender.setLensDir(lensDir);
                    mRender.setXYZ(x, y, z);
                    mRender.setFovy(fov);
                    mSetLastModel = true;
                }
            }
        } else if (mKeyFrames.size() == 1) {
            // One keyframe gives nothing to interpolate, so its whole stored state blob is applied
            // in a single call.
            if (!mSetModelState) {
                KeyFrame keyFrame = mKeyFrames.getFirstKeyFrame();
                byte[] modelState = keyFrame.modelState;
                mRender.setModelState(modelState);
                mSetModelState = true;
            }
        }
    }

    public void setKeyFrames(KeyFrames keyFrames) {
        this.mKeyFrames = keyFrames;
    }

    /**
     * Linear interpolation of x, y, z and fovy; the other fields of the returned frame keep their
     * defaults. Example: start time 1000, end time 3000, time 1500 gives timePos 0.25, so x going
     * from 10 to 50 becomes 20.
     */
    private KeyFrame transform(KeyFrame keyFrame1, KeyFrame keyFrame2, long time) {
        KeyFrame keyFrame = new KeyFrame();
        long divisor = (keyFrame2.time - keyFrame1.time);
        long dividend = time - keyFrame1.time;
        // Casting the dividend first forces float division; as plain long division, 500 / 2000
        // would give 0.
        float timePos = (float) dividend / divisor;
        keyFrame.x = keyFrame1.x + (keyFrame2.x - keyFrame1.x) * timePos;
        keyFrame.y = keyFrame1.y + (keyFrame2.y - keyFrame1.y) * timePos;
        keyFrame.z = keyFrame1.z + (keyFrame2.z - keyFrame1.z) * timePos;
        keyFrame.fovy = keyFrame1.fovy + (keyFrame2.fovy - keyFrame1.fovy) * timePos;
        return keyFrame;
    }

}
