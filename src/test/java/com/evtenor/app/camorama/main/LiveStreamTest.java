/*
 * Checks that the live view plays the camera's H.264 stream through the GL renderer and reconnects
 * after the camera ends the stream. Setup puts a camera in reach, joins its network and gives the
 * camera stub a clip encoded by ffmpeg. The test waits on two counters, frames the stub has sent
 * and frames the renderer has drawn, then reads the video texture's centre to confirm the picture.
 * Counter values from before the break are kept, so the second wait needs fresh frames.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.stubs.Camera;
import com.evtenor.app.stubs.CameraStream;
import com.evtenor.app.stubs.ShadowGLES20Ex;
import com.evtenor.app.stubs.ShadowLibGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The live view's stream: the camera's H.264 clip reaches the renderer; a broken stream reconnects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveStreamTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        PlayerRun.reset();
        CameraRun.cameraInReach();
        CameraRun.joinWifi(Camera.name(), true);
        // A two-second solid red 320x160 clip at 15 frames a second, baseline profile with a key
        // frame every 15 frames: one key frame per second and 30 frames in all.
        CameraStream.setLiveClip(PlayerRun.ffmpeg(PlayerRun.temp("lens.mp4"), "-f", "lavfi", "-i",
                "color=c=red:size=320x160:rate=15", "-t", "2", "-c:v", "libx264", "-profile:v", "baseline",
                "-g", "15", "-pix_fmt", "yuv420p"));
    }

    @After
    public void tearDown() {
        CameraRun.leaveAll();
        StartTest.leave(main);
        Camera.reset();
    }

    private static boolean red(Bitmap b) {
        // A null bitmap reads as colour 0, which fails the red test.
        int c = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    @Test
    public void streamReachesTheRendererAndReconnectsWhenItBreaks() throws Exception {
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        ShadowLibGL.State gl = PlayerRun.gl(live.usview.glRenderer);
        // More than 15 frames on both sides means over a second of the clip went out and was
        // drawn.
        CameraRun.until(() -> CameraStream.liveFramesSent() > 15 && gl.frames > 15);
        assertTrue(red(ShadowGLES20Ex.picture(gl.videoTexture)));
        TextView sd = live.findViewById(R.id.sdcard_txt);
        CameraRun.until(() -> sd.isShown() && sd.getText().toString().endsWith("G/32.0G"));
        StartTest.savePng(live, null, "player-live");
        // Exactly one connection so far, so the second one counted below comes from the reconnect.
        assertEquals(1, CameraStream.liveConnects());

        // the camera drops the stream: the live view connects again and the frames come back
        CameraStream.endLive();
        CameraRun.until(() -> CameraStream.liveConnects() == 2);
        long sent = CameraStream.liveFramesSent();
        long drawn = gl.frames;
        CameraRun.until(() -> CameraStream.liveFramesSent() > sent + 15 && gl.frames > drawn + 15);
        assertTrue(red(ShadowGLES20Ex.picture(gl.videoTexture)));
    }
}
