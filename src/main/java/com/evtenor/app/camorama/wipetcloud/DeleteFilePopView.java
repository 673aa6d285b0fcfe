/*
 * Confirmation popup for deleting a single PictureInfo, built on the reset_view layout with the
 * alert title and the delete_this_file message, reporting to a FragmentMe instead of an activity.
 * Cancel and the main container only dismiss; sure calls deleteFile with the stored info and then
 * dismisses.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.main.FragmentMe;

public class DeleteFilePopView extends RelativeLayout {
	private Context mContext;
	private FragmentMe mView;
	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;
	/**
	 * Passed unchanged to FragmentMe.deleteFile on confirm; it is neither read nor checked here.
	 */
	PictureInfo mInfo;

	public DeleteFilePopView(Context context, FragmentMe view, PictureInfo localinfo) {
		super(context);
		mContext = context;
		mInfo = localinfo;
		mView = view;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutinflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutinflater.inflate(R.layout.reset_view, this);

		TextView tView = (TextView) findViewById(R.id.pop_title);
		tView.setText(mContext.getString(R.string.alert));

		TextView tView2 = (TextView) findViewById(R.id.pop_content);
		tView2.setText(mContext.getString(R.string.delete_this_file));

		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);

		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With a null fragment every one of the three click handlers is a no-op, including
				// the sure button's deletion.
				if (mView != null) {
					mView.dismissPopUpWindow();
				}
			}
		});

		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);

		sureLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mView != null) {
					mView.deleteFile(mInfo);
					// Dismissal follows deleteFile, so the popup closes only after deleteFile has
					// returned.
					mView.dismissPopUpWindow();
				}
			}
		});

		View desLayout = findViewById(R.id.reset_main_layout);

		desLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (mView != null) {
					mView.dismissPopUpWindow();
				}
			}
		});

	}

}
