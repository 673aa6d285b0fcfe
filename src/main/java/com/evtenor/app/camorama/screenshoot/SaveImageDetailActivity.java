/*
 * Displays a saved screenshot, decoded from the path in the intent, in both a GPU filter view and
 * a zoomable view. The edit button opens PictureShareEditActivity with the thumbnail path. When
 * that screen returns result code 10014 and a filter name, changeImageFileter records the type in
 * curType and switchFilterTo attaches the filter; a posted MSG_CHANGE then makes OnMsg copy a
 * capture of the filtered view into the zoom view. The share panel, toggled from the title bar,
 * sends a capture of the filtered view to the chosen target, except the Twitter path, which first
 * saves the filtered image under Constants.PATH_SAVEEDITED and shares its uri.
 */
package com.evtenor.app.camorama.screenshoot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.general.ZoomImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import com.evtenor.app.camorama.gpuimage.GPUImageViewBottom;
import com.evtenor.app.camorama.thirdpartylogin.SocialSDKManager;
import com.evtenor.app.camorama.thirdpartylogin.core.IShareListener;
import com.evtenor.app.camorama.thirdpartylogin.weixin.WXSDKInstance;

import java.io.IOException;

import twitter4j.TwitterException;

public class SaveImageDetailActivity extends BaseActivity implements GPUImageViewBottom.OnPictureSavedListener {
	/**
	 * Set by changeImageFileter before it calls switchFilterTo, which reads this value to choose
	 * the filter strength.
	 */
	public int curType = TYPE_YUANTU;
	/**
	 * The switch in switchFilterTo tests the literal values 1 to 7 rather than these names, so
	 * renumbering the constants changes which strength each filter receives.
	 */
	public static final int TYPE_YUANTU = 0;
	public static final int TYPE_LIUNIAN = 1;
	public static final int TYPE_FUGU = 2;
	public static final int TYPE_JINGDIAN = 3;
	public static final int TYPE_LENGDIAO = 4;
	public static final int TYPE_HEIBAI = 5;
	public static final int TYPE_SUMIAO = 6;
	public static final int TYPE_REQING = 7;
	
	private Title mTitle; // 标题栏

	private ZoomImageView zoomView;

	private boolean isCircle = false;

	/**
	 * The filter currently attached to mImageView; switchFilterTo compares its class with the
	 * requested one to decide whether to replace it.
	 */
	private GPUImageFilter mFilter;

	/**
	 * The filter's adjuster
	 */
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	/**
	 * Both paths come from intent extras: mFilePath is decoded for display, and mThumbPath is only
	 * forwarded to the edit screen.
	 */
	private String mFilePath;
	private String mThumbPath;

	private Animation scaleAnim;
	private GPUImageViewBottom mImageView;

	/**
	 * Message code that OnMsg answers by refreshing the zoom view from the filtered image.
	 */
	private final int MSG_CHANGE = 100;
	private String editedFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_image_detail);
		Utils.setColor(this, R.color.red);
		mFilePath = getIntent().getStringExtra("mFilePath");
		mThumbPath = getIntent().getStringExtra("mThumbPath");
		scaleAnim = AnimationUtils.loadAnimation(this, R.anim.play_video_btn_scale);
		scaleAnim.setInterpolator(new LinearInterpolator());
		mTitle = (Title) findViewById(R.id.title_layout);
		mTitle.setTitleName(getString(R.string.title_mobile_screenshoot));
		mTitle.setBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitle.setSelectText(getString(R.string.share));

		mTitle.setSelectOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (share_layout.getVisibility() == View.VISIBLE) {
					share_layout.setVisibility(View.GONE);
				} else {
					share_layout.setVisibility(View.VISIBLE);
				}
			}
		});

		mImageView = (GPUImageViewBottom) findViewById(R.id.usview);
		// One bitmap feeds both views, so the zoom view shows the unfiltered image until the first
		// MSG_CHANGE replaces it.
		Bitmap bmp = BitmapFactory.decodeFile(mFilePath);
		mImageView.setImage(bmp);

		zoomView = (ZoomImageView) findViewById(R.id.zoomView);
		zoomView.setImageBitmap(bmp);
		findViewById(R.id.save_screen).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SaveImageDetailActivity.this, PictureShareEditActivity.class);
				intent.putExtra("filePath", mThumbPath);
				// Request code 10011 is sent here, but onActivityResult tests only the result code
				// when looking for a filter choice.
				startActivityForResult(intent, 10011);//设置请求码
			}
		});

		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		// Tapping the panel outside its buttons hides it again.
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

				shareToFacebook();
			}
		});

		btn_twitter = (LinearLayout) findViewById(R.id.btn_twitter);
		btn_twitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				shareToTwitter();
			}
		});

		btn_wechat = (LinearLayout) findViewById(R.id.btn_wechat);
		btn_wechat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				shareToWechat();
			}
		});

		btn_moments = (LinearLayout) findViewById(R.id.btn_moments);
		btn_moments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				shareToMoments();
			}
		});

	}

	/**
	 * Assigned in onCreate; the title-bar toggle and the share methods read them only later, after
	 * onCreate has run.
	 */
	private LinearLayout share_layout, btn_facebook, btn_twitter, btn_wechat, btn_moments;

	/**
	 * Maps a localized filter name to a type and a new filter object, applies it and requests a
	 * redraw; an unknown name changes nothing, and a null name throws NullPointerException at the
	 * first equals.
	 */
	public void changeImageFileter(String string) {
		if (string.equals(getString(R.string.original))) {
			curType = TYPE_YUANTU;
			switchFilterTo(new GPUImageContrastFilter(2.0f));
			mImageView.requestRender();
		} else if (string.equals(getString(R.string.black_white))) {
			curType = TYPE_HEIBAI;
			switchFilterTo(new GPUImageGrayscaleFilter());
			mImageView.requestRender();
		} else if (string.equals(getString(R.string.fleeting_time))) {
			curType = TYPE_LIUNIAN;
			switchFilterTo(new GPUImageMonochromeFilter(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.0f }));
			mImageView.requestRender();
		} else if (string.equals(getString(R.string.retro))) {
			curType = TYPE_FUGU;
			switchFilterTo(new GPUImageSepiaFilter());
			mImageView.requestRender();
		} else if (string.equals(getString(R.string.classical))) {
			curType = TYPE_JINGDIAN;
			switchFilterTo(new GPUImageBrightnessFilter(1.5f));
			mImageView.requestRender();
		} else if (string.equals(getString(R.string.cold))) {
			curType = TYPE_LENGDIAO;
			GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
			filter.setFromCurveFileInputStream(getResources().openRawResource(R.raw.tone_cuver_sample));
			switchFilterTo(filter);
			mImageView.requestRender();
		} else if (string.equals(getString(R.string.sketch))) {
			curType = TYPE_SUMIAO;
			switchFilterTo(new GPUImageSobelEdgeDetection());
			mImageView.requestRender();
		} else if (string.equals(getString(R.string.passion))) {
			curType = TYPE_REQING;
			switchFilterTo(new GPUImageColorBalanceFilter());
			mImageView.requestRender();
		}

	}

	/**
	 * Replaces the attached filter only when none is attached yet or the new one is of a different
	 * class. For example, picking classical twice keeps the first brightness filter, discards the
	 * second and does not adjust again; once a filter is attached, a null filter is ignored.
	 */
	private void switchFilterTo(final GPUImageFilter filter) {
		// The original type follows the same replacement rule as the others, with a fixed strength
		// of 50.
		if (curType == TYPE_YUANTU) {
			if (mFilter == null || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
				mFilter = filter;
				mImageView.setFilter(mFilter);
				mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
				mFilterAdjuster.adjust(50);
			}
			return;
		} else {
			if (mFilter == null || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
				mFilter = filter;
				mImageView.setFilter(mFilter);
				mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
				// Strength by type: sketch (curType 6) gives adjust(10), classical (3) gives 40,
				// passion (7) gives 30, and every other type gives 50.
				switch (curType) {
				case 1:
					mFilterAdjuster.adjust(50);
					break;
				case 2:
					mFilterAdjuster.adjust(50);
					break;
				case 3:
					mFilterAdjuster.adjust(40);
					break;
				case 4:
					mFilterAdjuster.adjust(50);
					break;
				case 5:
					mFilterAdjuster.adjust(50);
					break;
				case 6:
					mFilterAdjuster.adjust(10);
					break;
				case 7:
					mFilterAdjuster.adjust(30);
					break;
				default:
					mFilterAdjuster.adjust(50);
					break;
				}

			}
		}
	}

	@Override
	public void onPictureSaved(Uri uri) {
		if (isCircle) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 10014 carries a filter name; a null data intent with that code would
		// throw NullPointerException on the next line.
		if (resultCode == 10014) { // 返回滤镜效果
			String name = data.getStringExtra("filterName");//获取选择的滤镜效果名字
			changeImageFileter(name);//设置滤镜效果
			// The zoom view is refreshed after the filter is set, through the message handler,
			// which captures the GPU view in OnMsg.
			sendEmptyMessage(MSG_CHANGE);//发送消息
		}
		// Every result, whatever its code, is also passed on to the share SDK manager before the
		// base class.
		SocialSDKManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void shareToFacebook() {

		share_layout.setVisibility(View.GONE);
		try {
			// capture grabs the GPU view with its current filter; if the wait is interrupted,
			// nothing is shared.
			SocialSDKManager.sharePictureToFaceBook(this, mImageView.capture());
		} catch (InterruptedException e) {

		}
	}

	private void shareToTwitter() {

		share_layout.setVisibility(View.GONE);

		// The name is the current time in milliseconds, so two saves within the same millisecond
		// produce the same file name.
		String fileName = System.currentTimeMillis() + ".jpg";
		mImageView.saveToPictures(Constants.PATH_SAVEEDITED, fileName, new GPUImageViewBottom.OnPictureSavedListener() {

			@Override
			public void onPictureSaved(Uri uri) {
				try {
					// Sharing starts only inside the save callback, once the filtered image has a
					// uri; the text arguments are passed empty.
					SocialSDKManager.shareToTwitter(SaveImageDetailActivity.this, "", "", "", uri, new IShareListener() {

						@Override
						public void requestShowProgressDialog() {
							showProgressDialog();
						}

						@Override
						public void requestDismissProgressDialog() {
							closeProgressDialog();
						}

						@Override
						public void didShareFinished(int errCode) {
							// Every finish, whatever the code, is reported as a toast showing the
							// raw code.
							Toast.makeText(SaveImageDetailActivity.this, "ErrCode:" + errCode, Toast.LENGTH_LONG).show();
						}
					});
				} catch (TwitterException e) {
					Toast.makeText(SaveImageDetailActivity.this, "Share failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(SaveImageDetailActivity.this, "Share failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	private void shareToWechat() {

		share_layout.setVisibility(View.GONE);

		try {
			// Registration with the app id and secret from resources repeats before every share.
			WXSDKInstance.getInstance().register(this, getResources().getString(R.string.weixin_app_id), getResources().getString(R.string.weixin_secret));
			// The second argument is 0 here and 1 in shareToMoments; otherwise the two methods are
			// identical.
			SocialSDKManager.sharePictureToWeiXin(this, 0, mImageView.capture());
		} catch (InterruptedException e) {

		}
	}

	private void shareToMoments() {

		share_layout.setVisibility(View.GONE);
		try {
			WXSDKInstance.getInstance().register(this, getResources().getString(R.string.weixin_app_id), getResources().getString(R.string.weixin_secret));
			SocialSDKManager.sharePictureToWeiXin(this, 1, mImageView.capture());
		} catch (InterruptedException e) {

		}
	}

	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case MSG_CHANGE:
			try {
				zoomView.setImageBitmap(mImageView.capture());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		}

		return super.OnMsg(msg);
	}
}
