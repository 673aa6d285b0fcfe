package com.evtenor.app.camorama.cameraalbum.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The grid of com.tonicartos stickygridheaders (one full-width header row per section, the
 * current section's header kept at the top); this package's StickyGridHeadersBaseAdapter extends
 * the library's.
 * The library draws headers without attaching them, so their own views get no touch; a tap on a
 * header is passed here to the clickable view under it (e.g. a day's select label).
 */
public class StickyGridHeadersGridView extends
		com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

	private int touchSlop;
	private View downTarget;
	private float downX, downY;

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				downTarget = findHeaderTarget(downX, downY);
				break;
			case MotionEvent.ACTION_UP:
				View target = downTarget;
				downTarget = null;
				if (target != null && Math.abs(ev.getX() - downX) < touchSlop
						&& Math.abs(ev.getY() - downY) < touchSlop) {
					target.performClick();
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				downTarget = null;
				break;
		}
		return handled;
	}

	/**
	 * The clickable view of the header drawn at (x, y), or null. The stuck header is drawn over
	 * the top of the grid; the others over their filler rows.
	 */
	private View findHeaderTarget(float x, float y) {
		x -= getPaddingLeft();
		View sticky = getStickiedHeader();
		if (areHeadersSticky() && sticky != null && y < sticky.getHeight()) {
			return findClickable(sticky, x, y);
		}
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (row.getTag() instanceof View && y >= row.getTop() && y < row.getBottom()) {
				return findClickable((View) row.getTag(), x, y - row.getTop());
			}
		}
		return null;
	}

	/**
	 * Deepest visible clickable view at (x, y), given in the coordinates of view.
	 */
	private static View findClickable(View view, float x, float y) {
		if (view.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= view.getWidth()
				|| y >= view.getHeight())
			return null;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				View hit = findClickable(child, x - child.getLeft(), y - child.getTop());
				if (hit != null)
					return hit;
			}
		}
		return view.isClickable() ? view : null;
	}
}
