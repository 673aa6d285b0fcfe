/*
 * Builds the body of a confirm dialog from the shared reset_view layout, with the clear title and
 * message, for the hosting SettingsCameraActivity. Cancel and a tap on the root layout only
 * dismiss the pop-up. The confirm button calls format on the activity and then dismisses, so the
 * clearing is done by the activity, not by this view.
 */
package com.evtenor.app.camorama.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class ClearPopView extends RelativeLayout {

	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;
	/**
	 * Click handlers call back into this context when it is a SettingsCameraActivity; with any
	 * other context, cancel and root taps do nothing.
	 */
	private Context mContext;

	public ClearPopView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	@SuppressWarnings("unused")
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this view as the root, so the findViewById calls below look up the
		// layout's children.
		inflater.inflate(R.layout.reset_view, this);
		TextView title = (TextView) findViewById(R.id.pop_title);
		title.setText(mContext.getString(R.string.clear_title));
		TextView content = (TextView) findViewById(R.id.pop_content);
		content.setText(mContext.getString(R.string.clear_message));
		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
		cancelLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mContext instanceof SettingsCameraActivity) {
					((SettingsCameraActivity) mContext).dismissPopUpWindow();
				}
			}
		});

		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);
		TextView sureText = (TextView) findViewById(R.id.sure_text);
		// The confirm label is set here because reset_view is shared with the other settings
		// pop-ups, each of which sets its own text.
		sureText.setText(R.string.sure);
		sureLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mContext instanceof SettingsCameraActivity) {
					((SettingsCameraActivity) mContext).format();
				}
				((SettingsCameraActivity) mContext).dismissPopUpWindow();
			}
		});

		// A tap on the layout's root outside the buttons dismisses the pop-up the same way cancel
		// does.
		View mainView = findViewById(R.id.reset_main_layout);
		mainView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mContext instanceof SettingsCameraActivity) {
					((SettingsCameraActivity) mContext).dismissPopUpWindow();
				}
			}
		});

	}
}
