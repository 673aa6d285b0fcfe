/*
 * Lets the user crop a photo named by the "filePath" extra, give it a title, upload it and share
 * the returned link to Facebook, Twitter, WeChat chat or WeChat Moments. share() crops the image
 * and makes the thumbnail. It then either opens the platform panel or starts login for a result,
 * and a successful login reopens the panel. A platform tap shows the upload popup, fills in a
 * default title and starts the upload task with the platform code. Progress arrives through OnMsg,
 * and get_html5_success stores the link and calls the matching share method, so thumbBmp,
 * uploadClipParam and finalshareUrl are each set before the step that reads them.
 */
package com.evtenor.app.camorama.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.EditTextEx;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.EditUploadPicToHtml5Task;
import com.evtenor.app.camorama.login.LoginActivity;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.thirdpartylogin.SocialSDKManager;
import com.evtenor.app.camorama.thirdpartylogin.core.IShareListener;
import com.evtenor.app.camorama.thirdpartylogin.weixin.WXSDKInstance;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

import java.io.File;
import java.io.IOException;

import twitter4j.TwitterException;

public class SharePhotoActivity extends BaseActivity {

	private ClipImageLayout clip_image;
	public String url;
	private Bitmap thumbBmp;
	/**
	 * Side in pixels of the square thumbnail made in share() and handed to both WeChat shares.
	 */
	public static final int THUMB_SIZE = 80;
	private PopupWindow popupWindow;
	private Title mTitle;

	// share infos:

	public String finalshareUrl;
	/**
	 * Full cropped bitmap from clip_image.clip(); thumbBmp holds its THUMB_SIZE square version.
	 */
	public Bitmap thumbBitmap;
	/**
	 * Read from the intent with default 0 and only forwarded to the upload task.
	 */
	public int currentWatchType;
	UploadPicToMySpacePopView uploadPicToMySpacePopView;

	// user infos:
	public UserInfo curUserInfo;

	// button array: 按钮数组
	private LinearLayout btn_facebook;
	private LinearLayout btn_twitter;
	private LinearLayout btn_wechat;
	private LinearLayout btn_moments;
	private Bitmap mBitmap;
	/**
	 * Captured from clip_image.getHLA() at the moment share() crops, so the upload gets the value
	 * that matches that crop.
	 */
	private int uploadClipParam;
	public EditTextEx titleEdit;
	private TextViewEx btn_share;
	private LinearLayout share_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_photo);
		Utils.setColor(this, R.color.red);
		curUserInfo = ((ApplicaionEx) getApplication()).getUser_2();

		initTitle();
		initView();
	}

	private void initTitle() {
		mTitle = (Title) findViewById(R.id.title);

		mTitle.setTitleName(getResources().getString(R.string.share));
		mTitle.setBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void initView() {
		clip_image = (ClipImageLayout) findViewById(R.id.clip_image);
		ViewGroup.LayoutParams cameraPreviewParams = clip_image
				.getLayoutParams();
		// The preview is full screen width and half as tall, e.g. 1080 wide gives 1080x540.
		cameraPreviewParams.width = Constants.SCREEN_WIDTH;
		cameraPreviewParams.height = Constants.SCREEN_WIDTH / 2;
		clip_image.setLayoutParams(cameraPreviewParams);

		if (getIntent() != null) {
			url = getIntent().getStringExtra("filePath");
			currentWatchType = getIntent().getIntExtra("currentWatchType", 0);
			File file = new File(url);
			if (file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at half width and half height, a quarter of the pixels, e.g. a 4000x3000
				// file loads as 2000x1500.
				opts.inSampleSize = 2;
				Bitmap src = BitmapFactory.decodeFile(url, opts);
				clip_image.addSrc(src);
			}
		}

		titleEdit = (EditTextEx) findViewById(R.id.edit_share_info_title);

		btn_share = (TextViewEx) findViewById(R.id.btn_share);
		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share();
			}
		});

		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		// A tap on the panel's background closes it without sharing.
		share_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share_layout.setVisibility(View.GONE);
			}
		});

		btn_facebook = (LinearLayout) findViewById(R.id.btn_facebook);
		btn_facebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each platform button passes its MSG_*_TYPE code, which goes with the upload and
				// is matched again in get_html5_success.
				uploadShareImage(SharePhotoActivity.MSG_FACEBOOK_TYPE);
			}
		});

		btn_twitter = (LinearLayout) findViewById(R.id.btn_twitter);
		btn_twitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadShareImage(SharePhotoActivity.MSG_TWITTER_TYPE);
			}
		});

		btn_wechat = (LinearLayout) findViewById(R.id.btn_wechat);
		btn_wechat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadShareImage(SharePhotoActivity.MSG_WECHAT_TYPE);
			}
		});

		btn_moments = (LinearLayout) findViewById(R.id.btn_moments);
		btn_moments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadShareImage(SharePhotoActivity.MSG_MOMENTS_TYPE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void share() {

		// A null crop ends here, with no thumbnail, no panel and no login prompt.
		thumbBitmap = clip_image.clip();
		if (thumbBitmap == null) {
			return;
		}

		thumbBmp = Bitmap.createScaledBitmap(thumbBitmap, THUMB_SIZE,
				THUMB_SIZE, true);
		uploadClipParam = clip_image.getHLA();
		if (isLogin()) {
			share_layout.setVisibility(View.VISIBLE);
		} else {
			ShowLogin();
		}
	}

	// whether the user is logged in, judged by the user id:
	private boolean isLogin() {
		return (curUserInfo != null && curUserInfo.id != null);
	}

	private void uploadShareImage(int shareType) {
		share_layout.setVisibility(View.GONE);

		// Re-read from the application because curUserInfo is public and the task below is given
		// this activity.
		curUserInfo = ((ApplicaionEx) getApplication()).getUser_2();

		// Created before the task starts, so MSG_UPLOAD_REFRESH messages find a non-null view.
		showUploadPopUpWindow();
		// Must run before the title is read, so an empty title is uploaded as the share_hint text.
		initShareInfoTitle();
		new EditUploadPicToHtml5Task(currentWatchType, titleEdit.getText()
				.toString(), uploadClipParam, shareType).execute(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 10010 is the request code used by ShowLogin; only together with result 10011 is the
		// login state checked again and the panel reopened.
		if (requestCode == 10010 && resultCode == 10011) {
			curUserInfo = ((ApplicaionEx) getApplication()).getUser_2();
			if (isLogin()) {
				share_layout.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG)
						.show();
			}
		}
		// Every result is also forwarded to the social SDK, so the flows it starts from this
		// activity receive their results.
		SocialSDKManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void ShowLogin() {
		Intent intent = new Intent();
		intent.setClass(SharePhotoActivity.this, LoginActivity.class);
		intent.putExtra("from", "editShareInfoActivity");
		startActivityForResult(intent, 10010);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the user each time the screen returns to the front.
		curUserInfo = ((ApplicaionEx) getApplication()).getUser_2();
	}

	/**
	 * Share type codes 110 to 113 are kept apart from the message codes 12 and 13 handled in
	 * OnMsg.
	 */
	public static final int MSG_FACEBOOK_TYPE = 110;
	public static final int MSG_TWITTER_TYPE = 111;
	public static final int MSG_WECHAT_TYPE = 112;
	public static final int MSG_MOMENTS_TYPE = 113;
	public static final int MSG_UPLOAD_REFRESH = 12;
	public static final int MSG_UPLOAD_FINISH = 13;

	private void shareToFacebook() {
		share_layout.setVisibility(View.GONE);
		SocialSDKManager.shareToFaceBook(this, "",
				titleEdit.getText().toString(), finalshareUrl, null);
	}

	private void shareToTwitter() {
		share_layout.setVisibility(View.GONE);
		try {
			SocialSDKManager.shareToTwitter(this, "", titleEdit.getText()
					.toString(), finalshareUrl, null, new IShareListener() {

				@Override
				public void didShareFinished(int resultCode) {
					Toast.makeText(SharePhotoActivity.this,
							"ErrCode:" + resultCode, Toast.LENGTH_LONG).show();
				}

				@Override
				public void requestShowProgressDialog() {
					// The Twitter share itself asks this activity to show and close its progress
					// dialog.
					SharePhotoActivity.this.showProgressDialog();
				}

				@Override
				public void requestDismissProgressDialog() {
					SharePhotoActivity.this.closeProgressDialog();
				}
			});
		} catch (TwitterException e) {
		} catch (IOException e) {
		}
	}

	private void shareToWechat() {
		share_layout.setVisibility(View.GONE);
		// WeChat is registered with the app id and secret from resources before every share, not
		// once per activity.
		WXSDKInstance.getInstance().register(
				this,
				this.getResources().getString(R.string.weixin_app_id),
				this.getResources().getString(R.string.weixin_secret));
		// scene 0: WeChat session (chat)
		SocialSDKManager.shareToWeiXin(this, 0,
				"", titleEdit.getText().toString(), finalshareUrl, thumbBmp);
	}

	private void shareToMoments() {
		share_layout.setVisibility(View.GONE);
		WXSDKInstance.getInstance().register(
				this,
				this.getResources().getString(R.string.weixin_app_id),
				this.getResources().getString(R.string.weixin_secret));
		// scene 1: WeChat timeline (moments)
		SocialSDKManager.shareToWeiXin(this,
				1, titleEdit.getText()
						.toString(), titleEdit.getText().toString(),
				finalshareUrl, thumbBmp);
	}

	public void dismissUploadPopUpWindow() {

		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		if (uploadPicToMySpacePopView != null) {

			// Dropping the reference makes OnMsg ignore any progress messages that arrive after
			// the popup is gone.
			uploadPicToMySpacePopView = null;
		}

	}

	/**
	 * Opens a full-screen, focusable popup whose content consumes every touch, so the screen
	 * beneath cannot be used while the upload runs.
	 */
	public void showUploadPopUpWindow() {

		// 实例化UploadPicToMySpacePopView
		uploadPicToMySpacePopView = new UploadPicToMySpacePopView(
				SharePhotoActivity.this);

		uploadPicToMySpacePopView.setFocusable(true);
		uploadPicToMySpacePopView.setFocusableInTouchMode(true);
		uploadPicToMySpacePopView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		popupWindow = new PopupWindow(uploadPicToMySpacePopView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// 获取焦点，不获取焦点 无法使用 外部的 点击屏幕事件删除popWindow

		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置其他popupWindow为不可触摸 获取焦点等
		popupWindow.setOutsideTouchable(false);

		// 注意要加这一句弹出键盘时布局大小会改变

		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// consume all touches on the popup content
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		try {

			// The popup is centred over the first child of the window's content view; if that
			// fails, the error is only printed and the upload still starts.
			ViewGroup mobileGroup = (ViewGroup) findViewById(android.R.id.content);

			View titleGroup = mobileGroup.getChildAt(0);

			popupWindow
					.showAtLocation(titleGroup, Gravity.CENTER, 0, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initShareInfoTitle() {
		// An empty title, as judged by Utils.isNotEmpty, is replaced in the field itself, so the
		// user sees the default text.
		if (!Utils.isNotEmpty(titleEdit.getText().toString())) {
			titleEdit.setText(getString(R.string.share_hint));
		}
	}

	@Override
	protected boolean OnMsg(Message msg) {
		// true marks the message as handled; codes not listed here go to BaseActivity.
		boolean result = true;
		switch (msg.what) {

		case MSG_UPLOAD_REFRESH:
			if (uploadPicToMySpacePopView != null) {
				// A missing "progress" key gives 0, which updateProgress ignores.
				int progress = msg.getData().getInt("progress");
				uploadPicToMySpacePopView.updateProgress(progress);
			}
			break;
		case MSG_UPLOAD_FINISH:
			dismissUploadPopUpWindow();
			break;
		default:
			result = super.OnMsg(msg);
		}
		return result;
	}

	public void get_html5_success(String shareUrl, int type) {
		closeProgressDialog();
		// Matching "ttp:" or "ttps:" accepts both http: and https: links. Any other reply is treated as an
		// upload failure and nothing is shared.
		if (shareUrl.contains("ttp:") || shareUrl.contains("ttps:")) {
			finalshareUrl = shareUrl;
			// A type that matches none of the four codes keeps the link in finalshareUrl but
			// shares nothing.
			switch (type) {
			case SharePhotoActivity.MSG_FACEBOOK_TYPE:
				shareToFacebook();
				break;
			case SharePhotoActivity.MSG_MOMENTS_TYPE:
				shareToMoments();
				break;
			case SharePhotoActivity.MSG_TWITTER_TYPE:
				shareToTwitter();
				break;
			case SharePhotoActivity.MSG_WECHAT_TYPE:
				shareToWechat();
				break;
			default:
				break;
			}
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.share_upload_tpicture_fail, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Each failure callback closes the progress dialog and shows its own message; finalshareUrl
	 * keeps any earlier value.
	 */
	public void get_html5_failed() {
		closeProgressDialog();
		Toast.makeText(getApplicationContext(),
				R.string.share_upload_tpicture_fail, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shown when cloud storage has no room for the upload.
	 */
	public void not_enough_size() {
		closeProgressDialog();
		Toast.makeText(getApplicationContext(), R.string.share_cloud_nospace_fail,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Shown when the picture file could not be prepared for upload.
	 */
	public void create_file_pic_fail() {
		closeProgressDialog();
		Toast.makeText(getApplicationContext(),
				R.string.share_change_pic_fail, Toast.LENGTH_LONG).show();

	}

	/**
	 * Shown when the upload request times out.
	 */
	public void http_timeout() {
		closeProgressDialog();
		Toast.makeText(getApplicationContext(),
				R.string.share_upload_timeout_fail, Toast.LENGTH_LONG)
				.show();
	}

}
