/*
 * A horizontal scroll view that forwards every scroll offset change to its listener and reports
 * onScrollComplete once movement stops after the finger lifts. On ACTION_UP it resets currentX and
 * posts a runnable that samples getScrollX every 50 ms until two samples in a row are equal.
 * ACTION_MOVE cancels any pending sample, so a new drag ends the polling.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView {
	private ScrollViewListener scrollViewListener = null;
	/**
	 * This sentinel keeps the first sample from matching, so at least one 50 ms wait follows the
	 * lift before completion is reported.
	 */
	private int currentX = -9999999;
	private ScrollType scrollType = ScrollType.IDLE;
	private Handler mHandler = new Handler();
	private Runnable scrollRunnable = new Runnable() {
		public void run() {
			if (getScrollX() == currentX) {
				scrollType = ScrollType.IDLE;
				if (scrollViewListener != null) {
					scrollViewListener.onScrollComplete();
				}
				// The runnable is not posted again, so polling stops here until the next
				// ACTION_UP.
				mHandler.removeCallbacks(this);
				return;
			}
			scrollType = ScrollType.FLING;
			currentX = getScrollX();
			mHandler.postDelayed(this, 50);
		}
	};

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	/**
	 * On finger lift, polls the scroll position until it stops changing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int Action = ev.getAction();
		switch (Action) {
		case MotionEvent.ACTION_MOVE:
			scrollType = ScrollType.TOUCH_SCROLL;
			mHandler.removeCallbacks(scrollRunnable);
			break;
		case MotionEvent.ACTION_UP:
			currentX = -9999999;
			mHandler.post(scrollRunnable);
			break;
		}
		return super.onTouchEvent(ev);
	}

	enum ScrollType {
		IDLE, TOUCH_SCROLL, FLING
	}
}
