/*
 * Sends either a web page link or a bitmap to WeChat as a chat message or a timeline post through
 * the shared WXSDKInstance. Both entry points check that WeChat is installed, re-register the SDK
 * from string resources, build a WXMediaMessage and return whether the request was handed off. The
 * installed check runs before registration, so it returns false unless the SDK was registered
 * earlier, for example by a login.
 */
package com.evtenor.app.camorama.thirdpartylogin.weixin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.evtenor.app.camorama.thirdpartylogin.core.BaseShare;

public class WXShare extends BaseShare{
	public static class WXShareType{
		/**
		 * Values for share_type: a chat session or the timeline.
		 */
		public static final int WX_SHARE_FRIENDS = SendMessageToWX.Req.WXSceneSession;
		public static final int WX_SHARE_CIRCLE = SendMessageToWX.Req.WXSceneTimeline;
	}

	/**
	 * Thumbnail edge length in pixels; pictures are scaled to 80 by 80 whatever their aspect
	 * ratio.
	 */
	public static final int THUMB_SIZE = 80;
	
	public static boolean shareToWx(Activity shareActivity, int share_type, String title, String description, String url, Bitmap thumbData) {
		if(!WXSDKInstance.getInstance().isWXAppInstalled()){
			return false;
		}
		registerWXSDK(shareActivity);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		msg.setThumbImage(thumbData);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds is used as the transaction id, so two shares in the
		// same millisecond get the same id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = share_type;
		return WXSDKInstance.getInstance().sendReq(req);
	}
	
	public static boolean sharePictureToWx(Activity shareActivity, int share_type, Bitmap bmp) {
		if(!WXSDKInstance.getInstance().isWXAppInstalled()){
			return false;
		}
		registerWXSDK(shareActivity);
		
		WXImageObject imgObj = new WXImageObject(bmp);		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// The thumbnail must be made before recycle frees the caller's bitmap. After this method
		// the caller must not draw bmp again.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();
		msg.setThumbImage(thumbBmp);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = share_type;
		return WXSDKInstance.getInstance().sendReq(req);
	}
	
	private static void registerWXSDK(Activity shareActivity) {
		int api_id = getStringId(shareActivity,"weixin_app_id");
		String app_id = shareActivity.getResources().getString(api_id);
		int api_companent = getStringId(shareActivity.getApplicationContext(), "weixin_secret");
		String companent_id = shareActivity.getResources().getString(api_companent);
		WXSDKInstance.getInstance().register(shareActivity.getApplicationContext(), app_id, companent_id);
	}


	public static int getStringId(Context context, String name) {  
	    return context.getResources().getIdentifier(name, "string", context.getPackageName());  
	}

	private static String buildTransaction(final String type) {  
	    // Example: type img at time 12345 gives img12345, and a null type gives just 12345.
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
	}
}
