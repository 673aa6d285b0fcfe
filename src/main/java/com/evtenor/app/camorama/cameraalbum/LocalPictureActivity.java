/*
 * Shows the phone's album by placing a FragmentAlbum in the container and linking it to the title
 * bar's select toggle and back button. Selecting an entry opens a viewer chosen by the entry's
 * type, and results from the image and video viewers come back as message codes sent to the
 * fragment. The select flag and title are fields inherited from BaseLocalFragmentActivity and are
 * shared by the title listener, onBackPressed and the fragment. A full-screen popup for deleting
 * an album is shown and dismissed through a single popupWindow field.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseLocalFragmentActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.main.FragmentAlbum;
import com.evtenor.app.camorama.playback.ImagePlayerActivity;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.screenshoot.SaveImageDetailActivity;
import com.evtenor.app.camorama.wipetcloud.DeleteAlbumPopView;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

public class LocalPictureActivity extends BaseLocalFragmentActivity {

	private FragmentTransaction mFragmentTransaction;
	private FragmentAlbum mFragmentAlbum;

	public UserInfo curUserInfo;

	public final String TAG = getClass().toString();
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_picture);
		Utils.setColor(this, R.color.red);
		initTitle();
		// The fragment is created after the title, but the title's listener reads mFragmentAlbum
		// only when clicked, and by then it is set.
		initFragment();

		curUserInfo = ((ApplicaionEx) getApplication()).getUser_2();
	}

	private void initTitle() {
		title = (Title) findViewById(R.id.title);
		title.setTitleName(getResources().getString(
				R.string.title_mobile_album));
		// Each tap flips the select flag, shows "cancel" while selecting and "select" otherwise,
		// and tells the fragment the new state.
		title.setSelectOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSelectClick) {
					isSelectClick = false;
					title.setSelectText(getString(R.string.title_select));
				} else {
					isSelectClick = true;
					title.setSelectText(getString(R.string.cancel));
				}
				mFragmentAlbum.changeSelect(isSelectClick);
			}
		});
		title.clean();
		title.setAlbumShow();
		// Sets the label to match the flag's current value instead of assuming it starts as false.
		if(isSelectClick) title.setSelectText(getString(R.string.cancel)); 
        else title.setSelectText(getString(R.string.title_select));
		
		title.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	private void initFragment() {
		// The fragment is replaced, not added, so a repeated call leaves only the newest
		// FragmentAlbum in the container.
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		mFragmentAlbum = FragmentAlbum.getInstanceNew();
		mFragmentTransaction.replace(R.id.container, mFragmentAlbum);
		mFragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		// While select mode is on, Back only leaves select mode. A second Back stops the
		// fragment's thumbnail downloads and closes the activity.
		if (isSelectClick) {
			isSelectClick = false;
			title.setSelectText(getString(R.string.title_select));
			mFragmentAlbum.changeSelect(isSelectClick);
		} else {
			if (mFragmentAlbum != null) {
				mFragmentAlbum.stopDownThumb = true;
			}

			finish();
		}
	}

	@Override
	public Title getMyTitle() {
		return title;
	}

	@Override
	public void showFileDetail(CamoramaEntity entity) {
		// 100: image, 101: video, 102: saved screenshot
		if (100 == entity.getType() || 101 == entity.getType()) {
			if (entity == null || entity.getFilePath() == null || !Utils.isFileExists(entity.getFilePath())) {
				return;
			}
			// Images go to ImagePlayerActivity with request code 10087 and videos go to
			// LocalPlayerActivity with 10086. Files that no longer exist on disk open nothing.
			if (100 == entity.getType()) {
				Intent intent = new Intent();
				intent.setClass(this, ImagePlayerActivity.class);
				intent.putExtra("mFilePath", entity.getFilePath());
				intent.putExtra("mThumbFilePath", entity.getThumbPath());
				startActivityForResult(intent, 10087);
				return;

			} else if (101 == entity.getType()) {
				Intent intent = new Intent();
				intent.setClass(this, LocalPlayerActivity.class);
				intent.putExtra("mFilePath", entity.getFilePath());
				intent.putExtra("mThumbFilePath", entity.getThumbPath());
				startActivityForResult(intent, 10086);
				return;
			}
		} else if (102 == entity.getType()) {
			if (entity == null || entity.getShareVidePath() == null) {
				return;
			}
			// Saved screenshots are opened with startActivity, so no result comes back for them.
			if (102 == entity.getType()) {
				Intent intent = new Intent();
				intent.setClass(this, SaveImageDetailActivity.class);
				intent.putExtra("mFilePath", entity.getShareVidePath());
				intent.putExtra("mThumbPath", entity.getShootThumbPath());
				startActivity(intent);
				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only three request and result pairs are handled. (10086, 10086) sends 17, (10086, 200)
		// sends 1010 and (10087, 10086) sends 18 to the fragment. Any other pair goes to the
		// superclass.
		if (requestCode == 10086 && resultCode == 10086) {
			if (mFragmentAlbum != null)
				mFragmentAlbum.sendEmptyMessage(17);
			return;
		} else if (requestCode == 10086 && resultCode == 200) {
			if (mFragmentAlbum != null)
				mFragmentAlbum.sendEmptyMessage(1010);
			return;
		} else if (requestCode == 10087 && resultCode == 10086) {
			if (mFragmentAlbum != null)
				mFragmentAlbum.sendEmptyMessage(18);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showDeleteAlbumPopupWindow(View v, String getid) {
		// The popup view is made focusable so it receives key events, and the Back key then
		// dismisses the popup instead of the activity.
		View view = new DeleteAlbumPopView(LocalPictureActivity.this, v, getid);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {

				case KeyEvent.KEYCODE_BACK:

					dismissPopUpWindow();
					return true;
				}
				return false;
			}
		});

		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		// Setting a background drawable is what lets the outside-touch and focus settings take
		// effect on older platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Any touch anywhere on the full-screen content dismisses the popup, so taps do not reach
		// the views behind it.
		popupWindow.getContentView().setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismissPopUpWindow();
						return true;
					}
				});
		// The popup is anchored to the first child of the content root. Any exception while
		// showing it is swallowed, so the popup simply does not appear.
		try {
			popupWindow.showAtLocation(
					((ViewGroup) findViewById(android.R.id.content))
							.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing when no popup exists or it is already hidden, so the back key and touch
	 * listeners can both call it.
	 */
	public void dismissPopUpWindow() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}
}
