package com.evtenor.app.stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;


/**
 * Stands in for the phone's codecs behind android.media.MediaCodec: Robolectric's codec (a subclass of its
 * shadow) hands each sample through unchanged, with buffers large enough for a video frame; a buffer released
 * for rendering fires the output Surface's SurfaceTexture frame-available event (ShadowSurfaceTextureEx), as a
 * decoded frame does.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecEx extends ShadowMediaCodec {

    private static final int VIDEO_BUFFER = 4 << 20;
    private static final int AUDIO_BUFFER = 256 << 10;

    private Surface surface;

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
        super.native_configure(keys, values, surface, crypto, flags);
    }

    @Implementation
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            android.os.IBinder descramblerBinder, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            Object descramblerBinder, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) {
            frameAvailable();
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        frameAvailable();
    }

    private void frameAvailable() {
        if (surface != null) {
            ShadowSurfaceTextureEx.frameAvailable(surface);
        }
    }
}
