/*
 * Popup content view with three choices: take a photo, pick from the local album, or cancel. Each
 * button forwards its click straight to the hosting PersonActivity, which does the actual work.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.settings.PersonActivity;

public class UploadPicPopView extends RelativeLayout {
	private PersonActivity activity;
	private TextViewEx btn_takePhoto;
	private TextViewEx btn_chooseLocal;
	private TextViewEx btn_cancel;

	public UploadPicPopView(Context context) {
		super(context);
		// The constructor requires a PersonActivity as its context; any other context throws
		// ClassCastException here.
		this.activity = (PersonActivity) context;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children, so the findViewById
		// calls below can find the buttons.
		mInflater.inflate(R.layout.choosepic, this); // 加载布局

		btn_takePhoto = (TextViewEx) findViewById(R.id.btn_takephoto);
		btn_takePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.doTakePhoto();
			}
		});
		btn_chooseLocal = (TextViewEx) findViewById(R.id.btn_localalbum);
		btn_chooseLocal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.doChooseLocal();
			}
		});
		btn_cancel = (TextViewEx) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.dismissPopUpWindow();
			}
		});
	}

}
