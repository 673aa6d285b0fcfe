/*
 * Downloads an image from a URL in the background and hands either a 200 by 200 thumbnail of it or
 * null to PictureDetailActivity.savebitmap. doInBackground expects the activity as params[0] and
 * the URL string as params[1]. A null or empty URL skips the download, which leads to the null
 * case.
 */
package com.evtenor.app.camorama.localtask.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.evtenor.app.camorama.wipetcloud.PictureDetailActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PictureShareAgainBitmapTask extends AsyncTask<Object, Integer, Object> {
	
	private boolean result = true;
	private PictureDetailActivity mActivity;
	Bitmap bitmap = null;
	
	@Override
	protected Object doInBackground(Object... params) {

		mActivity = (PictureDetailActivity) params[0];
		String path = (String) params[1];
		if (path != null && !path.equals("")) {
			bitmap = getHttpBitmap(path);
		}

		result = true;
		return result;
	}
	
	@Override
	protected void onPostExecute(Object obj) {
		if (bitmap != null) {
			int width = 200;
			int height = 200;
			// extractThumbnail centre-crops to 200x200 and, because of OPTIONS_RECYCLE_INPUT,
			// recycles the full-size downloaded bitmap.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			mActivity.savebitmap(bitmap);
		} else {
			mActivity.savebitmap(null);
		}
		super.onPostExecute(result);
	}
	
	public Bitmap getHttpBitmap ( String path ) {
		URL url;
		Bitmap bitmap = null;
		try {
			url = new URL(path);
			InputStream is = url.openStream();
			
			// Data that cannot be decoded gives null, which onPostExecute reports the same way as
			// a network failure.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) { 
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
