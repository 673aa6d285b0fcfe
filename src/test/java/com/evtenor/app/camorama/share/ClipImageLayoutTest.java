package com.evtenor.app.camorama.share;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ClipImageLayoutTest {

	@Test
	public void angleFollowsTheDragAndStopsAtThePicturesEdge() {
		ClipImageLayout layout = new ClipImageLayout(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build());
		// Screen 320 wide: frame 240x120. A 4:1 picture is fitted to the frame height: 480 wide.
		layout.addSrc(Bitmap.createBitmap(2000, 500, Bitmap.Config.ARGB_8888));
		layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 320, 160);
		assertEquals(0, layout.getHLA());

		View picture = layout.getChildAt(0);
		drag(picture, 60);
		// 60 of 480 pixels to the right: the frame looks 45 degrees further left.
		assertEquals(-45, layout.getHLA());
		drag(picture, 200);
		// Held where the picture's left edge meets the frame's.
		assertEquals(-90, layout.getHLA());
	}

	private static void drag(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 80, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 80, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 80, 0));
	}
}
