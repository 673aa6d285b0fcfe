/*
 * Plays one camera file streamed from the device and lets the user step through the file list
 * handed over by the application. Startup happens in two stages. onCreate builds the render view
 * and controller, and only after surfaceCreateComplete is a GetOnlineFileInfoTask queued. Its
 * three-line reply fills the file info and posts MSG_UPDATE_FILE_INFO, whose handler creates or
 * reuses the OnlinePlayer in startLive. All UI work goes through OnMsg on the shared handler,
 * including a self-reposting 9008 loop that drives the seek bar. onPause releases the player, and
 * onResume queues a new info request, so playback is rebuilt each time the screen returns.
 */
package com.evtenor.app.camorama.playback;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.downloadFile.DownLoadFileActivity;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.GetOnlineFileInfoTask;
import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.CreatePhotoFromVideoTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.player.OnlinePlayer;
import com.evtenor.app.camorama.renderview.USPlayBackView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OnlinePlayerActivity extends PlayerActivity {

	public static final int MSG_LESS_SDCARD = 16;
	public static final int MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR = 21;

	private OnlinePlayer player;
	private OnlineController controller;

	private final int MSG_EDITOR_START = 405;

	private Configs configs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check below tests mFilePath, which this method never assigns, so it relies on
		// the superclass having set it. A null path ends the screen through playError before any
		// view is built.
		fileInfo = (CamoramaEntity) getIntent().getSerializableExtra("fileinfo");
		if (mFilePath == null) {
			playError();
			return;
		}

		// Takes the application's shared list as the browse list, then replaces the shared list
		// with an empty one so the hand-over is used once. A null list becomes empty, which
		// disables next and previous because getNextFilePath needs at least two entries.
		tmpList = ((ApplicaionEx) getApplication()).getFileList();
		if (tmpList == null) {
			tmpList = new ArrayList<CamoramaEntity>();
		}
		configs = new Configs(this);
		lensDir = configs.getLensDir();
		((ApplicaionEx) getApplication()).setFileList(new ArrayList<CamoramaEntity>());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Starts locked to portrait; surfaceCreateComplete later switches to sensor orientation,
		// so rotation is only allowed once rendering is ready.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.playback_online);
		initRenderView();
		initOnlineController();
		
		// The title bar comes in after 400 ms; a user toggle before then cancels it through
		// clearHandler.
		sendEmptyMessageDelayed(TITLE_ENTER, 400);
	}

	private void initRenderView() {
		usview = (USPlayBackView) findViewById(R.id.usview);
		usview.init(false, handler, 12);
		usview.glRenderer.setMediaAspect(0);
		// The lens direction stored in Configs decides the initial watch type of the view.
		usview.watchType = lensDir;
		usview.setWatchType();
		usview.setVisibility(View.VISIBLE);
		usview.setShowRatio(2);
	}

	private void initOnlineController() {
		controller = (OnlineController) findViewById(R.id.online_controller);
		// The second argument is true only when the list holds more than one file.
		if(tmpList.size() > 1)
		controller.setUSView(usview, true);
		else
			controller.setUSView(usview, false);
		controller.setTitleName(getResources().getString(R.string.title_online));
		controller.setBackOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		initFileInfo();
	}

	private void gotoEditActivity() {
		Intent intent = new Intent();
		intent.setClass(this, EditorActivity.class);
		intent.putExtra("mFilePath", mFilePath);
		intent.putExtra("mWatchType", usview.watchType);
		// Integer division, so a duration of 65400 is passed as 65.
		intent.putExtra("mDuration", duration / 1000);
		intent.putExtra("fileinfo", fileInfo);
		intent.putExtra("fromActivity", "OnlinePlayerActivity");
		startActivity(intent);
		// finish releases the player and destroys the render view before EditorActivity takes
		// over.
		finish();
	}
	
	public void startEditor() {
		showProgressDialog(false);
		controller.onPausePlayer();
		// Removing a pending MSG_EDITOR_START first means repeated taps within 500 ms open the
		// editor only once.
		removeMessages(MSG_EDITOR_START);
		sendEmptyMessageDelayed(MSG_EDITOR_START, 500);
	}

	private void initFileInfo() {
		// turnNextVideo calls this again for each new file, so the edit button follows the current
		// fileInfo. It is hidden when the camera file already exists as a local regular file and
		// shown otherwise.
		if (fileInfo != null) {
			File file = new File(fileInfo.getCamearLocalFile());
			if (file.exists() && file.isFile()) {
				controller.setEditVisibility(View.GONE);
			} else {
				controller.setEditVisibility(View.VISIBLE);
			}
		}

		controller.setShareOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startEditor();
			}
		});

		controller.setEditOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (controller.isDivShow()) {
					controller.clearDiv();
				}
				List<CamoramaEntity> list = new ArrayList<CamoramaEntity>();
				list.add(fileInfo);
				Intent intent = new Intent();
				intent.setClass(OnlinePlayerActivity.this, DownLoadFileActivity.class);
				((ApplicaionEx) getApplication()).setFileList(list);
				intent.putExtra("show", "show");
				startActivityForResult(intent, 10020);
			}
		});

		if (checkShow(10001)) {
			controller.divShow();
		}
	}

	private void startLive() {
		// Queued tasks and pending info and navigation messages are dropped first, so a stale
		// request cannot start a second load.
		cleanTaskList();
		removeMessages(MSG_UPDATE_FILE_INFO);
		removeMessages(MSG_PREVIOUS);
		removeMessages(MSG_NEXT);
		try {
			if (player == null) {
				player = new OnlinePlayer();
				player.setSurface(new Surface(usview.getSurfaceTexture()));
				player.setHandler(handler);
				controller.setPlayer(player);
			} else {
				// A reused player's thread ends before the next file's handle replaces the current
				// one; left running, it would read the new, not yet started handle.
				player.stop();
			}
			// Three outcomes are possible. A rejected URL reports a connection error, a failed
			// init reports a play error, and only success starts playback and sizes the seek bar.
			// Any exception also ends in playError. checkPlayBtn runs on every path, so the button
			// matches the player state.
			if(!player.setURL(mFilePath))
			{
				connectError();
			} else if (!player.init()) {
				playError();
			} else {
				player.run();
				bindingSeekBar();
			}
		} catch (Exception e) {
			playError();
		}
		if(controller != null)
		{
			controller.checkPlayBtn();
		}
	}

	@Override
	protected void onPause() {
		handlerOnPause();
		releasePlayer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		handlerOnResume();
		// Does nothing until surfaceCreateComplete has set isComplate, so a resume before the
		// surface exists starts no request.
		getOnlineFileInfoTask();
		super.onResume();
	}

	@Override
	protected boolean OnMsg(Message msg) {
		switch(msg.what)
		{
		case MSG_UPDATE_FILE_INFO:
			updateFileInfo();
			startLive();
			return true;
		case MSG_EDITOR_START:
			closeProgressDialog();
			gotoEditActivity();
			return true;
		// MSG_FINISH and MSG_USB_MODE break instead of returning, so after local handling they are
		// also passed to PlayerActivity.OnMsg.
		case MSG_FINISH:
			connectError();
			break;
		case MSG_USB_MODE:
			Toast.makeText(OnlinePlayerActivity.this, R.string.usb_error, Toast.LENGTH_LONG).show();
			break;
		case MSG_NEXT:
			turnNextVideo(true);
			return true;
		case MSG_PREVIOUS:
			turnNextVideo(false);
			return true;
		case MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR:
			Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
			return true;
		case MSG_LESS_SDCARD:
			Toast.makeText(OnlinePlayerActivity.this, R.string.sdcard_less2, Toast.LENGTH_LONG).show();
			return true;
		case TITLE_ENTER:
			clearHandler();
			titleEnter();
			return true;
		case TITLE_EXIT:
			clearHandler();
			titleExit();
			return true;
		case 9003:
			clearHandler();
			editClick();
			return true;
		case 9004:
			screenShotImage();
			return true;
		case 9005:
			screenShotVideo();
			return true;
		case 9006:
			playNext();
			return true;
		case 9008:
			// refresh the seek bar position while playing
			if(player == null)
				return true;
			// Reposting every 300 ms keeps the loop alive until 9009 removes it or the player is
			// gone.
			int position = (int)player.getCurrentPos();
			controller.setProgress(position);
			showTime(Utils.converStringTimeMMSS(position),
					Utils.converStringTimeMMSS(duration));
			sendEmptyMessageDelayed(9008, 300);
			return true;
		case 9009:
			removeMessages(9008);
			return true;
		case 9010:
			if(player == null)
				return true;
			// The player is closed before the error is reported, so it is stopped when the error
			// handling runs.
			player.close();
			playError();
			return true;
		}
		return super.OnMsg(msg);
	}

	private void clearHandler() {
		// Clearing both pending title messages keeps a delayed enter or exit from undoing a toggle
		// made just after it.
		removeMessages(TITLE_EXIT);
		removeMessages(TITLE_ENTER);
	}

	private void editClick() {
		// Values 0 and 8 are View.VISIBLE and View.GONE. titleEnter and titleExit act only from
		// the matching state, so a repeated message does nothing.
		if (controller.getVisi() == 0) {
			sendEmptyMessage(TITLE_EXIT);
		} else {
			sendEmptyMessage(TITLE_ENTER);
		}
	}

	public void titleEnter() {
		if (controller.getVisi() == 8) {
			controller.enter();
		}
	}

	public void titleExit() {
		if (controller.getVisi() == 0) {
			controller.exit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (usview != null) {
			// The vertical seek bar is hidden on every orientation change and shown again only in
			// landscape with VR on.
			controller.showVerticalSeekbar(false);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 当前设备处于横屏模式,实现全屏
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				controller.showStatus(false);
				controller.hiddenHelpBtn();
				controller.clearDiv();
				usview.isVertical = false;
				if(usview.isVROn)
					controller.showVerticalSeekbar(true);
			} else {
				// 当前设备处于竖屏模式,取消全屏
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				controller.showStatus(true);
				controller.showHelpBtn();
				usview.isVertical = true;
			}
			// Runs after isVertical is updated, so the view is laid out for the new orientation.
			usview.changeScreen();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.close();
			player.destory();
			player = null;
		}
		if(controller != null)
		{
			controller.checkPlayBtn();
		}
	}

	@Override
	public void finish() {
		closeProgressDialog();
		releasePlayer();
		if (usview != null)
			usview.destroy();
		super.finish();
	}

	@Override
	protected void onStop() {
		if (usview != null)
			usview.unregisterSensor();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if(usview != null)
		{
			usview.destroy();
			usview = null;
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreateComplete() {
		// Rotation is unlocked and the first info request is queued only here, because startLive
		// wraps usview.getSurfaceTexture() in the player's Surface.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		isComplate = true;
		getOnlineFileInfoTask();
	}

	private int  duration = 0;
	private void bindingSeekBar() {
		duration = (int)player.getDuration();
		// A zero duration is treated as an unplayable file. Otherwise the seek bar is reset to 0
		// with the duration as its maximum, the same scale the 9008 loop uses for position.
		if(duration == 0)
		{
			playError();
			return;
		}
		controller.setProgress(0);
		controller.setMax(duration);
	}

	public void showTime(String time, String duration) {
		controller.setVideoTime(time, duration);
	}

	private void screenShotImage() {
		playClickVoice();
		controller.showBlack();
		try {
			usview.glRenderer.screenShotWithOutShare();
			usview.requestRender();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Result 10086 is set even when the screenshot call threw.
		setResult(10086);
	}

	@Override
	public void onBackPressed() {
		if (controller.isDivShow()) {
			controller.clearDiv();
		} else {
			super.onBackPressed();
		}
	}

	public void getOnlineFileInfoTask() {
		if(!isComplate)
			return;
		cleanTaskList();
		addHighTask(new GetOnlineFileInfoTask(this, mFilePath));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10020:
			// Passes 9002 on to this screen's caller and closes it as well.
			if (resultCode == 9002) {
				setResult(9002);
				finish();
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private CamoramaEntity fileInfo;
	private boolean isComplate;
	@Override
	public void taskResult(String mTaskID, int code, Object body) {
		super.taskResult(mTaskID, code, body);
		// A 500 with body "-254" returns before response handling, so the task queue is not
		// advanced; taskdoing is cleared, so a later action still runs.
		if (code == CameraConnection.ERROR && "-254".equals((String) body)) {
			sendEmptyMessage(MSG_USB_MODE);
			taskdoing = false;
			return;
		}
		response(mTaskID, code, body);
		taskdoing = false;
		// Only a successful reply advances the task queue; after a failure the remaining tasks
		// stay queued.
		if (code == CameraConnection.SUCCESS) {
			doTaskList();
		}
	}

	private void response(String type, int code, Object body) {
		if ("GetOnlineFileInfoTask".equals(type)) {
			if (code == CameraConnection.SUCCESS) {
				// A successful body must have exactly three newline-separated lines: file name,
				// the value kept in dp_size, and file size. dp_size is shown with "S" appended, so
				// "12" displays as "12S". Any other count, or a failure code, posts MSG_FINISH,
				// which leads to connectError.
				String bodys[] = body.toString().split("\n");
				if (bodys.length == 3) {
					show_filename = bodys[0];
					dp_size = bodys[1];
					show_dp_size = dp_size + "S";
					show_file_size = bodys[2];
					sendEmptyMessage(MSG_UPDATE_FILE_INFO);
				} else {
					sendEmptyMessage(MSG_FINISH);
				}
			} else {
				sendEmptyMessage(MSG_FINISH);
			}
		}
	}

	private String show_filename;
	private String dp_size;
	private String show_dp_size;
	private String show_file_size;

	public void updateFileInfo() {
		controller.setFileInfo(show_filename, show_dp_size, show_file_size);
	}

	private void screenShotVideo() {
		playClickVoice();
		createPhotoFromVideo();
	}

	private boolean bSaveing = false;
	private void createPhotoFromVideo() {
		// bSaveing blocks a second capture until savePhotoFromVideoResult clears it; a blocked tap
		// shows the save-error toast.
		if (bSaveing) {
			sendEmptyMessage(MSG_CREATE_ONE_PHOTO_FROM_VIDEO_ERROR);
			return;
		}
		bSaveing = true;
		// The task receives dp_size from the last file-info reply.
		new CreatePhotoFromVideoTask(this, usview, dp_size).execute();
		controller.showBlack();
	}

	public void savePhotoFromVideoResult() {
		bSaveing = false;
	}

	public void beforeCreate() {
		controller.beforeCreate();
	}

	public void afterCreate() {
		controller.afterCreate();
	}

	private List<CamoramaEntity> tmpList;
	private final int MSG_FINISH = 100;
	private final int MSG_UPDATE_FILE_INFO = 102;
	private final int TITLE_ENTER = 200;
	private final int TITLE_EXIT = 201;
	private final int MSG_USB_MODE = 202;
	private final int MSG_PREVIOUS = 310;
	private final int MSG_NEXT = 311;

	public void sendNextVideo(boolean isNext) {
		// The player is released at once. Pending navigation messages are dropped, so rapid taps
		// leave only the last direction queued.
		releasePlayer();
		removeMessages(MSG_PREVIOUS);
		removeMessages(MSG_NEXT);
		if (isNext) {
			sendEmptyMessage(MSG_NEXT);
		} else {
			sendEmptyMessage(MSG_PREVIOUS);
		}
	}

	private void turnNextVideo(boolean isNext) {
		CamoramaEntity file = getNextFilePath(isNext);
		// When no neighbour is found, mFilePath is unchanged, and the same file's info is
		// requested again, which restarts it.
		if (file != null && file.getDowanloadName() != null) {
			mFilePath = file.getDowanloadName();
			Utils.setClickName(5, mFilePath);
			fileInfo = file;
			initFileInfo();
		}
		getOnlineFileInfoTask();
	}

	private CamoramaEntity getNextFilePath(boolean isNext) {
		int size = tmpList.size();
		if (size < 2) {
			return null;
		}
		// Indexes wrap around: with 3 files, next from index 2 gives 0 and previous from 0 gives
		// 2. A null neighbour lets the loop keep searching.
		for (int i = 0; i < size; i++) {
			if (mFilePath.equals(tmpList.get(i).getDowanloadName())) {
				int index = isNext ? (i + 1) : (i - 1);
				if (index >= size) {
					index = 0;
				} else if (index < 0) {
					index = size - 1;
				}

				if (tmpList.get(index) != null)
					return tmpList.get(index);
			}
		}
		return null;
	}

	private void playNext() {
		// With auto-next off, the same file restarts from position 0.
		if(configs.getAutoNext())
    		sendNextVideo(true);
    	else
    	{
    		player.seek(0);
    		player.resume();
    	}
	}
}
