/*
 * Shows a full-screen delete-all confirmation using the reset_view layout with delete-all title
 * and text, and sends its taps back to the hosting DownLoadFileActivity. Cancel and taps on the
 * main layout only dismiss the popup; confirm calls deleteAllListFile and then dismisses.
 */
package com.evtenor.app.camorama.cameraalbum.downloadFile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class DeleteAllPopView extends RelativeLayout {
	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;
	private Context mContext;
	public DeleteAllPopView(Context context) {
		super(context);
		this.mContext=context;
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		inflater.inflate(R.layout.reset_view, this);
		((TextView)findViewById(R.id.pop_title)).setText(R.string.delete_all_title);
		((TextView)findViewById(R.id.pop_content)).setText(R.string.delete_all_content);
		// Each listener checks the context type at click time, so when the view is hosted by any
		// other context the taps do nothing.
		cancelLayout=(RelativeLayout)findViewById(R.id.cancel_layout);
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				if(mContext instanceof DownLoadFileActivity){
					((DownLoadFileActivity)mContext).dismissPopUpWindow();
				}
			}
			});
		sureLayout=(RelativeLayout)findViewById(R.id.sure_layout);
		sureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// deleteAllListFile only clears queued messages and posts MSG_DELETE_ALL, so the
				// popup closes before the download is stopped and the activity finishes.
				if(mContext instanceof DownLoadFileActivity){
					((DownLoadFileActivity)mContext).deleteAllListFile();
					((DownLoadFileActivity)mContext).dismissPopUpWindow();
				}
			}
		});
		findViewById(R.id.reset_main_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mContext instanceof DownLoadFileActivity){
					((DownLoadFileActivity)mContext).dismissPopUpWindow();
				}
			}
		});
		
	}
	
}
