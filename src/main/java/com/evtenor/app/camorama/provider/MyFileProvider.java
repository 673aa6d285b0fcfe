/*
 * Turns a File into a Uri for sharing: on API 24 and above it goes through FileProvider with a
 * fixed authority, and below that it uses a plain file Uri.
 */
package com.evtenor.app.camorama.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class MyFileProvider extends FileProvider {

    /**
     * 获取文件的Uri，API 24及以上通过FileProvider获取
     *
     * @param context 上下文
     * @param file    文件
     * @return Uri
     */
    public static Uri getMyUri(Context context, File file) {
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= 24) {
            // getUriForFile needs the file to lie under a path configured for this authority;
            // otherwise it throws IllegalArgumentException.
            imageUri = FileProvider.getUriForFile(
                    context,
                    "com.evtenor.app.camorama.car.lmj.fileProvider",
                    file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }
}
