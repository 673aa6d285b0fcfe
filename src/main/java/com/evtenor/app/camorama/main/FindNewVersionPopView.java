/*
 * Fills the reset_view layout with a new-version prompt that shows the given version. Each button
 * and the background act only when the context is a MainActivity. Cancel dismisses the new-version
 * popup, confirm starts the download of url and then dismisses, and a background tap dismisses.
 */
package com.evtenor.app.camorama.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class FindNewVersionPopView extends RelativeLayout{
	private Context mContext ;
	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;
	private String version;
	private String url;
	public FindNewVersionPopView(Context context,String version,String url) {
		super(context);
		this.mContext = context;
		this.version = version;
		this.url = url;
		init(context);
	}
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.reset_view, this);
		
		TextView title = (TextView) findViewById(R.id.pop_title);
		title.setText(mContext.getString(R.string.checkversion_title_1));
		
		TextView content = (TextView) findViewById(R.id.pop_content);
		// The text is built from two string resources around the version. For version "2.1" it
		// reads checkversion_title_1 + "2.1" + checkversion_title_2.
		content.setText(mContext.getString(R.string.checkversion_title_1) + this.version + mContext.getString(R.string.checkversion_title_2));
		
		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel calls dismissNewVersionPopUpWindow, while the other two handlers call
				// dismissPopUpWindow.
				if (mContext instanceof MainActivity) {
					((MainActivity)  mContext).dismissNewVersionPopUpWindow();
				}
			}
		});
		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);
		sureLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mContext instanceof MainActivity) {
					((MainActivity)  mContext).downLoadApk(url);
				}
				((MainActivity)  mContext).dismissPopUpWindow();
			}
		});
		
		// dismiss the popup window when the background is tapped.
		findViewById(R.id.reset_main_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mContext instanceof MainActivity) {
					((MainActivity)  mContext).dismissPopUpWindow();
				}
			}
		});
	}
	
}
