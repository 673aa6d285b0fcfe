package com.evtenor.app.stubs;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stands in for the phone's audio effect engine behind android.media.audiofx.Visualizer: the capture size range
 * (128..1024, as the phone's engine) and the highest capture rate (20000 mHz); the rest is Robolectric's.
 */
@Implements(Visualizer.class)
public class ShadowVisualizerEx extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
