/*
 * Checks the path extra before setting any content. A missing path, or one that is not a regular
 * file, shows the file_destory toast and finishes the activity. Otherwise a VideoView with a
 * MediaController starts the file at once, and a playback error ends the same way. A wake lock is
 * held from onResume to onPause, and onPause also pauses the video.
 */
package com.evtenor.app.camorama.playback;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.TitlePlayer;

import java.io.File;

/**
 * Plays a flat (not panoramic) video file from the "mFilePath" extra, titled with "mFileName".
 */
public class RecomendVideoShowActivity extends BaseActivity {

	private VideoView videoView;
	private TitlePlayer mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String mFilePath = getIntent().getStringExtra("mFilePath");
		String mFileName = getIntent().getStringExtra("mFileName");
		if (mFilePath == null || !new File(mFilePath).isFile()) {
			playError();
			// Returning before setContentView leaves videoView null, which onPause checks.
			return;
		}
		setContentView(R.layout.recomend_video_show);
		mTitle = (TitlePlayer) findViewById(R.id.title);
		mTitle.setTitleName(mFileName);
		mTitle.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playError();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
		videoView.setVideoPath(mFilePath);
		videoView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterWakeLock();
		// Null when onCreate finished early on a bad path.
		if (videoView != null) {
			videoView.pause();
		}
	}

	private void playError() {
		Toast.makeText(getApplicationContext(), R.string.file_destory, Toast.LENGTH_LONG).show();
		finish();
	}
}
