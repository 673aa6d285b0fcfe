package com.evtenor.app.stubs;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the GPU's EGL extensions behind android.opengl.EGLExt: the presentation time set on a
 * window surface stamps the frames ShadowEGL14Ex hands on from it.
 */
@Implements(EGLExt.class)
public class ShadowEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
        ShadowEGL14Ex.TIMES.put(surface, nsecs);
        return true;
    }
}
