package com.evtenor.app.camorama.wipetcloud.imageDown;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.evtenor.app.camorama.general.Utils;

/**
 * Bitmaps already loaded: a memory cache of memCacheSize bytes in front of a disk cache in the
 * folder named by uniqueName.
 */
public class ImageCache {

  private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

  private final LruCache<String, Bitmap> mMemoryCache;
  private final DiskLruCache mDiskCache;

  public static class ImageCacheParams {
    public String uniqueName;
    public int memCacheSize = 5 * 1024 * 1024;

    public ImageCacheParams(String uniqueName) {
      this.uniqueName = uniqueName;
    }
  }

  private ImageCache(Context context, ImageCacheParams params) {
    mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        return Utils.getBitmapSize(bitmap);
      }
    };
    // May be null when the storage cannot take it; the memory cache works alone then.
    mDiskCache = DiskLruCache.openCache(context,
        DiskLruCache.getDiskCacheDir(context, params.uniqueName), DISK_CACHE_SIZE);
  }

  /**
   * context is the Application, which lives as long as the cache. Each loader gets its own memory
   * cache; loaders with the same uniqueName share the disk folder.
   */
  public static ImageCache findOrCreateCache(Context context, ImageCacheParams params) {
    return new ImageCache(context, params);
  }

  public void addBitmapToCache(String data, Bitmap bitmap) {
    if (data == null || bitmap == null) {
      return;
    }
    if (mMemoryCache.get(data) == null) {
      mMemoryCache.put(data, bitmap);
    }
    if (mDiskCache != null) {
      mDiskCache.put(data, bitmap);
    }
  }

  public Bitmap getBitmapFromMemCache(String data) {
    return mMemoryCache.get(data);
  }

  public Bitmap getBitmapFromDiskCache(String data) {
    if (mDiskCache != null) {
      return mDiskCache.get(data);
    }
    return null;
  }
}
