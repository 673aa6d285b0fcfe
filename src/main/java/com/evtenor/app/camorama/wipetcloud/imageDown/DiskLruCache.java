package com.evtenor.app.camorama.wipetcloud.imageDown;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.evtenor.app.camorama.general.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A folder of cached files, one per key, named after the key's MD5. A key counts as cached while
 * its file exists, so files written by an earlier instance (or straight to createFilePath, as
 * ImageFetcher does) are found again. Files stored through put are dropped, least recently used
 * first, once they pass the size limit.
 */
public class DiskLruCache {

  private static final String CACHE_FILENAME_PREFIX = "cache_";

  private final File mCacheDir;
  private final long maxCacheByteSize;
  private long cacheByteSize = 0;
  private final Map<String, String> mLinkedHashMap =
      new LinkedHashMap<String, String>(32, 0.75f, true);

  private DiskLruCache(File cacheDir, long maxByteSize) {
    mCacheDir = cacheDir;
    maxCacheByteSize = maxByteSize;
  }

  /**
   * Returns null when the folder cannot be made or written, or when less than maxByteSize is free
   * on its storage.
   */
  public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    if (cacheDir.isDirectory() && cacheDir.canWrite()
        && Utils.getUsableSpace(cacheDir) > maxByteSize) {
      return new DiskLruCache(cacheDir, maxByteSize);
    }
    return null;
  }

  /**
   * A folder of the app's external cache when the SD card is mounted, else of its internal cache.
   */
  public static File getDiskCacheDir(Context context, String uniqueName) {
    File cacheDir = null;
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      cacheDir = context.getExternalCacheDir();
    }
    if (cacheDir == null) {
      cacheDir = context.getCacheDir();
    }
    return new File(cacheDir, uniqueName);
  }

  public String createFilePath(String key) {
    String name;
    try {
      byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
      name = String.format("%032x", new BigInteger(1, md5));
    } catch (Exception e) {
      name = String.valueOf(key.hashCode());
    }
    return new File(mCacheDir, CACHE_FILENAME_PREFIX + name).getAbsolutePath();
  }

  public synchronized boolean containsKey(String key) {
    if (mLinkedHashMap.containsKey(key)) {
      return true;
    }
    File file = new File(createFilePath(key));
    if (file.exists()) {
      mLinkedHashMap.put(key, file.getAbsolutePath());
      cacheByteSize += file.length();
      return true;
    }
    return false;
  }

  /**
   * Writes the bitmap as JPEG, unless the key is already cached.
   */
  public synchronized void put(String key, Bitmap data) {
    if (containsKey(key)) {
      return;
    }
    String file = createFilePath(key);
    OutputStream out = null;
    boolean written = false;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file), Utils.IO_BUFFER_SIZE);
      if (data.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
        out.flush();
        written = true;
        mLinkedHashMap.put(key, file);
        cacheByteSize += new File(file).length();
        flushCache();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (!written) {
        new File(file).delete();
      }
    }
  }

  /**
   * The cached bitmap, or null when the key is not cached.
   */
  public synchronized Bitmap get(String key) {
    if (!containsKey(key)) {
      return null;
    }
    return BitmapFactory.decodeFile(mLinkedHashMap.get(key));
  }

  private void flushCache() {
    Iterator<Map.Entry<String, String>> it = mLinkedHashMap.entrySet().iterator();
    while (cacheByteSize > maxCacheByteSize && it.hasNext()) {
      File file = new File(it.next().getValue());
      cacheByteSize -= file.length();
      file.delete();
      it.remove();
    }
  }
}
