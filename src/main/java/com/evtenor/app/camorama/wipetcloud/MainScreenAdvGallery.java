/*
 * A Gallery that turns each fling into a single-item move by feeding a left or right D-pad key
 * code to its own onKeyDown, instead of scrolling by fling velocity; long presses do nothing, and
 * touch events are logged and then passed on to Gallery unchanged.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 类名称：MainScreenAdvGallery 类描述：画廊实现类
 */
public class MainScreenAdvGallery extends Gallery {

    public MainScreenAdvGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        // move by exactly one item per fling
        if (e1!=null&&e2!=null) {
            // The finger moving right (end x greater than start x) sends DPAD_LEFT to show the
            // previous item; for example, start x 100 and end x 300 goes left.
            if (isScrollingLeftWithAction(e1, e2)) {
                onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            } else {
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            }
            return true;
        } else {
            // If either motion event is null, Gallery's normal velocity-based fling runs instead.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }

    @Override
    public void onLongPress(MotionEvent e) {
        // The empty body stops Gallery's own long-press handling from running.
        return;
    }

    private boolean isScrollingLeftWithAction(MotionEvent e1, MotionEvent e2) {
        return e2.getX() > e1.getX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("PullToRefreshView", "1111onTouchEvent = ");
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d("PullToRefreshView", "1111onInterceptTouchEvent = ");
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isScrollingLeft(float x1, float x2) {
        return x2 > x1;
    }
}
