/*
 * Checks that getKeyFramePair gives the two key frames around a time, and null before the first or
 * after the last.
 */
package com.evtenor.app.camorama.encoder;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

public class KeyFramesTest {

    private static KeyFrame at(long time) {
        KeyFrame k = new KeyFrame();
        k.time = time;
        return k;
    }

    @Test
    public void pairIsTheTwoNeighboursAndNullOutside() {
        KeyFrame a = at(0), b = at(1000), c = at(3000);
        KeyFrames frames = new KeyFrames();
        frames.addKeyFrame(a);
        frames.addKeyFrame(b);
        frames.addKeyFrame(c);

        // 2000 lies between 1000 and 3000, so the pair is b, then c. 500 starts with a, and 3001
        // and -1 fall outside 0..3000.
        List<KeyFrame> pair = frames.getKeyFramePair(2000);
        assertSame(b, pair.get(0));
        assertSame(c, pair.get(1));
        assertSame(a, frames.getKeyFramePair(500).get(0));
        assertNull(frames.getKeyFramePair(3001));
        assertNull(frames.getKeyFramePair(-1));
    }
}
