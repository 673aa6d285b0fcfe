/*
 * Wraps one list with pull-to-refresh. onInterceptTouchEvent watches each drag while the list has
 * the touch and takes it over only when the drag passes the touch slop at the list's top or bottom
 * edge and a listener for that direction is set. onTouchEvent then scrolls this layout by half the
 * finger travel. On release it either holds the bar open and calls the listener, or scrolls back.
 * lastY, pullState and refreshing are shared by both handlers. After each refresh callback the
 * caller must call the matching complete method, since refreshing blocks new pulls until then.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

/**
 * Vertical layout around one AdapterView. Pulling down while the list shows its top reveals a
 * header and, past its height, asks for a header refresh; pulling up at the bottom does the same
 * with a footer. The header lies above the top edge (negative margin) and the footer below the
 * bottom edge; a pull scrolls this layout to bring one of them in. Only a vertical drag is taken
 * from the list, so its taps still reach it.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Direction of the pull in progress; it returns to PULL_NONE at the end of every gesture.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private TextView headerView;
	private TextView footerView;
	private AdapterView<?> adapterView;
	/**
	 * 50 dp in pixels, so density 2 gives 100. It is also the scroll needed to trigger a refresh
	 * and the opening held while refreshing.
	 */
	private int barHeight;
	private int touchSlop;
	/**
	 * Screen Y of the last handled event; each move is measured from it.
	 */
	private int lastY;
	private int pullState = PULL_NONE;
	private boolean refreshing;

	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		barHeight = (int) (50 * getResources().getDisplayMetrics().density);

		headerView = createBar(R.string.pull_refresh_down);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
		// The negative margin keeps the header above the top edge, so a scroll of -barHeight
		// brings it fully in.
		params.topMargin = -barHeight;
		addView(headerView, 0, params);
		// The footer is added only in onFinishInflate, after the inflated children, so it ends up
		// as the last child, under the list.
		footerView = createBar(R.string.pull_refresh_up);
	}

	private TextView createBar(int text) {
		TextView bar = new TextView(getContext());
		bar.setGravity(Gravity.CENTER);
		bar.setText(text);
		bar.setTextColor(Color.WHITE);
		return bar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
		// With several AdapterView children the last one is kept; with none, adapterView stays
		// null and both edge checks report true.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				adapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				int deltaY = y - lastY;
				// The slop check leaves taps and small jitters to the list. For example, with slop
				// 16, a 20-pixel move down at the top with a header listener set starts PULL_DOWN.
				if (!refreshing && Math.abs(deltaY) > touchSlop) {
					if (deltaY > 0 && onHeaderRefreshListener != null && isAtTop()) {
						pullState = PULL_DOWN;
					} else if (deltaY < 0 && onFooterRefreshListener != null && isAtBottom()) {
						pullState = PULL_UP;
					}
					if (pullState != PULL_NONE) {
						// Resetting lastY makes onTouchEvent measure from here, so the slop
						// distance is not added to the pull. Returning true takes the rest of the
						// gesture from the list.
						lastY = y;
						return true;
					}
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				// Claiming the down keeps the rest of the gesture when no child took it.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (pullState == PULL_NONE && !refreshing && y != lastY) {
					// Nothing in the list took the touch (e.g. it is empty): the pull starts here.
					pullState = y > lastY ? PULL_DOWN : PULL_UP;
					// A direction without a listener cancels the pull.
					if ((pullState == PULL_DOWN && onHeaderRefreshListener == null)
							|| (pullState == PULL_UP && onFooterRefreshListener == null))
						pullState = PULL_NONE;
				}
				if (pullState != PULL_NONE) {
					// Half the finger's way, so the pull feels elastic.
					int scroll = getScrollY() - (y - lastY) / 2;
					if (pullState == PULL_DOWN) {
						// The clamp keeps a down pull from passing 0 into the footer; moving the
						// finger back up only closes the header.
						scroll = Math.min(scroll, 0);
						headerView.setText(scroll <= -barHeight ? R.string.pull_refresh_release : R.string.pull_refresh_down);
					} else {
						scroll = Math.max(scroll, 0);
						footerView.setText(scroll >= barHeight ? R.string.pull_refresh_release : R.string.pull_refresh_up);
					}
					scrollTo(0, scroll);
				}
				// Updated on every move, so each move adds only its own delta.
				lastY = y;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// However far the pull went, a refresh holds the scroll at exactly one bar height.
				if (pullState == PULL_DOWN && getScrollY() <= -barHeight) {
					refreshing = true;
					scrollTo(0, -barHeight);
					headerView.setText(R.string.pull_refresh_doing);
					// PULL_DOWN is only set when this listener was non-null.
					onHeaderRefreshListener.onHeaderRefresh(this);
				} else if (pullState == PULL_UP && getScrollY() >= barHeight) {
					refreshing = true;
					scrollTo(0, barHeight);
					footerView.setText(R.string.pull_refresh_doing);
					onFooterRefreshListener.onFooterRefresh(this);
				} else {
					// Below the threshold it jumps back at once, without animation.
					scrollTo(0, 0);
				}
				pullState = PULL_NONE;
				return true;
		}
		return false;
	}

	/**
	 * True when the first adapter item is visible and its top is not above the top padding.
	 */
	private boolean isAtTop() {
		if (adapterView == null || adapterView.getChildCount() == 0)
			return true;
		return adapterView.getFirstVisiblePosition() == 0
				&& adapterView.getChildAt(0).getTop() >= adapterView.getPaddingTop();
	}

	private boolean isAtBottom() {
		if (adapterView == null || adapterView.getChildCount() == 0)
			return true;
		View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
		// True when the last adapter item is visible and its bottom is inside the bottom padding.
		return adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
				&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom();
	}

	/**
	 * Ends the header refresh: new pulls are allowed again and the header closes.
	 */
	public void onHeaderRefreshComplete() {
		refreshing = false;
		headerView.setText(R.string.pull_refresh_down);
		scrollTo(0, 0);
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		footerView.setText(R.string.pull_refresh_up);
		scrollTo(0, 0);
	}

	public void setbTextColorGray(boolean gray) {
		int color = gray ? Color.GRAY : Color.WHITE;
		headerView.setTextColor(color);
		footerView.setTextColor(color);
	}

	/**
	 * Changes only how the footer shows; a pull up still calls the footer listener when one is
	 * set.
	 */
	public void setFooterViewVisibility(int visibility) {
		footerView.setVisibility(visibility);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}
}
