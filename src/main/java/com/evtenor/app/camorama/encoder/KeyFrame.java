package com.evtenor.app.camorama.encoder;

/**
 * The editor camera (model, lens side, rotation x/y/z, field of view and the renderer's saved
 * state) at one point of the timeline. bSet marks a frame the user set himself.
 */
public class KeyFrame {

    public long time;
    public float x;
    public float y;
    public float z;
    public float fovy;
    public int model;
    public int lensDir;
    public byte[] modelState;
    public boolean bSet;

    /**
     * Takes the camera values of src; time and bSet stay as they are.
     */
    public void setKeyFrame(KeyFrame src) {
        x = src.x;
        y = src.y;
        z = src.z;
        fovy = src.fovy;
        model = src.model;
        lensDir = src.lensDir;
        modelState = src.modelState;
    }

    /**
     * Fills a frame the user has not set from its neighbour: the camera values are copied, the
     * own time kept, and the frame stays unset.
     */
    public void setKeyFrameForPrevious(KeyFrame previous) {
        setKeyFrame(previous);
        bSet = false;
    }
}
