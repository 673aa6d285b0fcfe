package com.evtenor.app.camorama.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evtenor.app.camorama.renderview.GLRenderer;
import com.evtenor.app.stubs.CameraStream;
import com.evtenor.app.stubs.ShadowGLES20Ex;
import com.evtenor.app.stubs.ShadowGLSurfaceViewEx;
import com.evtenor.app.stubs.ShadowLibGL;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the player tests share: clips made with ffmpeg, touches on a view, the renderer's state. */
final class PlayerRun {

    private PlayerRun() {
    }

    /** Every stand-in the players use, back to its start. */
    static void reset() {
        ShadowGLSurfaceViewEx.resetThreads();
        ShadowLibGL.reset();
        ShadowGLES20Ex.reset();
        CameraStream.reset();
    }

    /** A test clip made with ffmpeg: args are its inputs and encoding options, before the output. */
    static File ffmpeg(File out, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] log = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new AssertionError(new String(log));
        return out;
    }

    /** A 2 s 360-degree-like clip (2:1), 30 frames a second, a key frame each half second, with AAC sound. */
    static File video(File out, String color) throws Exception {
        return ffmpeg(out, "-f", "lavfi", "-i", "color=c=" + color + ":size=320x160:rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "2",
                "-c:v", "libx264", "-profile:v", "baseline", "-g", "15", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", "-movflags", "+faststart");
    }

    static File temp(String name) throws Exception {
        File dir = Files.createTempDirectory("players").toFile();
        dir.deleteOnExit();
        return new File(dir, name);
    }

    /** The picture the app saved into dir, once it told the media scanner of it (the file is whole then). */
    static File scanned(File dir, String ext) throws Exception {
        File[] found = new File[1];
        CameraRun.until(() -> {
            try {
                for (Intent i : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
                    String path = i.getData() == null ? "" : i.getData().getPath();
                    if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                            && path.startsWith(dir.getPath() + "/") && path.endsWith(ext)) {
                        found[0] = new File(path);
                        return true;
                    }
                }
            } catch (java.util.ConcurrentModificationException e) {
                // the app is telling it now
            }
            return false;
        });
        return found[0];
    }

    /** The renderer handle's state in the LibGL stand-in. */
    static ShadowLibGL.State gl(GLRenderer renderer) throws Exception {
        Field f = GLRenderer.class.getDeclaredField("render");
        f.setAccessible(true);
        return ShadowLibGL.state(f.getLong(renderer));
    }

    /** One finger: down at (x0,y0), moves to (x1,y1), up; or held still for ms when it does not move. */
    static void drag(View v, float x0, float y0, float x1, float y1, long holdMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (holdMs > 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers spread apart from d0 to d1 pixels around (cx, cy). */
    static void pinch(View v, float cx, float cy, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(two(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, d0));
        v.dispatchTouchEvent(two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, d0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(two(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, d0 + (d1 - d0) * i / 10));
        v.dispatchTouchEvent(two(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, d1));
        v.dispatchTouchEvent(two(t, t + 140, MotionEvent.ACTION_UP, 1, cx, cy, d1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent two(long down, long t, int action, int n, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -d / 2 : d / 2);
            coords[i].y = cy;
        }
        return MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
