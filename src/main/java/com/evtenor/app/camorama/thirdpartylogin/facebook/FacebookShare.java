package com.evtenor.app.camorama.thirdpartylogin.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evtenor.app.camorama.thirdpartylogin.core.BaseShare;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Shares through the Facebook share dialog: the app when installed, else the web dialog.
 */
public class FacebookShare extends BaseShare {

	/**
	 * Title and description are joined into the quote shown with the link.
	 */
	public static void shareLink(Activity activity, String title, String description, String url, Uri image) {
		FacebookLogin.initSDK(activity);
		String quote = "";
		if (title != null) {
			quote += title;
		}
		if (description != null) {
			quote += description;
		}
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(url == null ? null : Uri.parse(url))
				.setQuote(quote)
				.setImageUrl(image)
				.build();
		new ShareDialog(activity).show(content);
	}

	public static void sharePicture(Activity activity, Bitmap bmp) {
		FacebookLogin.initSDK(activity);
		SharePhoto photo = new SharePhoto.Builder().setBitmap(bmp).build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
		new ShareDialog(activity).show(content);
	}
}
