package com.evtenor.app.camorama.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture under the crop frame of ClipImageBorderView: pinch to zoom, drag to move. The
 * picture always covers the frame, and it never gets smaller than that.
 */
public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

	private static final float MAX_ZOOM = 4.0f;

	final Matrix mScaleMatrix = new Matrix();
	private final ScaleGestureDetector mScaleGestureDetector;
	private int mHorizontalPadding;
	private float mInitScale;
	private float mLastX;
	private float mLastY;
	private int mLastPointerCount;

	public ClipZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	/**
	 * Same frame as ClipImageBorderView.setHorizontalPadding.
	 */
	public void setHorizontalPadding() {
		mHorizontalPadding = getResources().getDisplayMetrics().widthPixels / 8;
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * The part of the view inside the frame, or null without a picture.
	 */
	public Bitmap clip() {
		if (getDrawable() == null || getWidth() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		RectF frame = getFrame();
		return Bitmap.createBitmap(bitmap, (int) frame.left, (int) frame.top, (int) frame.width(),
				(int) frame.height());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureDetector.onTouchEvent(event);
		float x = 0;
		float y = 0;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		// A finger put down or lifted starts the drag again from the new centre.
		if (count != mLastPointerCount) {
			mLastPointerCount = count;
			mLastX = x;
			mLastY = y;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (getDrawable() != null) {
				mScaleMatrix.postTranslate(x - mLastX, y - mLastY);
				checkBorder();
				setImageMatrix(mScaleMatrix);
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastPointerCount = 0;
			break;
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (getDrawable() == null) {
			return true;
		}
		float scale = getScale();
		float factor = detector.getScaleFactor();
		if (scale * factor < mInitScale) {
			factor = mInitScale / scale;
		} else if (scale * factor > mInitScale * MAX_ZOOM) {
			factor = mInitScale * MAX_ZOOM / scale;
		}
		mScaleMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		checkBorder();
		setImageMatrix(mScaleMatrix);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/**
	 * Scales the picture so that it just covers the frame, centred in it.
	 */
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || mScaleMatrix == null || getWidth() == 0) {
			return;
		}
		RectF frame = getFrame();
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		mInitScale = Math.max(frame.width() / dw, frame.height() / dh);
		mScaleMatrix.reset();
		mScaleMatrix.postScale(mInitScale, mInitScale);
		mScaleMatrix.postTranslate(frame.centerX() - dw * mInitScale / 2, frame.centerY() - dh * mInitScale / 2);
		setImageMatrix(mScaleMatrix);
	}

	/**
	 * Moves the picture back so that no edge of it lies inside the frame.
	 */
	private void checkBorder() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mScaleMatrix.mapRect(rect);
		RectF frame = getFrame();
		float dx = 0;
		float dy = 0;
		if (rect.left > frame.left) {
			dx = frame.left - rect.left;
		} else if (rect.right < frame.right) {
			dx = frame.right - rect.right;
		}
		if (rect.top > frame.top) {
			dy = frame.top - rect.top;
		} else if (rect.bottom < frame.bottom) {
			dy = frame.bottom - rect.bottom;
		}
		mScaleMatrix.postTranslate(dx, dy);
	}

	private RectF getFrame() {
		float width = getWidth() - 2 * mHorizontalPadding;
		float top = (getHeight() - width / 2) / 2;
		return new RectF(mHorizontalPadding, top, mHorizontalPadding + width, top + width / 2);
	}

	private float getScale() {
		float[] values = new float[9];
		mScaleMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
