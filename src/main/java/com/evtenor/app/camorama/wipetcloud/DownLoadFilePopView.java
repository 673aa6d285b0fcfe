/*
 * Progress popup inflated from upload_pic_pop_view that shows a title and a percent label next to
 * a bar with a fixed maximum of 100. Callers push whole percentages through updateProgress.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class DownLoadFilePopView extends RelativeLayout{
	private Context mContext;
	private LinearLayout progress_layout;
	
	private ProgressBar progressBar;
	private TextView progressTv2;
	
	/**
	 * doTitle is a string resource id, not literal text; setText(int) resolves it.
	 */
	public DownLoadFilePopView(Context context, int doTitle) {
		super(context);
		this.mContext = context;
		init(doTitle);
	}

	private void init(int doTitle) {
		LayoutInflater layoutinflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutinflater.inflate(R.layout.upload_pic_pop_view, this);
		

		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(doTitle);
		
		progress_layout = (LinearLayout) findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressTv2 = (TextView) findViewById(R.id.progressTv2);
		// Starts at 0%; the label changes only once updateProgress receives a positive value.
		progressTv2.setText("0%");
		
		progressBar.setMax(100);
		progressBar.setProgress(0);

	}
	
	public void updateProgress(int value){
		// Zero and negative values are ignored, leaving the last shown value; 42 sets the label to
		// 42% and the bar to 42 of 100.
		if(value>0){
			progressTv2.setText(value + "%");
			progressBar.setMax(100);
			progressBar.setProgress(value);
		}
	}

}
