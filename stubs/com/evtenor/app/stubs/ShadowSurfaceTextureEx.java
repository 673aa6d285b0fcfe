package com.evtenor.app.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the GPU side of android.graphics.SurfaceTexture: the frames a decoder renders into it
 * (kept as the coded frames since the last key frame) and the GL texture it is attached to;
 * updateTexImage latches the newest frame into that texture, whose picture ffmpeg decodes (to RGBA)
 * only when someone reads it.
 */
@Implements(SurfaceTexture.class)
public class ShadowSurfaceTextureEx extends ShadowSurfaceTexture {

    /** Textures attached to a GL context, by the name a Surface made from them carries. */
    private static final Map<String, WeakReference<SurfaceTexture>> ATTACHED = new ConcurrentHashMap<>();

    @RealObject
    private SurfaceTexture real;
    private int texName;
    private String format;
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private boolean pending;

    @Implementation
    protected void attachToGLContext(int tex) {
        texName = tex;
        ATTACHED.put(real.toString(), new WeakReference<>(real));
    }

    /** The attached SurfaceTexture a Surface was made from (new Surface(texture) takes its name), or null. */
    static SurfaceTexture of(Surface surface) {
        try {
            Field name = Surface.class.getDeclaredField("mName");
            name.setAccessible(true);
            WeakReference<SurfaceTexture> t = ATTACHED.get(String.valueOf(name.get(surface)));
            return t == null ? null : t.get();
        } catch (ReflectiveOperationException e) {
            return null;
        }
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
    static void queueFrame(SurfaceTexture texture, MediaFormat input, byte[] frame) {
        String mime = input == null ? null : input.getString(MediaFormat.KEY_MIME);
        String fmt = "video/avc".equals(mime) ? "h264" : "video/hevc".equals(mime) ? "hevc" : null;
        if (fmt == null || frame == null || frame.length == 0) {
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
