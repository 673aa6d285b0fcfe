package com.evtenor.app.camorama.wipetcloud.imageDown;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews in the background, scaled down to about mImageWidth x
 * mImageHeight. The memory cache is asked first, then the disk cache, then processBitmap. A
 * result is set only on a view that still wants it, as views are reused by list adapters.
 */
public class ImageResizer {

  // One loader thread, so two loads of the same picture never run at once.
  private static final Executor LOADER = Executors.newSingleThreadExecutor();

  protected Context mContext;
  protected int mImageWidth;
  protected int mImageHeight;
  private ImageCache mImageCache;
  private int mLoadingImage;
  // The data each view waits for. Used on the UI thread only.
  private final Map<ImageView, Object> mWanted = new WeakHashMap<ImageView, Object>();

  public ImageResizer(Context context, int imageWidth, int imageHeight) {
    mContext = context;
    mImageWidth = imageWidth;
    mImageHeight = imageHeight;
  }

  public ImageResizer(Context context, int imageSize) {
    this(context, imageSize, imageSize);
  }

  public void setLoadingImage(int resId) {
    mLoadingImage = resId;
  }

  public void setImageCache(ImageCache cache) {
    mImageCache = cache;
  }

  public void loadImage(Object data, ImageView imageView) {
    loadImage(data, imageView, mLoadingImage);
  }

  /**
   * Shows placeholderRes (none when 0) until the image is there.
   */
  public void loadImage(Object data, ImageView imageView, int placeholderRes) {
    mWanted.put(imageView, data);
    Bitmap bitmap = null;
    if (mImageCache != null) {
      bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
    }
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      return;
    }
    if (placeholderRes != 0) {
      imageView.setImageResource(placeholderRes);
    } else {
      imageView.setImageDrawable(null);
    }
    new BitmapWorkerTask(imageView, data).executeOnExecutor(LOADER);
  }

  /**
   * Here data is the path of a local image file. Runs on the loader thread.
   */
  protected Bitmap processBitmap(Object data) {
    return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
  }

  /**
   * Decodes the file at the largest power-of-two reduction that keeps it at least reqWidth x
   * reqHeight. Null when the file is missing or no image.
   */
  public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filename, options);
    int inSampleSize = 1;
    while (options.outWidth / (inSampleSize * 2) >= reqWidth
        && options.outHeight / (inSampleSize * 2) >= reqHeight) {
      inSampleSize *= 2;
    }
    options.inSampleSize = inSampleSize;
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(filename, options);
  }

  private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> mViewReference;
    private final Object mData;

    BitmapWorkerTask(ImageView imageView, Object data) {
      mViewReference = new WeakReference<ImageView>(imageView);
      mData = data;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      String key = String.valueOf(mData);
      Bitmap bitmap = null;
      if (mImageCache != null) {
        bitmap = mImageCache.getBitmapFromDiskCache(key);
      }
      if (bitmap == null) {
        bitmap = processBitmap(mData);
      }
      if (bitmap != null && mImageCache != null) {
        mImageCache.addBitmapToCache(key, bitmap);
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      ImageView imageView = mViewReference.get();
      if (bitmap != null && imageView != null && Objects.equals(mWanted.get(imageView), mData)) {
        imageView.setImageBitmap(bitmap);
      }
    }
  }
}
