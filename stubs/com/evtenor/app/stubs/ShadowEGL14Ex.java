package com.evtenor.app.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the GPU's EGL behind android.opengl.EGL14 (a subclass of Robolectric's shadow): a window
 * surface made on a Surface is its own surface, and each eglSwapBuffers on it hands the drawn frame to what
 * reads that Surface (an encoder's input surface, ShadowMediaCodecEx), stamped with the time
 * eglPresentationTimeANDROID (ShadowEGLExt) set for it.
 */
@Implements(EGL14.class)
public class ShadowEGL14Ex extends ShadowEGL14 {
    private static final AtomicLong NEXT = new AtomicLong(1000);
    private static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();
    static final Map<EGLSurface, Long> TIMES = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
                                                       int[] attribs, int offset) {
        if (!(win instanceof Surface)) {
            throw new IllegalArgumentException("Make sure the SurfaceView or associated SurfaceHolder has a valid Surface");
        }
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ClassParameter.from(long.class, NEXT.getAndIncrement()));
        WINDOWS.put(surface, (Surface) win);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface win = WINDOWS.get(surface);
        if (win != null) {
            Long ns = TIMES.get(surface);
            ShadowMediaCodecEx.frameDrawn(win, ns == null ? 0 : ns / 1000);
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        TIMES.remove(surface);
        return true;
    }
}
