/*
 * Alert popup on the reset_view layout that shows a caller-supplied message and routes every click
 * by the Context's runtime type alone. It uses the same host routing as DeleteAlbumPopView but
 * takes no source view. On MainActivity and LocalPictureActivity the sure button only dismisses,
 * while CameraAlbumActivity runs deleteFiles and CameraAlbumFolderActivity runs deleteFileInfo
 * before their dismissal. Cancel and clicks on the main container never delete.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumFolderActivity;
import com.evtenor.app.camorama.cameraalbum.LocalPictureActivity;
import com.evtenor.app.camorama.main.MainActivity;

public class DeleteFilesPopView extends RelativeLayout {
	private Context mContext;
	/**
	 * Text for pop_content; stored in the constructor before init runs, because init reads it.
	 */
	private String mShow;
	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;

	public DeleteFilesPopView(Context context, String s) {
		super(context);
		this.mContext = context;
		this.mShow = s;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutinflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutinflater.inflate(R.layout.reset_view, this);

		TextView tView = (TextView) findViewById(R.id.pop_title);
		tView.setText(mContext.getString(R.string.alert));

		TextView tView2 = (TextView) findViewById(R.id.pop_content);
		tView2.setText(mShow);

		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);

		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A Context outside these four types falls through every branch, so the click is
				// ignored.
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof LocalPictureActivity) {
					((LocalPictureActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof CameraAlbumActivity) {
					((CameraAlbumActivity) mContext).dismissPopUpWindow(true);
		 		} else if(mContext instanceof CameraAlbumFolderActivity){
		 			((CameraAlbumFolderActivity)mContext).dismissPopUpWindow();
		 		}
			}
		});

		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);

		sureLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Nothing is deleted for MainActivity or LocalPictureActivity, which only close
				// the popup; CameraAlbumActivity gets false after deleteFiles, whereas cancel and
				// main-container clicks pass true.
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof LocalPictureActivity) {
					((LocalPictureActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof CameraAlbumActivity) {
					((CameraAlbumActivity) mContext).deleteFiles();
					((CameraAlbumActivity) mContext).dismissPopUpWindow(false);
		 		} else if(mContext instanceof CameraAlbumFolderActivity){
		 			((CameraAlbumFolderActivity)mContext).deleteFileInfo();
		 			((CameraAlbumFolderActivity)mContext).dismissPopUpWindow();
		 		}
			}
		});

		// Clicks on the main container repeat the cancel routing exactly and never delete.
		View desLayout = findViewById(R.id.reset_main_layout);

		desLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof LocalPictureActivity) {
					((LocalPictureActivity) mContext).dismissPopUpWindow();
				} else if (mContext instanceof CameraAlbumActivity) {
					((CameraAlbumActivity) mContext).dismissPopUpWindow(true);
		 		} else if(mContext instanceof CameraAlbumFolderActivity){
		 			((CameraAlbumFolderActivity)mContext).dismissPopUpWindow();
		 		}
			}
		});

	}

}
