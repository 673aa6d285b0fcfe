/*
 * Popup body for save progress: it inflates save_pop_view, sets the save_doing title and starts a
 * 0 to 100 bar at 0%.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class SavePopView extends RelativeLayout{
	private ProgressBar progressBar;
	private TextView progressTv2;
	public SavePopView(Context context) {
		super(context);
		init();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.save_pop_view, this);
		TextView titleTxt = (TextView) findViewById(R.id.title_text);
		titleTxt.setText(R.string.save_doing);
		LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressTv2 = (TextView) findViewById(R.id.progressTv2);
		progressTv2.setText("0%");
		progressBar.setMax(100);
		progressBar.setProgress(0);
	}
	
	public void updateProgress(int progress)
	{
		// Zero or negative values are ignored and the last shown value stays; example: 42 shows
		// "42%" and fills the bar to 42 of 100.
		if(progress>0)
		{
			progressTv2.setText(progress+"%");
			progressBar.setMax(100);
			progressBar.setProgress(progress);
		}		
	}
}
