package com.evtenor.app.stubs;

import android.app.Application;
import android.opengl.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the GPU side of android.opengl.GLSurfaceView (its GL thread, EGL surface and context).
 * Once a renderer is set and while the view is attached and laid out, its own GL thread calls the renderer's
 * onSurfaceCreated and onSurfaceChanged (again on each size change), then onDrawFrame on requestRender or
 * continuously, as the render mode says; queueEvent runs on that thread; onPause stops drawing until onResume;
 * after a detach, the next attach creates the surface again.
 * The GL10 handed to the renderer is a no-op one (the GLES calls do nothing, as Robolectric's GLES20).
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewEx extends ShadowGLSurfaceView {

    private static final Set<ShadowGLSurfaceViewEx> RUNNING = ConcurrentHashMap.newKeySet();
    /** A GL10 whose calls do nothing and return zero. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                Class<?> t = method.getReturnType();
                if (t == boolean.class) {
                    return false;
                } else if (t == int.class) {
                    return 0;
                } else if (t == void.class) {
                    return null;
                } else if (t.isPrimitive()) {
                    return 0;
                }
                return null;
            });

    @RealObject
    private GLSurfaceView view;

    private final Object lock = new Object();
    private final List<Runnable> events = new ArrayList<>();
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean requested = true;
    private boolean paused;
    private Thread thread;
    private volatile boolean exit;
    private volatile long frames;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer r) {
        synchronized (lock) {
            if (renderer != null) {
                throw new IllegalStateException("setRenderer has already been called for this instance.");
            }
            renderer = r;
        }
        start();
    }

    @Implementation
    protected void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            requested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        synchronized (lock) {
            events.add(r);
            lock.notifyAll();
        }
    }

    @Implementation
    @Override
    protected void onPause() {
        synchronized (lock) {
            paused = true;
        }
    }

    @Implementation
    @Override
    protected void onResume() {
        synchronized (lock) {
            paused = false;
            requested = true;
            lock.notifyAll();
        }
    }

    /** onDrawFrame calls so far (for tests). */
    public long getFrameCount() {
        return frames;
    }

    private void start() {
        synchronized (lock) {
            if (renderer == null || thread != null) {
                return;
            }
            exit = false;
            final Application app = RuntimeEnvironment.getApplication();
            thread = new Thread(() -> loop(app), "GLThread stand-in");
            thread.setDaemon(true);
            RUNNING.add(this);
            thread.start();
        }
    }

    private void stop() {
        Thread t;
        synchronized (lock) {
            t = thread;
            thread = null;
            exit = true;
            lock.notifyAll();
        }
        RUNNING.remove(this);
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs until stopped or until the test that made it is over (another application is current). */
    private void loop(Application app) {
        boolean created = false;
        int lastW = -1;
        int lastH = -1;
        while (!exit && RuntimeEnvironment.application == app) {
            Runnable event = null;
            boolean draw = false;
            boolean attached = view.isAttachedToWindow();
            int w = attached ? view.getWidth() : 0;
            int h = attached ? view.getHeight() : 0;
            if (!attached && created) {
                // detached: the surface and the GL context are gone; a new attach starts over
                created = false;
                lastW = -1;
                lastH = -1;
            }
            synchronized (lock) {
                if (!events.isEmpty()) {
                    event = events.remove(0);
                } else if (!paused && w > 0 && h > 0) {
                    draw = !created || w != lastW || h != lastH || requested
                            || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                }
                if (event == null && !draw) {
                    try {
                        lock.wait(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (draw) {
                    requested = false;
                }
            }
            try {
                if (event != null) {
                    event.run();
                    continue;
                }
                if (!created) {
                    created = true;
                    renderer.onSurfaceCreated(GL, null);
                }
                if (w != lastW || h != lastH) {
                    lastW = w;
                    lastH = h;
                    renderer.onSurfaceChanged(GL, w, h);
                }
                renderer.onDrawFrame(GL);
                frames++;
                if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                    Thread.sleep(33);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // a renderer that throws ends the GL thread, as on the device
                e.printStackTrace();
                return;
            }
        }
    }

    /** Stops every GL thread (a test's @Before; Robolectric calls no resetter of a shadow given in properties). */
    @Resetter
    public static void resetThreads() {
        for (ShadowGLSurfaceViewEx s : new ArrayList<>(RUNNING)) {
            s.stop();
        }
        ShadowGLSurfaceView.reset();
    }
}
