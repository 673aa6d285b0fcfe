package com.evtenor.app.stubs;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the GPU's buffer queue behind android.graphics.SurfaceTexture (a subclass of Robolectric's
 * shadow): it keeps the frame-available listener, so that a frame sent to a Surface made from this texture
 * (ShadowMediaCodecEx, on a buffer released for rendering) reaches onFrameAvailable on the listener's handler.
 */
@Implements(SurfaceTexture.class)
public class ShadowSurfaceTextureEx extends ShadowSurfaceTexture {

    private static final Map<SurfaceTexture, Boolean> LISTENED = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private SurfaceTexture real;
    private SurfaceTexture.OnFrameAvailableListener listener;
    private Handler handler;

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
        String name;
        try {
            Field f = Surface.class.getDeclaredField("mName");
            f.setAccessible(true);
            name = (String) f.get(surface);
        } catch (ReflectiveOperationException e) {
            return;
        }
        List<SurfaceTexture> all;
        synchronized (LISTENED) {
            all = new ArrayList<>(LISTENED.keySet());
        }
        for (SurfaceTexture st : all) {
            // a Surface made from a SurfaceTexture carries the texture's name
            if (st.toString().equals(name)) {
                ShadowSurfaceTextureEx s = Shadow.extract(st);
                final SurfaceTexture.OnFrameAvailableListener l = s.listener;
                if (l != null) {
                    s.handler.post(() -> l.onFrameAvailable(st));
                }
            }
        }
    }
}
