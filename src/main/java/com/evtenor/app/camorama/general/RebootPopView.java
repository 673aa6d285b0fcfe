/*
 * Fills the shared reset_view layout as a one-button alert: title and patch-reboot message set
 * from strings, cancel area hidden, confirm area relabelled. Confirming closes the popup through
 * MainActivity; nothing else is done here.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.main.MainActivity;

/**
 * Tells that the camera restarts to finish installing the patch. It has only the confirm button,
 * which closes it on MainActivity.
 */
public class RebootPopView extends RelativeLayout {

	private Context mContext;

	public RebootPopView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.reset_view, this);

		TextView title = (TextView) findViewById(R.id.pop_title);
		title.setText(mContext.getString(R.string.alert));
		TextView content = (TextView) findViewById(R.id.pop_content);
		content.setText(mContext.getString(R.string.reboot_patch_content));

		// Hiding the cancel area leaves the confirm area as the only way out.
		findViewById(R.id.cancel_layout).setVisibility(GONE);
		TextView sureText = (TextView) findViewById(R.id.sure_text);
		sureText.setText(R.string.sure);
		findViewById(R.id.sure_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hosted by any other context, the confirm click does nothing.
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
				}
			}
		});
	}
}
