package com.evtenor.app.camorama.gpuimage;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The GPU view under the screenshot screens: its surface lies below the window, so the views
 * laid over it (the zoom view, the filter names) draw on top.
 */
public class GPUImageViewBottom extends GPUImageView {

	public GPUImageViewBottom(Context context) {
		super(context);
	}

	public GPUImageViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
