/*
 * Yes/no popup from the download_recomend layout that asks the user to confirm the download_alert
 * message. The host must be a RecomendVideoActivity or a MainActivity. Cancel and the main
 * container only dismiss through the host, while sure dismisses and then calls the host's
 * downloadRecomend. Any other Context makes every click a no-op.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.camorama.playback.RecomendVideoActivity;

public class DownloadPopView extends RelativeLayout {
	private Context mContext;
	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;

	public DownloadPopView(Context context) {
		super(context);
		this.mContext = context;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutinflater.inflate(R.layout.download_recomend, this);

		TextView tView = (TextView) findViewById(R.id.pop_title);
		tView.setText(mContext.getString(R.string.alert));

		TextView tView2 = (TextView) findViewById(R.id.pop_content);
		tView2.setText(mContext.getString(R.string.download_alert));

		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);

		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The branches are exclusive and RecomendVideoActivity is tested first, so a
				// Context matching it never reaches the MainActivity branch.
				if (mContext instanceof RecomendVideoActivity) {
					((RecomendVideoActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
				}

			}
		});

		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);

		sureLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Dismissal comes before downloadRecomend here, the reverse of the delete popups,
				// so the popup is already closed when downloadRecomend is called.
				if (mContext instanceof RecomendVideoActivity) {
					((RecomendVideoActivity) mContext).dismissPopUpWindow();
					((RecomendVideoActivity) mContext).downloadRecomend();
				} else if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
					((MainActivity) mContext).downloadRecomend();
				}
			}
		});

		// Clicks on the main container share the cancel behaviour and never reach
		// downloadRecomend.
		View desLayout = findViewById(R.id.reset_main_layout);

		desLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mContext instanceof RecomendVideoActivity) {
					((RecomendVideoActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
				}
			}
		});

	}

}
