/*
 * Inflates reset_view into itself and sets the shutdown title and message. The confirm area, the
 * cancel area and the main layout each get a click listener. Every listener casts the context to
 * LiveActivity, so the view has to be created with a LiveActivity as its context.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.playback.LiveActivity;

/**
 * Confirmation popup on reset_view that shuts the camera down from the live view. Confirming
 * sends the shutdown and closes the popup; cancel or a tap outside the buttons only closes it.
 */
public class ShutDownPopView extends RelativeLayout {

	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;
	private Context mContext;

	public ShutDownPopView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.reset_view, this);
		TextView title = (TextView) findViewById(R.id.pop_title);
		title.setText(mContext.getString(R.string.live_shutdown_title));
		TextView content = (TextView) findViewById(R.id.pop_content);
		content.setText(mContext.getString(R.string.live_shutdown_message));
		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
		// Cancel only closes the popup; no shutdown is sent.
		cancelLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LiveActivity) mContext).dismissPopUpWindow();
			}
		});

		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);
		TextView sureText = (TextView) findViewById(R.id.sure_text);
		sureText.setText(R.string.sure);
		// setShutdown runs before dismissPopUpWindow, so the request is made while the popup is
		// still shown.
		sureLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LiveActivity) mContext).setShutdown();
				((LiveActivity) mContext).dismissPopUpWindow();
			}
		});

		// Clicks on the button areas go to their own listeners; a click that reaches this layout
		// itself also only closes the popup.
		View mainView = findViewById(R.id.reset_main_layout);
		mainView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LiveActivity) mContext).dismissPopUpWindow();
			}
		});
	}
}
