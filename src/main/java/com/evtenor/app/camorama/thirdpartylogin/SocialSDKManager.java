/*
 * Each method routes one sign-in or share request to the matching provider class and keeps no
 * state of its own. Sign-in outcomes arrive later through the listener given to login, after the
 * provider's own activity returns its result through onActivityResult. Callers must therefore pass
 * every activity result on, or Facebook and Twitter callbacks never run.
 */
package com.evtenor.app.camorama.thirdpartylogin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evtenor.app.camorama.thirdpartylogin.core.Constants.LoginType;
import com.evtenor.app.camorama.thirdpartylogin.core.ILoginListener;
import com.evtenor.app.camorama.thirdpartylogin.core.IShareListener;
import com.evtenor.app.camorama.thirdpartylogin.facebook.FacebookLogin;
import com.evtenor.app.camorama.thirdpartylogin.facebook.FacebookShare;
import com.evtenor.app.camorama.thirdpartylogin.twitter.TwitterLogin;
import com.evtenor.app.camorama.thirdpartylogin.twitter.TwitterShare;
import com.evtenor.app.camorama.thirdpartylogin.weixin.WXLogin;
import com.evtenor.app.camorama.thirdpartylogin.weixin.WXShare;

import java.io.IOException;

import twitter4j.TwitterException;

/**
 * The screens' single entry to sign-in and share with WeChat, Facebook and Twitter.
 */
public class SocialSDKManager {

	/**
	 * Returns the provider's own answer. The default branch returns false for any constant not
	 * listed here; all three current constants are listed.
	 */
	public static boolean login(Activity activity, LoginType type, ILoginListener listener) {
		switch (type) {
		case LoginTypeWeixin:
			return WXLogin.getInstance().login(activity, listener);
		case LoginTypeFacebook:
			return FacebookLogin.getInstance().login(activity, listener);
		case LoginTypeTwitter:
			return TwitterLogin.getInstance().login(activity, listener);
		default:
			return false;
		}
	}

	/**
	 * Activities that start a sign-in or share pass every result here; each provider keeps only
	 * its own request codes.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to Twitter sign-in, Twitter share and Facebook sign-in, in that order;
		// the WeChat classes get no call here.
		TwitterLogin.getInstance().onActivityResult(requestCode, resultCode, data);
		TwitterShare.getInstance().onActivityResult(requestCode, resultCode, data);
		FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public static void shareToFaceBook(Activity activity, String title, String description, String url, Uri image) {
		// Facebook sharing is static and takes no listener, so the caller gets no result.
		FacebookShare.shareLink(activity, title, description, url, image);
	}

	public static void sharePictureToFaceBook(Activity activity, Bitmap bmp) {
		FacebookShare.sharePicture(activity, bmp);
	}

	public static void shareToTwitter(Activity activity, String title, String description, String url, Uri image,
			IShareListener listener) throws IOException, TwitterException {
		// Twitter share is a singleton, so its pending result can come back through
		// onActivityResult above; IOException and TwitterException pass straight to the caller.
		TwitterShare.getInstance().share(activity, title, description, url, image, listener);
	}

	/**
	 * scene: 0 chat (WXShareType.WX_SHARE_FRIENDS), 1 moments (WX_SHARE_CIRCLE).
	 */
	public static boolean shareToWeiXin(Activity activity, int scene, String title, String description, String url,
			Bitmap thumb) {
		// WXShare's answer is returned unchanged.
		return WXShare.shareToWx(activity, scene, title, description, url, thumb);
	}

	public static boolean sharePictureToWeiXin(Activity activity, int scene, Bitmap bmp) {
		// scene takes the same values as in shareToWeiXin.
		return WXShare.sharePictureToWx(activity, scene, bmp);
	}
}
