/*
 * Shows a confirmation built from R.layout.reset_view, with the alert title and the delete-comment
 * text. The sure button calls the activity's delete and then dismisses the popup; cancel and a tap
 * on the outer layout only dismiss it.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.comments.CommentsActivity;

/**
 * Asks before a comment is deleted; the context must be the CommentsActivity that shows it.
 */
public class DeleteCommentPopView extends RelativeLayout {
	private CommentsActivity mActivity;

	public DeleteCommentPopView(Context context) {
		super(context);
		// The cast throws ClassCastException for any context that is not a CommentsActivity.
		mActivity = (CommentsActivity) context;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutinflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutinflater.inflate(R.layout.reset_view, this);

		TextView tView = (TextView) findViewById(R.id.pop_title);
		tView.setText(context.getString(R.string.alert));

		TextView tView2 = (TextView) findViewById(R.id.pop_content);
		tView2.setText(context.getString(R.string.delete_this_comment));

		findViewById(R.id.cancel_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mActivity.dismissPopUpWindow();
			}
		});

		findViewById(R.id.sure_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The comment is deleted before the popup goes away.
				mActivity.delete();
				mActivity.dismissPopUpWindow();
			}
		});

		// A tap outside the buttons counts as cancel.
		findViewById(R.id.reset_main_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mActivity.dismissPopUpWindow();
			}
		});
	}
}
