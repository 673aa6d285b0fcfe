/*
 * Draws a red waveform from the latest byte array passed to updateVisualizer and redraws after
 * each update. Samples are spaced evenly across the view's width and joined by straight segments.
 * The segments are built in a point buffer that is reused between draws.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.evtenor.app.camorama.R;

public class VisualizerView extends View {
	
	/**
	 * Stays null until the first update, and onDraw draws nothing while it is null.
	 */
	private byte[] mBytes;
    private float[] mPoints;
    private Rect mRect = new Rect();

    private Paint mPaintRed = new Paint();
    private int color_red;

    public VisualizerView(Context context) {
        super(context);
        color_red = ContextCompat.getColor(context, R.color.red);
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color_red = ContextCompat.getColor(context, R.color.red);
        init();
    }

    private void init() {
        mBytes = null;

        mPaintRed.setStrokeWidth(2f);
        mPaintRed.setAntiAlias(true);
        mPaintRed.setColor(color_red);
    }

    /**
     * Keeps a reference to the caller's array without copying it; invalidate then schedules onDraw
     * to read it.
     */
    public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBytes == null) {
            return;
        }

        // Grows the buffer only when a longer array arrives, at four floats per sample, so
        // repeated updates of the same size allocate nothing.
        if (mPoints == null || mPoints.length < mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }

        mRect.set(0, 0, getWidth(), getHeight());

        // Each sample pair becomes one line segment; samples are shifted by 128 around the vertical centre
        for (int i = 0; i < mBytes.length - 1; i++) {
            // Integer arithmetic places each sample; for example, 5 samples on a 400-pixel-wide
            // view land at x 0, 100, 200, 300 and 400.
            mPoints[i * 4] = mRect.width() * i / (mBytes.length - 1);
            // On a view 200 high, a byte of 0 becomes (byte)128, which is -128, and maps to y 0. A
            // byte of -128 becomes 0 and maps to the centre line at 100.
            mPoints[i * 4 + 1] = mRect.height() / 2
                    + (byte) (mBytes[i] + 128) * (mRect.height() / 2) / 128;
            mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (mBytes.length - 1);
            mPoints[i * 4 + 3] = mRect.height() / 2
                    + (byte) (mBytes[i + 1] + 128) * (mRect.height() / 2) / 128;
            if (mPoints[i * 4] == mPoints[i * 4 + 1]
                    && mPoints[i * 4] == mPoints[i * 4 + 2]
                    && mPoints[i * 4] > mPoints[i * 4 + 3]) {
            }
        }
        // Draws length minus one segments of four floats each, and Math.max keeps the count at
        // zero for an empty array.
        canvas.drawLines(mPoints, 0, Math.max(0, (mBytes.length - 1) * 4), mPaintRed);
    }

}
