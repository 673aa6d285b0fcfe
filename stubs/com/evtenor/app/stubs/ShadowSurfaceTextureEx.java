package com.evtenor.app.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the GPU's buffer queue behind android.graphics.SurfaceTexture (a subclass of Robolectric's
 * shadow): it keeps the frame-available listener, so that a frame sent to a Surface made from this texture
 * (ShadowMediaCodecEx, on a buffer released for rendering) reaches onFrameAvailable on the listener's handler.
 * It also keeps the coded frames rendered into it (since the last key frame, with the format's csd) and the GL
 * texture it is attached to: updateTexImage latches the newest frame into that texture, whose picture ffmpeg
 * decodes (to RGBA) only when someone reads it.
 */
@Implements(SurfaceTexture.class)
public class ShadowSurfaceTextureEx extends ShadowSurfaceTexture {

    private static final Map<SurfaceTexture, Boolean> LISTENED = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private SurfaceTexture real;
    private SurfaceTexture.OnFrameAvailableListener listener;
    private Handler handler;
    private int texName;
    private String format;
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private boolean pending;

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener l) {
        setOnFrameAvailableListener(l, null);
    }

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener l, Handler h) {
        listener = l;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = h != null ? h : new Handler(looper);
        LISTENED.put(real, Boolean.TRUE);
    }

    /** A frame reached the Surface: its texture's listener hears of it (none: nothing happens). */
    public static void frameAvailable(Surface surface) {
        SurfaceTexture st = of(surface);
        if (st != null) {
            ShadowSurfaceTextureEx s = Shadow.extract(st);
            final SurfaceTexture.OnFrameAvailableListener l = s.listener;
            if (l != null) {
                s.handler.post(() -> l.onFrameAvailable(st));
            }
        }
    }

    /** The listened-to SurfaceTexture a Surface was made from (a Surface carries its texture's name), or null. */
    static SurfaceTexture of(Surface surface) {
        String name;
        try {
            Field f = Surface.class.getDeclaredField("mName");
            f.setAccessible(true);
            name = (String) f.get(surface);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        List<SurfaceTexture> all;
        synchronized (LISTENED) {
            all = new ArrayList<>(LISTENED.keySet());
        }
        for (SurfaceTexture st : all) {
            if (st.toString().equals(name)) {
                return st;
            }
        }
        return null;
    }

    @Implementation
    protected void attachToGLContext(int tex) {
        texName = tex;
    }

    @Implementation
    protected void detachFromGLContext() {
        texName = 0;
    }

    /** The newest frame becomes the attached texture's picture. */
    @Implementation
    protected void updateTexImage() {
        final byte[] stream;
        final String fmt;
        synchronized (this) {
            if (!pending || texName == 0) {
                return;
            }
            pending = false;
            stream = frames.toByteArray();
            fmt = format;
        }
        ShadowGLES20Ex.setPicture(texName, () -> decodeLast(fmt, stream));
    }

    /**
     * A decoder rendered a coded frame (Annex B) into the texture's surface: a key frame starts the
     * chain again with the format's parameter sets.
     */
    static void queueFrame(Surface surface, MediaFormat input, byte[] frame) {
        String mime = input == null ? null : input.getString(MediaFormat.KEY_MIME);
        String fmt = "video/avc".equals(mime) ? "h264" : "video/hevc".equals(mime) ? "hevc" : null;
        if (fmt == null || frame == null || frame.length == 0) {
            return;
        }
        SurfaceTexture texture = of(surface);
        if (texture == null) {
            return;
        }
        ShadowSurfaceTextureEx st = Shadow.extract(texture);
        synchronized (st) {
            if (st.format == null || isKeyFrame(fmt, frame)) {
                st.frames.reset();
                for (String csd : new String[]{"csd-0", "csd-1", "csd-2"}) {
                    ByteBuffer b = input.containsKey(csd) ? input.getByteBuffer(csd) : null;
                    if (b != null) {
                        byte[] bytes = new byte[b.remaining()];
                        b.duplicate().get(bytes);
                        st.frames.write(bytes, 0, bytes.length);
                    }
                }
            }
            st.format = fmt;
            st.frames.write(frame, 0, frame.length);
            st.pending = true;
        }
    }

    /** An IDR (H.264 type 5, HEVC 16..21) among the frame's NAL units. */
    private static boolean isKeyFrame(String fmt, byte[] f) {
        for (int i = 0; i + 3 < f.length; i++) {
            if (f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 1) {
                int type = fmt.equals("h264") ? f[i + 3] & 0x1f : (f[i + 3] >> 1) & 0x3f;
                if (fmt.equals("h264") ? type == 5 : type >= 16 && type <= 21) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The last picture of the coded frames, decoded by ffmpeg. */
    private static Bitmap decodeLast(String fmt, byte[] stream) {
        try {
            File in = File.createTempFile("frames", "." + fmt);
            File out = new File(in.getPath() + ".png");
            try (FileOutputStream o = new FileOutputStream(in)) {
                o.write(stream);
            }
            Ffmpeg.run("-f", fmt, "-i", in.getPath(), "-update", "1", "-y", out.getPath());
            Bitmap b = BitmapFactory.decodeFile(out.getPath());
            in.delete();
            out.delete();
            return b;
        } catch (Exception e) {
            return null;
        }
    }
}
