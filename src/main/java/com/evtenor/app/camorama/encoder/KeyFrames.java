package com.evtenor.app.camorama.encoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Key frames in timeline order. The frames are kept by reference, so later changes to them show
 * here too.
 */
public class KeyFrames {

    private List<KeyFrame> mList = new ArrayList<KeyFrame>();

    public void addKeyFrame(KeyFrame keyFrame) {
        mList.add(keyFrame);
    }

    public int size() {
        return mList.size();
    }

    public KeyFrame getFirstKeyFrame() {
        return mList.isEmpty() ? null : mList.get(0);
    }

    public KeyFrame getLastKeyFrame() {
        return mList.isEmpty() ? null : mList.get(mList.size() - 1);
    }

    /**
     * The two neighbouring frames with first.time <= timeUs <= second.time, or null when timeUs
     * lies before the first frame or after the last.
     */
    public List<KeyFrame> getKeyFramePair(long timeUs) {
        for (int i = 0; i + 1 < mList.size(); i++) {
            KeyFrame first = mList.get(i);
            KeyFrame second = mList.get(i + 1);
            if (first.time <= timeUs && timeUs <= second.time) {
                List<KeyFrame> pair = new ArrayList<KeyFrame>();
                pair.add(first);
                pair.add(second);
                return pair;
            }
        }
        return null;
    }
}
