/*
 * Background task for one image. It takes the URL, a container view, a tag string and an optional
 * ICacheImage from its arguments. On the UI thread it shows the result in the ImageView tagged
 * with that string, then reports the tag and bitmap to the callback.
 */
package com.evtenor.app.camorama.wipetcloud.imageDown;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import org.apache.http.ParseException;

public class ImageCacheTask extends AsyncTask<Object, Void, Bitmap> {
  private View list;
  private String url;
  private String position;
  private ICacheImage apdater = null;

  @Override
  protected Bitmap doInBackground(Object... params) {
    try {
      url = (String) params[0];
      this.list = (View) params[1];
      // Arguments are positional: 0 is the URL, 1 the view and 3 the tag. The callback is read
      // only when exactly five arguments are passed.
      this.position = (String) params[3];
      Log.d("OffersAdapter", "------------------url = " + url);
      if (params.length == 5) {
        this.apdater = (ICacheImage) params[4];
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return null;

  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    if (bitmap != null) {
      ImageView imgview = (ImageView) list.findViewWithTag(this.position);
      if (imgview != null) {
        imgview.setImageBitmap(bitmap);
      }
    }
    super.onPostExecute(bitmap);
    if (apdater != null) {
      apdater.removeDownloadingImg(position, bitmap);
    }

  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }
}
