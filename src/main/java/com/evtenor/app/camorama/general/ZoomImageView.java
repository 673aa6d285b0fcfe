package com.evtenor.app.camorama.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view; two fingers zoom it (up to MAX_SCALE times the fitted size)
 * and fingers drag it. A picture smaller than the view stays centred, a larger one keeps the view
 * covered. A subclass may fit to and keep on another frame than the whole view.
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	protected final Matrix matrix = new Matrix();
	private float minScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;
	private int lastPointerCount;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				if (scale * factor < minScale) {
					factor = minScale / scale;
				} else if (scale * factor > minScale * MAX_SCALE) {
					factor = minScale * MAX_SCALE / scale;
				}
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	/**
	 * Where the picture is fitted and kept: the whole view.
	 */
	protected RectF getFrame() {
		return new RectF(0, 0, getWidth(), getHeight());
	}

	/**
	 * The smallest scale: the whole picture shows in the frame.
	 */
	protected float getFitScale(RectF frame, int dw, int dh) {
		return Math.min(frame.width() / dw, frame.height() / dh);
	}

	protected void fitCenter() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF frame = getFrame();
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		minScale = getFitScale(frame, dw, dh);
		matrix.setScale(minScale, minScale);
		matrix.postTranslate(frame.centerX() - dw * minScale / 2, frame.centerY() - dh * minScale / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		// drag by the mean point of the fingers; a change of finger count restarts from there
		int count = event.getPointerCount();
		float x = 0;
		float y = 0;
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		if (count != lastPointerCount) {
			lastX = x;
			lastY = y;
			lastPointerCount = count;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			matrix.postTranslate(x - lastX, y - lastY);
			fixTranslation();
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastPointerCount = 0;
			break;
		default:
			break;
		}
		return true;
	}

	private void fixTranslation() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		RectF frame = getFrame();
		matrix.postTranslate(fixOffset(r.left, r.right, frame.left, frame.right),
				fixOffset(r.top, r.bottom, frame.top, frame.bottom));
		setImageMatrix(matrix);
	}

	/**
	 * The move that centres a picture side shorter than the frame's, or else brings its edge back
	 * to the frame's edge.
	 */
	private float fixOffset(float start, float end, float min, float max) {
		if (end - start <= max - min) {
			return (min + max - start - end) / 2;
		}
		if (start > min) {
			return min - start;
		}
		if (end < max) {
			return max - end;
		}
		return 0;
	}

	private float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
