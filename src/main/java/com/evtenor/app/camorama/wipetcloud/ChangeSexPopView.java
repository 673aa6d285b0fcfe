/*
 * Inflates a sex-choice popup whose buttons forward the chosen value or a cancel request to the
 * PersonActivity that created it.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.settings.PersonActivity;

public class ChangeSexPopView extends RelativeLayout {

	private PersonActivity activity;
	public ChangeSexPopView(Context context) {// 弹出选择性别的框
		super(context);
		// The cast requires a PersonActivity context; any other context throws ClassCastException.
		activity = (PersonActivity) context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.choosesex, this);
		
		btn_choose = (TextViewEx) this.findViewById(R.id.btn_choose);
		// Setting a listener makes this view clickable, so a tap on it is handled here and does
		// nothing else.
		btn_choose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		btn_takePhoto = (TextViewEx) this.findViewById(R.id.btn_takephoto);
		btn_takePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The btn_takephoto view passes 1, and the btn_localalbum view passes 2;
				// PersonActivity.chooseSex decides what they mean.
				activity.chooseSex(1);
			}
		});
		btn_chooseLocal = (TextViewEx) this.findViewById(R.id.btn_localalbum);
		btn_chooseLocal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.chooseSex(2);
			}
		});
		btn_cancel = (TextViewEx) this.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only asks the activity to close the popup; no value is chosen.
				activity.dismissPopUpWindow();
				// 取消提示框
			}
		});
	}

	/**
	 * Assigned in the constructor; Java allows these fields to be declared after it.
	 */
	private TextViewEx btn_choose;
	private TextViewEx btn_takePhoto;
	private TextViewEx btn_chooseLocal;
	private TextViewEx btn_cancel;
}
