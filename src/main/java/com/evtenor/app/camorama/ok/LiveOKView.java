package com.evtenor.app.camorama.ok;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shutter button of the live view: a white ring around a white disc (normal) or around a
 * smaller red rounded square (pressed, i.e. capturing). startN2P and startP2N switch the state at
 * once and animate the look over DURATION; isbProgressing is true while that runs.
 */
public class LiveOKView extends View {

	private static final long DURATION = 300;
	private static final int COLOR_NORMAL = 0xFFFFFFFF;
	private static final int COLOR_PRESS = 0xFFE61C2A;

	private boolean bNormal = true;
	private boolean bProgressing = false;
	private float progress = 0f;// 0 normal, 1 pressed
	private ValueAnimator animator;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public LiveOKView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(COLOR_NORMAL);
		corePaint.setStyle(Paint.Style.FILL);
	}

	public boolean isbNormal() {
		return bNormal;
	}

	public boolean isbProgressing() {
		return bProgressing;
	}

	public void startN2P() {
		bNormal = false;
		animateTo(1f);
	}

	public void startP2N() {
		bNormal = true;
		animateTo(0f);
	}

	/**
	 * Starts from the current look, so a reversal in mid-animation does not jump.
	 */
	private void animateTo(float target) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(progress, target);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				bProgressing = false;
			}
		});
		bProgressing = true;
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		float stroke = radius / 10;
		ringPaint.setStrokeWidth(stroke);
		canvas.drawCircle(cx, cy, radius - stroke / 2, ringPaint);

		// the disc shrinks to half its size and its corners close from round to a square
		float half = (radius - stroke * 2) * (1 - progress / 2);
		float corner = half * (1 - progress * 0.7f);
		corePaint.setColor(progress < 0.5f ? COLOR_NORMAL : COLOR_PRESS);
		rect.set(cx - half, cy - half, cx + half, cy + half);
		canvas.drawRoundRect(rect, corner, corner, corePaint);
	}
}
