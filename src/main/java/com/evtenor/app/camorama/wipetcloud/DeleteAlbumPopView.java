/*
 * Builds a confirm-or-cancel popup from the reset_view layout, with the alert string as title and
 * the message passed in as content. Each of its three click handlers routes by the runtime type of
 * the hosting Context. Cancel and a click on the main container only dismiss the popup. The sure
 * button first asks the passed-in view to delete when it is a LocalVideoListView or
 * EditVideoListView, then lets a camera album host delete before dismissing. A Context or view of
 * any other type is ignored without error.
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
import com.evtenor.app.camorama.main.EditVideoListView;
import com.evtenor.app.camorama.main.LocalVideoListView;
import com.evtenor.app.camorama.main.MainActivity;

public class DeleteAlbumPopView extends RelativeLayout {
	private Context parentContext;
	/**
	 * Read only by the sure handler to pick which list view runs doDelete; any other View type, or
	 * null, causes no view-side deletion.
	 */
	private View parentView;
	/**
	 * Shown in pop_content; the constructor stores it before calling init, because init reads it
	 * while filling in the layout.
	 */
	private String content;
	private RelativeLayout cancelLayout;
	private RelativeLayout sureLayout;

	public DeleteAlbumPopView(Context context, View view, String str) {
		super(context);
		this.parentContext = context;
		this.content = str;
		this.parentView = view;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutinflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutinflater.inflate(R.layout.reset_view, this);

		TextView tView = (TextView) findViewById(R.id.pop_title);
		tView.setText(parentContext.getString(R.string.alert));

		TextView tView2 = (TextView) findViewById(R.id.pop_content);
		tView2.setText(content);

		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_layout);

		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cancel never deletes; CameraAlbumActivity gets true here and on main-container
				// clicks, but false after deleteFiles on the sure path, so the flag tells it
				// whether deletion ran.
				if (parentContext instanceof MainActivity) {
					((MainActivity) parentContext).dismissPopUpWindow();
				} else if (parentContext instanceof LocalPictureActivity) {
					((LocalPictureActivity) parentContext).dismissPopUpWindow();
				} else if (parentContext instanceof CameraAlbumActivity) {
					((CameraAlbumActivity) parentContext)
							.dismissPopUpWindow(true);
		 		} else if(parentContext instanceof CameraAlbumFolderActivity){
		 			((CameraAlbumFolderActivity)parentContext).dismissPopUpWindow();
		 		}
			}
		});

		sureLayout = (RelativeLayout) findViewById(R.id.sure_layout);

		sureLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The view-side deletion runs before the host branch, so for a MainActivity or
				// LocalPictureActivity host the list view's doDelete is the only deletion and the
				// host just closes the popup.
				if (parentView instanceof LocalVideoListView) {
					((LocalVideoListView) parentView).doDelete();

				} else if (parentView instanceof EditVideoListView) {
					((EditVideoListView) parentView).doDelete();


				}

				// On the two album hosts the popup is dismissed only after deleteFiles or
				// deleteFileInfo has returned.
				if (parentContext instanceof MainActivity) {
					((MainActivity) parentContext).dismissPopUpWindow();
				} else if (parentContext instanceof LocalPictureActivity) {
					((LocalPictureActivity) parentContext).dismissPopUpWindow();
				} else if (parentContext instanceof CameraAlbumActivity) {
					((CameraAlbumActivity) parentContext).deleteFiles();
					((CameraAlbumActivity) parentContext)
							.dismissPopUpWindow(false);
				} else if(parentContext instanceof CameraAlbumFolderActivity){
		 			((CameraAlbumFolderActivity)parentContext).deleteFileInfo();
		 			((CameraAlbumFolderActivity)parentContext).dismissPopUpWindow();
				}
			}
		});

		// A click on reset_main_layout takes the same dismiss-only path as cancel, including the
		// true flag for CameraAlbumActivity.
		View desLayout = findViewById(R.id.reset_main_layout);

		desLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (parentContext instanceof MainActivity) {
					((MainActivity) parentContext).dismissPopUpWindow();
				} else if (parentContext instanceof LocalPictureActivity) {
					((LocalPictureActivity) parentContext).dismissPopUpWindow();
				} else if (parentContext instanceof CameraAlbumActivity) {
					((CameraAlbumActivity) parentContext)
							.dismissPopUpWindow(true);
		 		} else if(parentContext instanceof CameraAlbumFolderActivity){
		 			((CameraAlbumFolderActivity)parentContext).dismissPopUpWindow();
		 		}

			}
		});

	}

}
