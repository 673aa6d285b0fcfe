/*
 * Callback that tracks which images are downloading and receives each finished bitmap.
 */
package com.evtenor.app.camorama.wipetcloud.imageDown;

import android.graphics.Bitmap;

public interface ICacheImage {
  void addDownloadingImg(String img);

  void resetDownloadingImg();

  void removeDownloadingImg(String img, Bitmap bitmap);

}
