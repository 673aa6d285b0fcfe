package com.evtenor.app.camorama.wipetcloud.imageDown;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evtenor.app.camorama.main.ApplicaionEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageFetcher extends ImageResizer {

  private static final String TAG = "ImageFetcher";
  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes for raw downloads, separate from the "thumbs" cache.
   */
  private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
  public static final String HTTP_CACHE_DIR = "http";
  public static final String IMAGE_CACHE_DIR = "thumbs";

  /**
   * Initialize providing a target image width and height.
   * 
   * @param context The context to use
   * @param width
   * @param height
   */
  public ImageFetcher(Context context, int width, int height) {
    super(context, width, height);
    init(context);
  }

  /**
   * Initialize providing a single target image size (used for both width and height);
   * 
   * @param context The context to use
   * @param imageSize
   */
  public ImageFetcher(Context context, int imageSize) {
    super(context, imageSize);
    init(context);
  }

  private void init(Context context) {
    checkConnection(context);
  }

  /**
   * Simple network connection check.
   * 
   * @param context
   */
  private void checkConnection(Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // Only logs. Construction goes on without a network, and later downloads simply fail.
    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
      Log.e(TAG, "checkConnection - no connection found");
    }
  }

  /**
   * The main process method.
   * 
   * @param data The data to load the bitmap, in this case, a regular http URL
   * @return The downloaded and resized bitmap
   */
  private Bitmap processBitmap(String data) {
    final File f = downloadBitmap(mContext, data);
    if (f != null) {
      // Return a sampled down version
      return decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight);
    }
    return null;
  }

  @Override
  protected Bitmap processBitmap(Object data) {
    // String.valueOf turns a null into the key "null".
    return processBitmap(String.valueOf(data));
  }

  /**
   * Download a bitmap from a URL, write it to a disk and return the File pointer. This implementation uses
   * a simple disk cache.
   * 
   * @param context The context to use
   * @param urlString The URL to fetch
   * @return A File pointing to the fetched bitmap
   */
  public File downloadBitmap(Context context, String urlString) {
    // First try the http cache
    final DiskLruCache cache =
        DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR),
            HTTP_CACHE_SIZE);
    // The cache maps the URL to this path. A hit returns the file without any network access.
    final File httpCacheFile = new File(cache.createFilePath(urlString));
    if (cache.containsKey(urlString)) {
      Log.d(TAG, "downloadBitmap - found in http cache - " + urlString);
      return httpCacheFile;
    }

    Log.d(TAG, "downloadBitmap - downloading - " + urlString);

    // A file already at this path without a cache entry returns null instead of being overwritten.
    if (httpCacheFile.exists()) {
      return null;
    }

    Log.d(TAG, "downloadBitmap - downloading - getAbsolutePath - " + httpCacheFile.getAbsolutePath());

    HttpGet getRequest = new HttpGet(urlString);
    HttpClient mHttpClient = null;
    // The client comes from the Application object. mContext must be an Activity whose Application
    // is ApplicaionEx, or the ApplicaionEx itself, otherwise the cast throws.
    if (mContext instanceof Activity) {
      mHttpClient = ((ApplicaionEx) ((Activity) mContext).getApplication()).getHttpClient();
    } else {
      mHttpClient = ((ApplicaionEx) mContext).getHttpClient();
    }

    HttpResponse response = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    File partialFile = null;
    try {
      response = mHttpClient.execute(getRequest);

      inputStream = response.getEntity().getContent();
      // createNewFile checks and creates in one atomic step, so only one caller writes a given
      // path. The other gets null.
      if (!httpCacheFile.createNewFile()) {
        return null;
      }
      partialFile = httpCacheFile;
      outputStream = new FileOutputStream(httpCacheFile);
      final byte[] buffer = new byte[256];
      // Copies in 256-byte chunks until read returns -1 at end of stream.
      for (int bytesRead; (bytesRead = inputStream.read(buffer)) > 0;) {
        outputStream.write(buffer, 0, bytesRead);
      }
      outputStream.flush();
      outputStream.close();
      Log.d(TAG, "downloadBitmap - downloading - finish - ");
      partialFile = null;
      return httpCacheFile;
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closes the stream on every exit path, including after an exception mid-copy.
      if (outputStream != null) {
        try {
          outputStream.flush();
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (response != null && response.getEntity() != null) {
        try {
          response.getEntity().consumeContent();
        } catch (IOException e) {
          getRequest.abort();
        }
      }
      if (partialFile != null) {
        partialFile.delete();
      }
    }

    // Any exception is logged and reported as null, the same as a missing image.
    return null;
  }

}
