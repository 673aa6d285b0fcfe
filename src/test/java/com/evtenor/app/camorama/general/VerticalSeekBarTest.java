package com.evtenor.app.camorama.general;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    /**
     * The top of the bar is the maximum: on a 200 px bar with max 100, a touch 50 px from the top
     * gives 75 and one at the bottom gives 0.
     */
    @Test
    public void touchHeightGivesProgress() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(100);
        bar.layout(0, 0, 40, 200);

        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        assertEquals(75, bar.getProgress());
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
        assertEquals(0, bar.getProgress());
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 20, y, 0);
    }
}
