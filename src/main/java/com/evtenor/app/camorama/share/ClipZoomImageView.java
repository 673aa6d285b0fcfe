package com.evtenor.app.camorama.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.evtenor.app.camorama.general.ZoomImageView;

/**
 * The picture under the crop frame of ClipImageBorderView: pinch to zoom, drag to move. The
 * picture always covers the frame, and it never gets smaller than that.
 */
public class ClipZoomImageView extends ZoomImageView {

	// The zoom matrix, for ClipImageLayout.getHLA.
	final Matrix mScaleMatrix = matrix;
	private int mHorizontalPadding;

	public ClipZoomImageView(Context context) {
		super(context);
	}

	/**
	 * Same frame as ClipImageBorderView.setHorizontalPadding.
	 */
	public void setHorizontalPadding() {
		mHorizontalPadding = getResources().getDisplayMetrics().widthPixels / 8;
		fitCenter();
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

	/**
	 * The 2:1 frame, mHorizontalPadding in from each side and centred vertically.
	 */
	@Override
	protected RectF getFrame() {
		float width = getWidth() - 2 * mHorizontalPadding;
		float top = (getHeight() - width / 2) / 2;
		return new RectF(mHorizontalPadding, top, mHorizontalPadding + width, top + width / 2);
	}

	/**
	 * The picture just covers the frame.
	 */
	@Override
	protected float getFitScale(RectF frame, int dw, int dh) {
		return Math.max(frame.width() / dw, frame.height() / dh);
	}
}
