/*
 * Popup content asking whether to update firmware now, showing the given description. Its three
 * click targets act only when the context is a MainActivity: "later" and the outer layout close
 * the popup, while "now" starts the update and then closes it.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.main.MainActivity;

public class UpdateFirmPopView extends RelativeLayout {

	private Context mContext;
	private String mDescript;

	public UpdateFirmPopView(Context context, String descript) {
		super(context);
		// Both fields are set before init because init reads them.
		mContext = context;
		mDescript = descript;
		init(context);
	}

	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.download_recomend, this);
		TextView popTitle = (TextView) findViewById(R.id.pop_title);
		popTitle.setText(mContext.getString(R.string.firmware_update));
		TextView popContent = (TextView) findViewById(R.id.pop_content);
		popContent.setText(mDescript);
		TextView canceltxt = (TextView) findViewById(R.id.cancel_text);
		canceltxt.setText(mContext.getString(R.string.firmware_update_later));
		TextView suretxt = (TextView) findViewById(R.id.sure_text);
		suretxt.setText(mContext.getString(R.string.firmware_update_now));
		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Under any other host the tap does nothing and the popup stays open.
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
				}
			}
		});
		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);
		sureLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The update is started before the popup is dismissed.
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).gotoUpdateFirm();
					((MainActivity) mContext).dismissPopUpWindow();
				}
			}
		});
		// Taps on the surrounding layout dismiss the popup just like "later".
		findViewById(R.id.reset_main_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mContext instanceof MainActivity) {
							((MainActivity) mContext).dismissPopUpWindow();
						}

					}
				});
	}
}
