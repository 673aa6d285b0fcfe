/*
 * Rebuilds every child on each layout pass and places them side by side, shifted left by mScrollX.
 * The GestureDetector turns drags into changes of mScrollX, clamped to 0..mMaxScrollX, and turns
 * taps into item clicks. Changes to the adapter's data trigger a new layout. There is no
 * selection: setSelection does nothing and getSelectedView returns null.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the adapter's views out in one row and scrolls them sideways; a tap on one calls
 * performItemClick. The lists it shows are short (tabs, audio buttons), so every item is laid out
 * and the earlier views are handed back to the adapter for reuse.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * The view made for each position in the last layout, passed back to the adapter as
	 * convertView.
	 */
	private List<View> mViews = new ArrayList<View>();
	private int mScrollX;
	/**
	 * Set by onLayout to the content width minus the view width, and never below 0.
	 */
	private int mMaxScrollX;
	private GestureDetector mGesture;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// Cached views are dropped, so the adapter builds fresh ones.
			mViews.clear();
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the detector receive the rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging left gives a positive distanceX and scrolls toward the end: with
				// mMaxScrollX 200, mScrollX 190 and distanceX 30, the result is clamped to 200.
				mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX + (int) distanceX));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Children are added in adapter order, so the child index is the item
					// position; only x is tested.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		mViews.clear();
		mScrollX = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Removed views keep their entries in mViews and are reused below.
		removeAllViewsInLayout();
		if (mAdapter == null)
			return;

		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, i < mViews.size() ? mViews.get(i) : null, this);
			if (i < mViews.size()) {
				mViews.set(i, child);
			} else {
				mViews.add(child);
			}
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// Without layout params a child takes its own width and the full height.
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
			}
			addViewInLayout(child, -1, params, true);
			// Only a positive width is exact. MATCH_PARENT and WRAP_CONTENT are negative, so they
			// measure unspecified and the child picks its width.
			int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = MeasureSpec.makeMeasureSpec(params.height > 0 ? params.height : height,
					MeasureSpec.EXACTLY);
			child.measure(widthSpec, heightSpec);
			// With widths 100 and 120 and mScrollX 50, the children sit at -50..50 and 50..170.
			child.layout(x - mScrollX, 0, x - mScrollX + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// 500 pixels of content in a 320-wide view allow 180 of scroll.
		mMaxScrollX = Math.max(0, x - (right - left));
		// After the data shrinks, the scroll is clamped and laid out once more.
		if (mScrollX > mMaxScrollX) {
			mScrollX = mMaxScrollX;
			requestLayout();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children and the detector both see every event; it counts as handled if either takes it.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
