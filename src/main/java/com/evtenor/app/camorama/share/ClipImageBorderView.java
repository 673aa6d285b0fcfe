package com.evtenor.app.camorama.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * The 2:1 crop frame, centred in the view, with everything outside it dimmed.
 */
public class ClipImageBorderView extends View {

	/** Left x of the frame, in pixels. */
	int mHorizontalPadding;
	/** Width of the frame, in pixels; its height is half of it. */
	int mWidth;
	private int mVerticalPadding;
	private final int mBorderWidth;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ClipImageBorderView(Context context) {
		super(context);
		mBorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics());
	}

	/**
	 * The frame is three quarters of the screen width wide.
	 */
	public void setHorizontalPadding() {
		mHorizontalPadding = getResources().getDisplayMetrics().widthPixels / 8;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w - 2 * mHorizontalPadding;
		mVerticalPadding = (h - mWidth / 2) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int right = mHorizontalPadding + mWidth;
		int bottom = mVerticalPadding + mWidth / 2;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xaa000000);
		canvas.drawRect(0, 0, w, mVerticalPadding, mPaint);
		canvas.drawRect(0, bottom, w, h, mPaint);
		canvas.drawRect(0, mVerticalPadding, mHorizontalPadding, bottom, mPaint);
		canvas.drawRect(right, mVerticalPadding, w, bottom, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(mBorderWidth);
		canvas.drawRect(mHorizontalPadding, mVerticalPadding, right, bottom, mPaint);
	}
}
