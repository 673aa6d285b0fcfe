/*
 * A playback view that sizes itself to a chosen aspect ratio and switches the renderer between the
 * values in USModel.MODEL, zoom VR and watch type. When the renderer model is 6 and gyroscope mode
 * is on, registerSensor listens to the gyroscope, the gravity sensor and screen orientation.
 * onSensorChanged integrates gyroscope rates into a horizontal step whose axis and sign follow the
 * device orientation, turns changes in gravity pitch into a vertical step, and hands both to the
 * renderer through sensorTo. While a finger is down, dispatchTouchEvent flags the touch so sensor
 * input is paused; unregisterSensor releases the listeners.
 */
package com.evtenor.app.camorama.renderview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

public class USPlayBackView extends USPlayBackViewGesture implements
		SensorEventListener {

	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while set, sensor events are
	 * dropped and the accumulators are zeroed.
	 */
	private boolean isTouch;
	private Sensor gyroscopeSensor;
	private SensorManager sensorManager;
	private Sensor gravitySensor;
	public boolean isGyroscopeOn = false;
	private OrientationEventListener mScreenOrientationEventListener;
	public static final int VERTICAL_NORMAL = 10;// 竖屏拿手机，电池栏显示屏幕上方
	public static final int LANDSCAPE_LEFT = 11;// 横屏拿手机，home键在左面
	public static final int LANDSCAPE_RIGHT = 12;// 横屏拿手机,home键在右面
	public static final int VERTICAL_HANDSTAND = 13;// 竖屏拿手机，电池栏显示屏幕下方
	private int showRatio = 0;// 0-16:9 1-6:7 2-默认尺寸
	// 角速度计算
	private double[] angle = new double[2];// 角度
	private static final double NS2S = 1.0f / 1000000000.0f;// 将纳秒转化为秒
	/**
	 * Holds the previous integrated Y-axis angle in degrees, while mPreviousY holds the X-axis
	 * angle; onSensorChanged subtracts them to get per-event deltas.
	 */
	private float mPreviousX;// 记录上次X坐标位置
	private float mPreviousY;// 记录上次Y坐标位置
	private double timestamp;// 记录时间
	/**
	 * Latest orientation bucket from the orientation listener; it starts at 1, which matches none
	 * of the four constants.
	 */
	private int index = 1;
	public int sensorAngle;// 手机当前角度
	private float movex, movey;
	private OnScreenChangeListener sclistener;
	private Context mContext;

	public USPlayBackView(Context context) {
		this(context, null);
	}

	public USPlayBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ratio 2 keeps the size the parent offers.
		if (showRatio == 2) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (showRatio == 0) {// 16:9
			// Width is derived from the given height; e.g. height 900 gives width 900*16/9 = 1600,
			// passed as EXACTLY.
			int heightWidth = MeasureSpec.getSize(heightMeasureSpec);
			int widthWidth = (int) ((heightWidth * 16f) / 9.0f);
			int widthSpec = MeasureSpec.makeMeasureSpec(widthWidth,
					MeasureSpec.EXACTLY);
			super.onMeasure(widthSpec, heightMeasureSpec);
		}

		if (showRatio == 1) {// 6:7
			// Measures once with the incoming specs, then again with the height fixed at 7/6 of
			// the width; e.g. width 600 gives height 700.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int height = (int) ((width * 7.0f) / 6.0f);
			int heightSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightSpec);
		}

	}

	/**
	 * 设置预览宽高比
	 * 
	 * @param value
	 *            0-16:9 1-6:7 2-默认尺寸
	 */
	public void setShowRatio(int value) {
		showRatio = value;
		// requestLayout runs onMeasure again so the new ratio takes effect.
		requestLayout();
	}

	public SurfaceTexture getSurfaceTexture() {
		return glRenderer.getSurfaceTexture();
	}

	public void changeVR() {
		// Returns to the first entry of MODEL (value 6) and turns zoom VR on only in landscape
		// with VR on.
		currentModel = 0;
		glRenderer.setModel(USModel.MODEL[currentModel]);
		if (!isVertical && isVROn)
			glRenderer.setZoomVR(true);
		else
			glRenderer.setZoomVR(false);
		glRenderer.setModel(USModel.MODEL[currentModel]);
		requestRender();

	}

	public void changeGyroscopeMode() {
		// On the first model this toggles gyroscope mode; from any other model it switches to the
		// first model and forces gyroscope on. The sensors themselves are only registered by
		// registerSensor, which reads this flag.
		if (currentModel == 0) {
			if (isGyroscopeOn)
				isGyroscopeOn = false;
			else
				isGyroscopeOn = true;
		} else {
			currentModel = 0;
			isGyroscopeOn = true;
			glRenderer.setModel(USModel.MODEL[currentModel]);
			requestRender();
		}
	}

	public interface OnScreenChangeListener {
		public void screenChange();
	}

	public void setOnScreenChangeListener(
			USPlayBackView.OnScreenChangeListener li) {
		sclistener = li;
	}

	public void changeScreen() {
		// Clears gesture state, re-initialises zoom VR info when entering landscape VR on model 6,
		// otherwise turns zoom VR off, then notifies the listener and redraws.
		cleanGesture();
		if (USModel.MODEL[currentModel] == 6) {
			if (!isVertical && isVROn) {
				glRenderer.initZoomVRInfo();
				glRenderer.setZoomVR(true);
			} else
				glRenderer.setZoomVR(false);
		} else {
			glRenderer.setZoomVR(false);
		}
		if (sclistener != null) {
			sclistener.screenChange();
		}
		requestRender();
	}

	public void setZoomVROffset(int offset) {
		// The offset applies only while VR is on, and the zoom VR info is saved after the redraw
		// request.
		if (isVROn) {
			glRenderer.setZoomVROffset(offset);
			requestRender();
			glRenderer.saveZoomVRInfo();
		}
	}

	public void changeLiveScreen() {
		// Passes 0 in portrait and 1 in landscape straight to the renderer, without going through
		// USModel.MODEL.
		if (isVertical) {
			glRenderer.setModel(0);
		} else {
			glRenderer.setModel(1);
		}
		requestRender();
	}

	public void changeModel() {
		// Steps cyclically through MODEL: 6, then 9, then 1, then back to 6. With watchType 2 the
		// value 1 is skipped, so reaching index 2 resets to index 0.
		currentModel = (currentModel + 1) % USModel.MODEL.length;
		if (watchType == 2
				&& USModel.MODEL[currentModel] == 1)
			currentModel = 0;
		glRenderer.setModel(USModel.MODEL[currentModel]);
		// This method only turns zoom VR on; moving away from model 6 does not turn it off here.
		if (USModel.MODEL[currentModel] == 6) {
			if (!isVertical && isVROn)
				glRenderer.setZoomVR(true);
		}
		requestRender();
	}

	public void resetCurrentModel(int model) {
		currentModel = 0;
		// Maps a model value back to its index in MODEL, falling back to 0 when the value is not
		// listed; the last match wins.
		for (int i = 0; i < USModel.MODEL.length; i++) {
			if (model == USModel.MODEL[i]) {
				currentModel = i;
			}
		}
	}

	public void resetCurrentModel() {
		currentModel = 0;
		// Same mapping, but from the model the renderer currently reports.
		for (int i = 0; i < USModel.MODEL.length; i++) {
			if (glRenderer.getModel() == USModel.MODEL[i]) {
				currentModel = i;
			}
		}
	}

	public void setWatchType() {
		glRenderer.setWatchType(watchType);
		requestRender();
	}

	public byte[] getShareImage() {
		// The bytes come from the second call; the first call with true and the redraw request
		// come before it.
		glRenderer.getShareImage(true);
		requestRender();
		return glRenderer.getShareImage(false);
	}

	public byte[] getScreenShotImage(int width) {
		// Same two-call pattern as getShareImage, without a redraw request between the calls.
		glRenderer.getScreenShotImage(true, width);
		return glRenderer.getScreenShotImage(false, width);
	}

	public void destroy() {
		glRenderer.destroy();
		requestRender();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		super.surfaceDestroyed(holder);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The masked action keeps extra fingers going down or up from changing isTouch; only the
		// first down and the final up or cancel count.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			isTouch = true;
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			isTouch = false;
		}
		return super.dispatchTouchEvent(event);
	}

	public void sensorTo(float x, float y) {
		glRenderer.move2(x, y);
		requestRender();
	}

	public void registerSensor() {
		// Unregistering first prevents double registration on repeated calls, and zeroing the
		// accumulators makes integration start fresh.
		unregisterSensor();
		initSensoValue();

		// Sensors are registered only for model 6 with gyroscope mode on; otherwise the call
		// leaves everything unregistered.
		if (glRenderer.getModel() == 6 && isGyroscopeOn) {
			// 陀螺仪与重力Sensor
			if (sensorManager == null) {
				// unregisterSensor has just cleared sensorManager, so this block runs on every
				// registration.
				sensorManager = (SensorManager) mContext
						.getSystemService(Context.SENSOR_SERVICE);
				gyroscopeSensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				gravitySensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_GRAVITY);
				sensorManager.registerListener(this, gyroscopeSensor,
						SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(this, gravitySensor,
						SensorManager.SENSOR_DELAY_GAME);
			}

			if (mScreenOrientationEventListener == null) {
				mScreenOrientationEventListener = new OrientationEventListener(
						mContext) {
					@Override
					public void onOrientationChanged(int orientation) {
						// Buckets degrees into quadrants centred on 90, 180, 270 and 0; e.g. 100
						// gives LANDSCAPE_RIGHT, and 350 or 10 give VERTICAL_NORMAL.
						// ORIENTATION_UNKNOWN (-1) keeps the previous bucket.
						if (45 <= orientation && orientation < 135) {
							index = LANDSCAPE_RIGHT;
						} else if (135 <= orientation && orientation < 225) {
							index = VERTICAL_HANDSTAND;
						} else if (225 <= orientation && orientation < 315) {
							index = LANDSCAPE_LEFT;
						} else if (orientation != -1) {
							index = VERTICAL_NORMAL;
						}
						if (index != sensorAngle) {
							sensorAngle = index;
						}
					}

				};
			}
			mScreenOrientationEventListener.enable();
		}
	}

	public void unregisterSensor() {
		// Releases only what is registered, and nulls the references so registerSensor builds new
		// ones.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
		if (mScreenOrientationEventListener != null) {
			mScreenOrientationEventListener.disable();
			mScreenOrientationEventListener = null;
		}
	}

	private void initSensoValue() {
		angle[0] = 0;
		angle[1] = 0;

		mPreviousX = 0;
		mPreviousY = 0;

		timestamp = 0;

		preTheta = 0;

		movex = 0;
		movey = 0;
	}

	/**
	 * Last gravity pitch in degrees; 0 means no reading yet, so the next reading only sets the
	 * baseline.
	 */
	double preTheta = 0;

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (isTouch) {
			// Zeroing here means integration restarts from rest when the finger lifts, so the view
			// does not jump by the motion made during the touch.
			initSensoValue();
			return;
		}
		if (sensorEvent.sensor.getType() != Sensor.TYPE_GYROSCOPE
				&& sensorEvent.sensor.getType() != Sensor.TYPE_GRAVITY)
			return;
		if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// The first gyroscope event only records its time, because a delta needs two
			// timestamps.
			if (timestamp == 0) {
				timestamp = sensorEvent.timestamp;
				return;
			}

			double gyroscopeX = sensorEvent.values[0];
			double gyroscopeY = sensorEvent.values[1];

			// 将手机在各个轴上的旋转角度相加，即可得到当前位置相对于初始位置的旋转弧度
			final double dT = (sensorEvent.timestamp - timestamp) * NS2S;
			// Rate in rad/s times elapsed seconds; e.g. 0.5 rad/s over 20,000,000 ns (0.02 s) adds
			// 0.01 rad.
			angle[0] += gyroscopeX * dT;
			angle[1] += gyroscopeY * dT;

			// 将弧度转化为角度
			float angleX = (float) Math.toDegrees(angle[0]);
			float angleY = (float) Math.toDegrees(angle[1]);
			// 得到每次旋转的角度
			float deltaX = angleX - mPreviousY;
			float deltaY = angleY - mPreviousX;

			// Storing the new totals makes the next delta cover only the rotation since this
			// event.
			mPreviousY = angleX;
			mPreviousX = angleY;
			timestamp = sensorEvent.timestamp;
			// Orientation picks which axis drives horizontal motion and its sign; while
			// sensorAngle is none of the four constants, movex stays 0 and nothing moves.
			switch (sensorAngle) {
			case VERTICAL_NORMAL:
				movex = deltaY;
				break;
			case LANDSCAPE_LEFT:
				movex = deltaX;
				break;
			case LANDSCAPE_RIGHT:
				movex = -deltaX;
				break;
			case VERTICAL_HANDSTAND:
				movex = -deltaY;
				break;
			}
		} else {

			double x = sensorEvent.values[0];
			double y = sensorEvent.values[1];
			double z = sensorEvent.values[2];
			// 由重力分量计算俯仰角
			double angle = Math.atan2(z, Math.sqrt(x * x + y * y));
			// atan2(z, horizontal magnitude) is the pitch in radians; e.g. x = 0, y = 6.94, z =
			// 6.94 gives 45 degrees.
			double theta = angle / Math.PI * 180;
			if (preTheta == 0) {
				preTheta = theta;
				return;
			}
			double deltaTheta = theta - preTheta;
			// Changes of 20 degrees or more are ignored. A smaller change sets movey to its
			// negation only when the renderer's Y is still behind theta in the direction of that
			// change.
			if (deltaTheta > -20 && deltaTheta < 20) {
				float ay = glRenderer.getY();
				if (deltaTheta > 0) {
					if (ay < theta) {
						movey = -(float) deltaTheta;
					}
				} else if (deltaTheta < 0) {
					if (ay > theta) {
						movey = -(float) deltaTheta;
					}
				}
			}
			preTheta = theta;
		}
		// Motion is sent only when movex is non-zero, so a movey from gravity waits for the next
		// gyroscope event with movement; both are cleared once sent.
		if (movex != 0) {
			sensorTo(movex, movey);
			movex = 0;
			movey = 0;
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}


}
