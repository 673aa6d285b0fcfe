package com.evtenor.app.stubs;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the GPU behind android.opengl.GLES20 (a subclass of Robolectric's shadow, which hands
 * out the names): the texture bound on the calling GL thread, the picture each 2D texture holds
 * (given by GLUtils.texImage2D, or a video frame latched into it), and the limits a device reports.
 */
@Implements(GLES20.class)
public class ShadowGLES20Ex extends ShadowGLES20 {

    /** GL_MAX_TEXTURE_SIZE of a common phone GPU. */
    public static final int MAX_TEXTURE_SIZE = 4096;

    private static final ThreadLocal<Integer> BOUND = ThreadLocal.withInitial(() -> 0);
    private static final Map<Integer, Bitmap> PICTURES = new ConcurrentHashMap<>();

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        BOUND.set(texture);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params.put(params.position(), MAX_TEXTURE_SIZE);
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }

    /** The texture bound on this thread. */
    static int bound() {
        return BOUND.get();
    }

    /** Puts a picture in a texture (a copy), as an upload or a latched video frame does. */
    public static void setPicture(int texture, Bitmap picture) {
        if (texture != 0 && picture != null) {
            PICTURES.put(texture, picture.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    /** The picture a texture holds, or null. */
    public static Bitmap picture(int texture) {
        return PICTURES.get(texture);
    }

    public static void reset() {
        PICTURES.clear();
    }
}
