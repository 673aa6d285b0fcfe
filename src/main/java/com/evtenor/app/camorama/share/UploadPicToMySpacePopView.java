/*
 * Full-screen content for the upload popup: it inflates upload_pic_pop_view into itself and starts
 * with the bar at 0 of 100 and the label at "0%". SharePhotoActivity then moves both forward
 * through updateProgress.
 */
package com.evtenor.app.camorama.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class UploadPicToMySpacePopView extends RelativeLayout {
	private Context mContext;
	private TextView progressTv2;
	private ProgressBar progressBar;
	private LinearLayout progress_layout;

	/**
	 * popWindow初始化
	 * 
	 * @param context
	 *            上下文
	 */
	public UploadPicToMySpacePopView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.upload_pic_pop_view, this);
		progress_layout = (LinearLayout) findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressTv2 = (TextView) findViewById(R.id.progressTv2);
		progressTv2.setText("0%");
		progressBar.setMax(100);
		progressBar.setProgress(0);

	}

	/*
	 * 更新进度条
	 * 
	 * params nCurrent当前进度 (0-100)
	 */
	public void updateProgress(int nCurrent) {
		// Values of 0 or less are dropped, so the bar never returns to zero once it has moved.
		// Above 100 the label shows the raw number, e.g. "150%", while the bar stops at its
		// maximum.
		if (nCurrent > 0) {
			progressTv2.setText("" + nCurrent + "%");
			progressBar.setMax(100);
			progressBar.setProgress(nCurrent);
		}

	}

}
