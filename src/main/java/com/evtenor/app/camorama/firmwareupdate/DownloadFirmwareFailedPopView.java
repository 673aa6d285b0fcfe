/*
 * Builds the retry prompt shown when a firmware package fails its check. It inflates reset_view
 * into itself, sets a fixed error title with empty content, and wires three click targets back to
 * the hosting FirmwareResultActivity. Cancel and taps on the root layout only close the popup. The
 * confirm button asks the activity to start the update again and then closes the popup.
 */
package com.evtenor.app.camorama.firmwareupdate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;

public class DownloadFirmwareFailedPopView extends RelativeLayout {

	private Context mContext;
	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;

	/**
	 * The context must be the activity hosting the popup, because the listeners reach it by
	 * casting. The cancel and background handlers do nothing for any other context.
	 */
	public DownloadFirmwareFailedPopView(Context context) {
		super(context);
		mContext = context;
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.reset_view, this);
		
		TextView mPopTitle = (TextView) findViewById(R.id.pop_title);
		mPopTitle.setText(mContext.getString(R.string.downloading_apk_error));
		
		TextView mPopContent = (TextView) findViewById(R.id.pop_content);
		mPopContent.setText("");
		
		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);
		cancelLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				if(mContext instanceof FirmwareResultActivity){
					((FirmwareResultActivity)mContext).dismissPopUpWindow();
				}
			}
		});
		
		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);
		TextView sureText = (TextView)findViewById(R.id.sure_text);
		sureText.setText(R.string.entry);
		sureLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				if(mContext instanceof FirmwareResultActivity){
					((FirmwareResultActivity)mContext).entry();
				}
				((FirmwareResultActivity)mContext).dismissPopUpWindow();
			}
		});
		
		findViewById(R.id.reset_main_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mContext instanceof FirmwareResultActivity){
					((FirmwareResultActivity)mContext).dismissPopUpWindow();
				}
			}
		});

	}
}
