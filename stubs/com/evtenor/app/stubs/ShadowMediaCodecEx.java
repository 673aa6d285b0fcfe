package com.evtenor.app.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the phone's codecs behind android.media.MediaCodec: Robolectric's codec (a subclass of its
 * shadow) hands each sample through unchanged, with buffers large enough for a video frame; a buffer released
 * for rendering fires the output Surface's SurfaceTexture frame-available event (ShadowSurfaceTextureEx), as a
 * decoded frame does, and hands the texture the coded frame. An encoder's input surface (createInputSurface)
 * takes the frames drawn on it through EGL (ShadowEGL14Ex): each comes out as one H.264 access unit of a blank
 * picture of the configured size (the renderer stand-in draws nothing), at the time EGL stamped it.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecEx extends ShadowMediaCodec {

    private static final int VIDEO_BUFFER = 4 << 20;
    private static final int AUDIO_BUFFER = 256 << 10;

    private Surface surface;
    @RealObject
    private MediaCodec codec;

    // encoder input surface
    private static final Map<Surface, ShadowMediaCodecEx> INPUTS = Collections.synchronizedMap(new WeakHashMap<>());
    private String size = "";
    private Object rate = 30;
    private byte[] picture;
    private static int reclaimAfter;
    private int drawn;
    private boolean reclaimed;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        int size = nameIsType && name.startsWith("audio/") || !nameIsType && name.toLowerCase().contains("aac")
                ? AUDIO_BUFFER : VIDEO_BUFFER;
        CodecConfig config = new CodecConfig(size, size, (in, out) -> out.put(in));
        if (encoder) {
            addEncoder(name, config);
        } else {
            addDecoder(name, config);
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            int flags) {
        this.surface = surface;
        size(keys, values);
        super.native_configure(keys, values, surface, crypto, flags);
    }

    @Implementation
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            android.os.IBinder descramblerBinder, int flags) {
        this.surface = surface;
        size(keys, values);
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            Object descramblerBinder, int flags) {
        this.surface = surface;
        size(keys, values);
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        byte[] frame = render ? frame(index) : null;
        super.releaseOutputBuffer(index, render);
        if (render) {
            frameAvailable(frame);
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        byte[] frame = frame(index);
        super.releaseOutputBuffer(index, renderTimestampNs);
        frameAvailable(frame);
    }

    /** The coded frame in an output buffer (this codec passes samples through). */
    private byte[] frame(int index) {
        try {
            ByteBuffer b = codec.getOutputBuffer(index).duplicate();
            byte[] bytes = new byte[b.remaining()];
            b.get(bytes);
            return bytes;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void frameAvailable(byte[] frame) {
        if (surface != null) {
            ShadowSurfaceTextureEx.queueFrame(surface, getInputFormat(), frame);
            ShadowSurfaceTextureEx.frameAvailable(surface);
        }
    }

    private void size(String[] keys, Object[] values) {
        List<String> k = keys == null ? Collections.emptyList() : Arrays.asList(keys);
        if (k.contains("width") && k.contains("height")) {
            size = values[k.indexOf("width")] + "x" + values[k.indexOf("height")];
        }
        if (k.contains("frame-rate")) {
            rate = values[k.indexOf("frame-rate")];
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface input = new Surface(new SurfaceTexture(0));
        INPUTS.put(input, this);
        return input;
    }

    /** A frame drawn on an encoder's input surface (ShadowEGL14Ex) goes into the encoder. */
    static void frameDrawn(Surface input, long ptsUs) {
        ShadowMediaCodecEx codec = INPUTS.get(input);
        if (codec != null) {
            codec.encodeFrame(ptsUs, 0);
            if (reclaimAfter > 0 && ++codec.drawn >= reclaimAfter) {
                reclaimAfter = 0;
                codec.reclaimed = true;
            }
        }
    }

    /**
     * The phone takes the next encoder that gets this many frames drawn into it back (as its resource manager
     * does for another app): from then on its calls fail with a CodecException. Once.
     */
    public static void reclaimNextEncoderAfter(int frames) {
        reclaimAfter = frames;
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (reclaimed) {
            throw ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                    ClassParameter.from(int.class, MediaCodec.CodecException.ERROR_RECLAIMED),
                    ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "reclaimed"));
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        encodeFrame(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void encodeFrame(long ptsUs, int flags) {
        if (picture == null) {
            picture = Ffmpeg.output(Arrays.asList("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                    "color=black:s=" + size + ":r=" + rate, "-frames:v", "1", "-c:v", "libx264", "-preset", "ultrafast",
                    "-pix_fmt", "yuv420p", "-f", "h264", "-"));
        }
        byte[] data = flags == 0 && picture != null ? picture : new byte[0];
        int index = native_dequeueInputBuffer(2000000);
        if (index < 0) {
            return; // the encoder's output was not drained: the frame is dropped
        }
        ByteBuffer in = getBuffer(true, index);
        in.clear();
        in.put(data);
        native_queueInputBuffer(index, 0, data.length, ptsUs, flags);
    }
}
