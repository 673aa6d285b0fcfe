/*
 * Receives ObservableScrollView's scroll offset changes and its end-of-scroll notice after a
 * finger lift.
 */
package com.evtenor.app.camorama.editor;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy);

	void onScrollComplete();
}
