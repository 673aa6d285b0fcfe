/*
 * Shows one saved picture or clip whose path, thumbnail path, cloud flag, lens mode and optional
 * JSON picture record arrive as intent extras in onCreate. The render view usview is not created
 * in this class, so most methods check it for null before use; the MSG_GET_STATE branch expects it
 * to be set already. The wake lock and the view's sensors are active only between onResume and
 * onPause. A SoundPool loaded at creation plays the shutter sound until onDestroy releases it, and
 * handler messages drive redraws, a field-of-view reset and zoom saving.
 */
package com.evtenor.app.camorama.playback;

import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.renderview.USPlayBackView;
import com.evtenor.app.camorama.wipetcloud.PictureInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends BaseActivity{

	private PopupWindow popupWindow;
	
	public String mFilePath;
	public String mThumbFilePath;
	public boolean isFromCloud;
	public PictureInfo pictureInfo;
	public String pictureInfo_json;
	public USPlayBackView usview;
	public int lensDir;
	public SoundPool sp;
	public int cameraMusic;
	public static final int MSG_GET_STATE = 910;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilePath = getIntent().getStringExtra("mFilePath");
		mThumbFilePath = getIntent().getStringExtra("mThumbFilePath");
		isFromCloud = getIntent().getBooleanExtra("isFromCloud", false);
		this.pictureInfo_json = getIntent().getStringExtra("pictureInfo");
		// When the "mWatchType" extra is absent, the lens mode falls back to 1.
		lensDir = getIntent().getIntExtra("mWatchType", 1);
		// Parsing runs only for a non-empty string. A JSONException is only logged, so pictureInfo
		// stays non-null even when the JSON cannot be parsed.
		if (this.pictureInfo_json != null && !pictureInfo_json.equals("")) {
			pictureInfo = new PictureInfo();
			try {
				pictureInfo.hydrateFromJson(new JSONObject(pictureInfo_json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initVoice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerWakeLock();
		if (usview != null) {
			usview.registerSensor();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterWakeLock();
		if(usview != null){
			usview.unregisterSensor();
		}
	}

	@Override
	protected void onDestroy() {
		// Frees the loaded sample and the pool before the base class tears the activity down.
		if (sp != null) {
			sp.release();
		}
		super.onDestroy();
	}
	
	public void requestRender() {
		if (usview != null) {
			usview.requestRender();
		}
	}
	
	private void resetFovy(){
		if (usview != null) {
			// Reapplies the fixed field-of-view value 65.0 and queues a redraw so the change shows
			// at once.
			usview.glRenderer.setFovy(65.0f);
			requestRender();
		}
	}
	
	/**
	 * API 21 and above build the pool with AudioAttributes; older devices use the constructor.
	 * Both allow two streams on the music stream. Loading is asynchronous, so a play call made
	 * before the sample has loaded may produce no sound.
	 */
	public void initVoice() {
        //初始化音效
        if (Build.VERSION.SDK_INT>=21){
            SoundPool.Builder builder=new SoundPool.Builder();
            //传入音频数量
            builder.setMaxStreams(2);
            //AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            //加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());
            sp = builder.build();
        }else{
            sp =new SoundPool(2,AudioManager.STREAM_MUSIC,0);
        }

        cameraMusic = sp.load(PlayerActivity.this, R.raw.take_picture, 1);
    }
	
	public void loadBmpError(){
		
	}
	
	public void playClickVoice() {
		// Plays at 0.2 volume on both channels, with priority 0, no looping (0) and normal rate
		// (1).
		sp.play(cameraMusic, 0.2f, 0.2f, 0, 0, 1);
	}

	/**
	 * Both error handlers show a long toast and close the activity; they differ only in the
	 * message string.
	 */
	public void playError() {
		Toast.makeText(getApplicationContext(), R.string.file_destory, Toast.LENGTH_LONG).show();
		finish();
	}
	
	public void playError2() {
		Toast.makeText(getApplicationContext(), R.string.file_destory2, Toast.LENGTH_LONG).show();
		finish();
	}
	
	public void surfaceCreateComplete(){
		
	}
	
	/**
	 * Does nothing when no popup has been built or it is already hidden, so both the back-key path
	 * and the touch path can call it.
	 */
	public void dismissCloudInfoPopUpWindow(){
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Builds a full-screen, focusable popup with the cloud picture details. The back key or any
	 * touch on its content closes it.
	 */
	public void showCloudInfoPopUpWindow() {
		CloudInfoPopView pop = new CloudInfoPopView(this, pictureInfo);
		pop.setFocusable(true);
		pop.setFocusableInTouchMode(true);
		pop.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissCloudInfoPopUpWindow();
					return true;
				}
				return false;
			}
		});
		
		popupWindow = new PopupWindow(pop, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		// A background drawable is set so that outside touches and back presses reach the popup on
		// older Android releases.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				dismissCloudInfoPopUpWindow();
				return true;
			}
		});
		try {
			// Anchors the popup on the first child of the content frame. If the lookup throws, the
			// exception is swallowed and no popup appears.
			ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
			View layout = rootView.getChildAt(0);
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected boolean OnMsg(Message pMsg) {
		// Code 11000 resets the field of view before calling surfaceCreateComplete, which does
		// nothing in this class. Codes not handled here go to BaseActivity.
		switch(pMsg.what) {
			// surface created
			case 11000: {
				resetFovy();
				surfaceCreateComplete();
				return true;
			}
			
			// UI update
			case 14000: {
				requestRender();
				return true;
			}

			// Asks the view to store its current zoom and VR state.
			case MSG_GET_STATE: {
				usview.saveZoomVRInfo();
				return true;
			}
			default:
				break;
		}
		return super.OnMsg(pMsg);
	}
}
