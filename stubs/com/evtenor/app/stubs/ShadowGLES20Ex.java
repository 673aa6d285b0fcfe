package com.evtenor.app.stubs;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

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
    private static final Map<Integer, Supplier<Bitmap>> PICTURES = new ConcurrentHashMap<>();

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

    /** Puts a picture in a texture (a copy), as an upload does. */
    public static void setPicture(int texture, Bitmap picture) {
        if (texture != 0 && picture != null) {
            Bitmap copy = picture.copy(Bitmap.Config.ARGB_8888, false);
            PICTURES.put(texture, () -> copy);
        }
    }

    /** Puts a picture made when first read in a texture, as a latched video frame. */
    public static void setPicture(int texture, Supplier<Bitmap> picture) {
        if (texture != 0) {
            Bitmap[] made = new Bitmap[1];
            PICTURES.put(texture, () -> {
                synchronized (made) {
                    if (made[0] == null) {
                        made[0] = picture.get();
                    }
                    return made[0];
                }
            });
        }
    }

    /** The picture a texture holds, or null. */
    public static Bitmap picture(int texture) {
        Supplier<Bitmap> p = PICTURES.get(texture);
        return p == null ? null : p.get();
    }

    public static void reset() {
        PICTURES.clear();
    }
}
