package com.evtenor.app.stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the GPU upload of android.opengl.GLUtils: the bitmap becomes the bound texture's picture. */
@Implements(GLUtils.class)
public class ShadowGLUtils {

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        if (level == 0) {
            ShadowGLES20Ex.setPicture(ShadowGLES20Ex.bound(), bitmap);
        }
    }
}
