/*
 * Shows a local video in a playback view and drives a LocalPlayer through a PlayController,
 * routing UI work through OnMsg. onCreate checks that mFilePath names an existing file, then
 * builds the view and controller. Playback starts only after surfaceCreateComplete posts
 * MSG_FIRST_PLAY, which runs firstPlay. While isEnd is false, a DelayThread posts
 * MSG_SET_SEEKBAR_PROGRESS every 300 ms so the controller can refresh position and time. Previous
 * and next walk the date-sorted .mp4 files of the album folder with wrap-around, and editing
 * releases the player before EditorActivity starts.
 */
package com.evtenor.app.camorama.playback;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.encoder.Support4KDecode;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.ComparatorDate;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.FileSizeUtil;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.CreatePhotoFromVideoTask;
import com.evtenor.app.camorama.player.BasePlayer;
import com.evtenor.app.camorama.player.LocalPlayer;
import com.evtenor.app.camorama.renderview.USPlayBackView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalPlayerActivity extends PlayBaseActivity {

	public final static int MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR = 21;
	public final static int MSG_LESS_SDCARD = 16;
	public final static int MSG_ERROR = 220;

	/**
	 * Private message codes handled in OnMsg; codes with no case here fall through to super.OnMsg.
	 */
	private final int MSG_SET_SEEKBAR_PROGRESS = 10;
	private final int MSG_BACKPRESSED = 12;
	private final int MSG_FIRST_PLAY = 14;
	private final int MSG_SHARE_4S_ERROR = 300;
	private final int MSG_EDIT_HIGH_SPEED = 302;
	private final int MSG_SHARE_VERSION_LOW = 304;
	private final int MSG_EDITOR_START = 305;
	private final int MSG_SUPPORT4K = 306;

	private final int MSG_PREVIOUS = 310;// 转到上一个
	private final int MSG_NEXT = 311;// 转到下一个

	private Configs configs;
	/**
	 * mProgress and mDuration come from the player; the share gate compares mDuration with 4000,
	 * and the editor receives mDuration divided by 1000.
	 */
	private int mProgress;
	private int mDuration;
	private String mDurationText;
	private String fromActivity;
	private LocalPlayer localPlayer;
	/**
	 * Set while a screenshot task is running and cleared by savePhotoFromVideoResult, so only one
	 * save can run at a time.
	 */
	private boolean bSaveing;
	private String dp_zie;
	private PopupWindow mChoosePop;
	String version_error;

	// 4k支持
	private boolean bSupport4K;
	/**
	 * Makes support4K show its hint at most once per activity instance, even when later videos
	 * report again.
	 */
	private boolean bSupport4K_has_show;
	/**
	 * Written on the UI thread and polled by DelayThread's loop; volatile makes the stop request
	 * visible to that thread.
	 */
	private volatile boolean isEnd;
	private DelayThread delaythread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On failure the method returns before setContentView, so none of the views or the player
		// are set up.
		if (mFilePath == null) {
			playError();
			return;
		}
		File file = new File(mFilePath);
		if (!file.isFile()) {// 判断是否文件存在
			playError();
			return;
		}
		// Defaulting to an empty string keeps the equals checks in initPlayController from failing
		// on a missing extra.
		fromActivity = getIntent().getStringExtra("fromActivity");
		if (fromActivity == null) {
			fromActivity = "";
		}
		configs = new Configs(this);
		lensDir = configs.getLensDir();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Rotation stays locked to portrait until surfaceCreateComplete unlocks it once the
		// surface exists.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.playback_video);
		initPager();
		initImageFilterView();
		initPlayController();
		// Message 200 has no case in OnMsg, so it is handed to the base class after 400 ms.
		sendEmptyMessageDelayed(200, 400);
	}

	private void initPager() {
		usview = (USPlayBackView) this.findViewById(R.id.usview);
		usview.init(false, handler, 11);
		int type = Utils.getAspectRatioType(mFilePath, 11);
		usview.glRenderer.setMediaAspect(type);
		usview.watchType = lensDir;
		usview.setWatchType();
		usview.setVisibility(View.VISIBLE);
		usview.setShowRatio(2);
		// The player is only constructed here; firstPlay gives it the URL and surface once the
		// render surface is ready.
		localPlayer = new LocalPlayer(this);
	}

	/**
	 * 初始化PlayController
	 */
	private void initPlayController() {
		playController = (PlayController) findViewById(R.id.play_controller);
		// The three named source screens always pass false. Otherwise true is passed only when
		// getNextFilePath finds a neighbour, which needs at least two .mp4 files in the album with
		// the current file among them.
		if (fromActivity.equals("CameraAlbumFolderActivity")) {
			playController.setType(11, usview, false);
		} else if (fromActivity.equals("CameraAlbumActivity0")) {
			playController.setType(11, usview, false);
		} else if (fromActivity.equals("DownLoadFileActivity")) {
			playController.setType(11, usview, false);
		} else {
			String downloadTimeString = getNextFilePath(mFilePath, true);
			if (downloadTimeString == null) {
				playController.setType(11, usview, false);
			} else {
				playController.setType(11, usview, true);
			}
		}
		playController.setVideoPlayer(localPlayer);
		playController.setTitleName(getResources().getString(R.string.title_video_local));
		playController.setBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		playController.setEditOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmptyMessage(202);
			}
		});
		playController.setShareOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoShareVideoActivity();
			}
		});
		// The file-info click handler is registered only for files that came from the cloud.
		if (isFromCloud) {
			playController.setFileInfoOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showCloudInfoPopUpWindow();
				}
			});
		}
		setFileInfo();
		if (checkShow(10001)) {
			playController.divShow();
		}
	}

	/**
	 * 设置文件信息–尺寸–文件大小
	 */
	private void setFileInfo() {
		dp_zie = Utils.getVideoDpSize(mFilePath);
		String sizeDp = FileSizeUtil.getAutoFileOrFilesSize(mFilePath);
		playController.setFileInfo(dp_zie, sizeDp);
	}

	public void firstPlay() {
		// Queued previous/next requests are dropped, and the old session is closed so that a new
		// video replaces the previous decode.
		try {
			removeMessages(MSG_PREVIOUS);
			removeMessages(MSG_NEXT);
			localPlayer.close();
			localPlayer.setURL(mFilePath);
			localPlayer.setSurface(new Surface(usview.getSurfaceTexture()));
			// The callback only stores the flag and posts MSG_SUPPORT4K, so the controller is
			// updated by the message handler.
			localPlayer.SetSupport4KDecodeCallback(new Support4KDecode() {
				@Override
				public void IsSupport4KDecode(boolean is4KDecode) {
					bSupport4K = is4KDecode;
					sendEmptyMessage(MSG_SUPPORT4K);
				}
			});
			boolean ok = localPlayer.init();
			if(ok) {
				removeMessages(MSG_PREVIOUS);
				removeMessages(MSG_NEXT);
				localPlayer.run();
				playController.setPlayButtonPause();
				bindingSeekBar();
				startSeekBar();
				// When auto-next is enabled in Configs, the end of playback posts MSG_NEXT through
				// sendNextVideo.
				localPlayer.setOnCompletionListener(new BasePlayer.OnCompletionListener() {

					@Override
					public void onCompletion() {
						if (configs.getAutoNext()) {
							sendNextVideo(true);
						}
					}
				});
			}else {
				Toast.makeText(getApplicationContext(), R.string.not_support_resolution, Toast.LENGTH_LONG).show();
				this.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.file_destory, Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * Returns 0 once close has released the player.
	 */
	public long getCurretnPosUS() {
		if (localPlayer != null) {
			return localPlayer.getCurrentPosUS();
		} else {
			return 0;
		}
	}

	@Override
	public void loadBmpError() {
		Toast.makeText(LocalPlayerActivity.this, R.string.playback_image_load_error, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void surfaceCreateComplete() {
		// Rotation is unlocked only now that the surface exists, and playback starts through the
		// handler.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		sendEmptyMessage(MSG_FIRST_PLAY);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (usview != null) {
			// Landscape goes fullscreen and hides status, help and the div overlay. Portrait
			// restores status and help but not the div, then the view re-lays itself out.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				playController.showStatus(false);
				playController.hiddenHelpBtn();
				playController.clearDiv();
				usview.isVertical = false;
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				playController.showStatus(true);
				playController.showHelpBtn();
				usview.isVertical = true;
			}
			usview.changeScreen();
		}
	}

	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case MSG_BACKPRESSED:
			onBackPressed();
			break;
		case MSG_FIRST_PLAY:
			firstPlay();
			break;
		case MSG_SET_SEEKBAR_PROGRESS:
			if (localPlayer != null) {
				// The position is turned into an int through its text form before it updates the
				// bar and the mm:ss label.
				mProgress = Integer.parseInt(String.valueOf(localPlayer.getCurrentPos()));
				playController.setProgress(mProgress);
				showTime(Utils.converStringTimeMMSS(mProgress), mDurationText);
			}
			break;
		case MSG_ERROR:
			localPlayer.close();
			playError2();
			break;
		case MSG_LESS_SDCARD:
			Toast.makeText(this, R.string.sdcard_less2, Toast.LENGTH_LONG).show();
			break;
		case MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR:
			Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
			break;
		case MSG_SHARE_4S_ERROR:
			Toast.makeText(this, R.string.share_4s_error, Toast.LENGTH_LONG).show();
			break;
		case MSG_EDIT_HIGH_SPEED:
			Toast.makeText(this, R.string.share_highspeed_error, Toast.LENGTH_LONG).show();
			break;
		case MSG_SHARE_VERSION_LOW:
			if (version_error != null) {
				Toast.makeText(this, version_error, Toast.LENGTH_LONG).show();
			}
			break;
		case MSG_EDITOR_START:
			closeProgressDialog();
			gotoEditActivity();
			break;
		// Screenshot request; screenShotVideo ignores it while the renderer shows an image.
		case 9005:
			screenShotVideo();
			break;
		case MSG_SUPPORT4K:
			support4K();
			break;
		case MSG_PREVIOUS:
			turnNextVideo(false);
			break;
		case MSG_NEXT:
			turnNextVideo(true);
			
			break;
		default:
			return super.OnMsg(msg);
		}
		return true;
	}

	@Override
	protected void onStop() {
		// endSeekBar joins the polling thread first, so no further progress message can be posted
		// after the queued ones are removed.
		endSeekBar();
		removeMessages(MSG_SET_SEEKBAR_PROGRESS);
		playController.onPausePlayer();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		close();
		super.onDestroy();
	}

	private void support4K() {
		// The hint is hidden first. It is shown only when 4K decoding is unsupported and the
		// stored show count is below 3: with a count of 2 it appears, with 3 it stays hidden.
		playController.setVisibleSupport4K(View.GONE);
		if (bSupport4K_has_show) {
			return;
		}
		if (!bSupport4K) {
			int count = configs.getSupport4KShowCount();
			if(count<3) {
				playController.setVisibleSupport4K(View.VISIBLE);
			}
		}
		bSupport4K_has_show= true;
	}

	public void startSeekBar() {
		// Stopping any running poller keeps at most one DelayThread. isEnd is reset only after
		// that join; otherwise the new thread would exit at once.
		endSeekBar();
		isEnd = false;
		delaythread = new DelayThread(300);
		delaythread.start();
	}

	private void endSeekBar() {
		// When isEnd is already true, the thread is neither joined nor cleared here.
		if (!isEnd) {
			isEnd = true;
			if (delaythread != null) {
				try {
					// Blocks the caller until the thread finishes its current sleep, up to 300 ms.
					delaythread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				delaythread = null;
			}
		}
	}

	private void bindingSeekBar() {
		playController.setProgress(0);
		// The duration sets the bar's maximum and is cached as mm:ss text for every progress
		// update.
		mDuration = Integer.parseInt(String.valueOf(localPlayer.getDuration()));
		mDurationText = Utils.converStringTimeMMSS(mDuration);
		playController.setMax(mDuration);
	}

	public void showTime(String currentPos, String max) {
		playController.setVideoTime(currentPos, max);
	}

	/**
	 * 分享视频
	 */
	public void gotoShareVideoActivity() {
		// The gates run in order: below API 21 a version message is built with the release string;
		// above 30 fps the high-speed error is shown; otherwise the duration must exceed 4000, so
		// exactly 4000 is rejected.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			String curverion = Build.VERSION.RELEASE;
			String level = getResources().getString(R.string.share_version_low);
			version_error = String.format(level, curverion);
			sendEmptyMessage(MSG_SHARE_VERSION_LOW);
		} else if (localPlayer != null && localPlayer.fps > 30.0f) {
			sendEmptyMessage(MSG_EDIT_HIGH_SPEED);
		} else {
			if (mDuration > 4000) {
				chooseEditor();
			} else {
				sendEmptyMessage(MSG_SHARE_4S_ERROR);
			}
		}
	}

	private void gotoEditActivity() {
		// The player is released before the editor starts, and finish lets the editor replace this
		// screen.
		close();
		Intent intentOk = new Intent();
		intentOk.setClass(this, EditorActivity.class);
		intentOk.putExtra("mFilePath", mFilePath);
		intentOk.putExtra("mThumbFilePath", mThumbFilePath);
		intentOk.putExtra("isFromCloud", isFromCloud);
		intentOk.putExtra("pictureInfo", pictureInfo_json);
		intentOk.putExtra("mWatchType", usview.watchType);
		// Integer division, e.g. 65432 becomes 65.
		intentOk.putExtra("mDuration", mDuration / 1000);
		intentOk.putExtra("fromActivity", fromActivity);
		startActivity(intentOk);
		finish();
	}

	private void close() {
		if (localPlayer != null) {
			localPlayer.close();
			localPlayer = null;
		}
	}

	private void screenShotVideo() {
		if (usview.glRenderer.isImage()) {
			return;
		}
		playClickVoice();
		createPhotoFromVideo();
	}

	private void createPhotoFromVideo() {
		// A second request while saving shows the save error instead of starting another task.
		if (bSaveing) {
			sendEmptyMessage(MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR);
			return;
		}
		bSaveing = true;
		setResult(200);
		CreatePhotoFromVideoTask task = new CreatePhotoFromVideoTask(this, usview, dp_zie);
		task.execute();
		playController.showBlack();
	}

	/**
	 * Until this runs, every further screenshot request is rejected.
	 */
	public void savePhotoFromVideoResult() {
		bSaveing = false;
	}

	public void beforeCreate() {
		playController.beforeCreate();
	}

	public void afterCreate() {
		playController.afterCreate();
	}

	public void cancelChoosePopUpWindow() {
		if (mChoosePop != null && mChoosePop.isShowing()) {
			mChoosePop.dismiss();
		}
	}

	public void chooseEditor() {
		// Stops polling, pauses and releases the player, then posts MSG_EDITOR_START after 500 ms.
		// OnMsg then closes the dialog and opens the editor. Removing a pending start first means
		// repeated taps within 500 ms produce only one launch.
		showProgressDialog(false);
		endSeekBar();
		removeMessages(MSG_SET_SEEKBAR_PROGRESS);
		playController.onPausePlayer();
		close();
		removeMessages(MSG_EDITOR_START);
		sendEmptyMessageDelayed(MSG_EDITOR_START, 500);
	}

	/**
	 * 获取上一个或下一个播放路径filePath
	 * 
	 * @param filePath
	 * @param b 是否转到下一个
	 */
	private String getNextFilePath(String filePath, boolean b) {
		// Entries are sorted with ComparatorDate. Only paths containing ".mp4" or ".MP4" after
		// their first character are kept.
		List<CamoramaEntity> mList = Utils.getSDCardFiles(Constants.PATH_ALBUM);
		Collections.sort(mList, new ComparatorDate());
		List<String> listData = new ArrayList<String>();
		for (int i = 0; i < mList.size(); i++) {
			CamoramaEntity entity = mList.get(i);
			if (entity != null && entity.getFilePath() != null) {
				if (entity.getFilePath().indexOf(".mp4") > 0 || entity.getFilePath().indexOf(".MP4") > 0) {
					listData.add(entity.getFilePath());
				}
			}
		}
		// A single video has no neighbour, so null is returned.
		if (listData.size() < 2) {
			return null;
		}
		// Wraps at both ends: for [a, b, c], next from c gives a and previous from a gives c. If
		// the current path is missing, the result is null.
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).equals(filePath)) {
				if (b) {
					i = i + 1;
					if (i >= listData.size()) {
						i = 0;
					}
				} else {
					i = i - 1;
					if (i < 0) {
						i = listData.size() - 1;
					}
				}
				return listData.get(i);
			}
		}
		return null;
	}

	public void sendNextVideo(boolean b) {
		// Pending navigation is dropped, so only the latest direction is acted on.
		removeMessages(MSG_PREVIOUS);
		removeMessages(MSG_NEXT);
		if (b) {
			sendEmptyMessage(MSG_NEXT);//下一个video
		} else {
			sendEmptyMessage(MSG_PREVIOUS);//前一个video
		}
	}

	/**
	 * 转到上一个或下一个video
	 */
	private void turnNextVideo(boolean b) {
		String mNextFilePath = getNextFilePath(mFilePath, b);//获取相应的video路径
		// When no neighbour exists, the current video keeps playing unchanged.
		if (mNextFilePath != null) {
			mFilePath = mNextFilePath;
			Utils.setClickName(1, mFilePath);
			setFileInfo();//设置文件信息
			firstPlay();//播放
		}
	}

	private GestureHandler gestureHandler = new GestureHandler();

	/**
	 * Tracks a horizontal flick that begins at a screen edge. Touches that start at an edge are
	 * consumed before normal dispatch.
	 */
	class GestureHandler {
		boolean work;
		int sWidth;
		int sHeight;
		double margin;
		double height;
		double width;
		PointF down;
		float maxY;
		float minY;
		long downTime;

		GestureHandler() {
			// Thresholds are computed once, from sWidth and sHeight as they stand when the object
			// is constructed.
			margin = 0.035 * sWidth;
			height = 0.20 * sHeight;
			width = 0.50 * sWidth;
			work = false;
		}

		public boolean doEventFling(MotionEvent event, int sWidth, int sHeight) {
			switch (event.getActionMasked()) {
			// A gesture becomes active only if it starts within margin of the left or right edge.
			case MotionEvent.ACTION_DOWN:
				downTime = System.currentTimeMillis();
				down = new PointF(event.getX(), event.getY());
				minY = maxY = down.y;
				// Uses the width passed in as a parameter, which shadows the field.
				if (down.x < margin || sWidth - down.x < margin) {
					work = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (work) {
					if (event.getY() > down.y) {
						maxY = event.getY();
					} else {
						minY = event.getY();
					}
				}
				break;
			// An active gesture is judged on release and always consumed, whether or not it
			// counted as a flick.
			case MotionEvent.ACTION_UP:
				if (work) {
					handle(new PointF(event.getX(), event.getY()));
					work = false;
					return true;
				}
				work = false;
				break;
			}
			// Returning work makes dispatchTouchEvent swallow the down and move events of an edge
			// gesture.
			return work;
		}

		/**
		 * A flick needs a vertical spread below height, a horizontal travel above width, and under
		 * 2.5 ms per pixel: 500 px in 1000 ms gives 2.0, which passes.
		 */
		public boolean handle(PointF up) {
			long upTime = System.currentTimeMillis();
			float xSeg = Math.abs(down.x - up.x);
			if ((maxY - minY) < height && xSeg > width && (upTime - downTime) / xSeg < 2.5) {
				if (down.x < margin) {
					left();
					return true;
				} else if (sWidth - down.x < margin) {
					right();
					return true;
				}
			}
			return false;
		}

		public void left() {
			Log.d("LocalPlayerActivity", "flip left");
		}

		public void right() {
			Log.d("LocalPlayerActivity", "flip right");
		}
	};

	/**
	 * Polls progress on its own thread, posting through the activity's handler.
	 */
	class DelayThread extends Thread {

		int milliseconds;

		public DelayThread(int i) {
			milliseconds = i;
		}

		@Override
		public void run() {
			// The stop flag is checked only after each sleep, so one last progress message can
			// follow a stop request.
			while (!isEnd) {
				try {
					sleep(milliseconds);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (handler != null) {
					sendEmptyMessage(MSG_SET_SEEKBAR_PROGRESS);
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Screen size is read again on every event and passed to the gesture check.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (gestureHandler.doEventFling(ev, dm.widthPixels, dm.heightPixels))
		{
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
