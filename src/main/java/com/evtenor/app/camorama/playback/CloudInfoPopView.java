/*
 * Builds the content of a popup that describes a cloud picture. The constructor inflates the popup
 * layout into this view and fills four label-plus-value text rows from the given PictureInfo. A
 * tap anywhere on the background asks the host activity to dismiss the popup. All work happens
 * once, in the constructor.
 */
package com.evtenor.app.camorama.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.wipetcloud.PictureInfo;

public class CloudInfoPopView extends RelativeLayout {
	private PlayerActivity activity;
	private LinearLayout bg_layout;
	private TextViewEx name_text;
	private TextViewEx creator_text;
	private TextViewEx size_text;
	private TextViewEx time_text;
	
	public CloudInfoPopView(Context context, PictureInfo data) {
		super(context);
		// The context must be a PlayerActivity, or this cast throws ClassCastException; the
		// reference is kept for the dismiss call and for the label lookups.
		activity = (PlayerActivity) context;
		LayoutInflater mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutInflater.inflate(R.layout.cloud_file_info_pop, this);
		
		bg_layout = (LinearLayout) findViewById(R.id.cloud_info_bg);
		bg_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.dismissCloudInfoPopUpWindow();
			}
		});
	
		name_text= (TextViewEx) findViewById(R.id.cloud_title);
		name_text.setText(activity.getString(R.string.cloud_info_name)+data.title);
		creator_text= (TextViewEx) findViewById(R.id.cloud_creator);
		creator_text.setText(activity.getString(R.string.cloud_info_creator)+data.author);
		size_text= (TextViewEx) findViewById(R.id.cloud_size);
		// Each row is a localized label followed directly by its value; the size is passed through
		// Utils.FormetFileSize rather than shown as the raw file_size.
		size_text.setText(activity.getString(R.string.cloud_info_size)+Utils.FormetFileSize(data.file_size));
		time_text = (TextViewEx) findViewById(R.id.cloud_time);
		time_text.setText(activity.getString(R.string.cloud_info_time)+data.upload_time);
	}
}
