/*
 * Plays two generated videos from the phone's album in the local player: play, pause, a frame
 * step, seeking, a two-finger capture, next and auto-next, plus a damaged file that the player
 * refuses. Each test opens the album tab and taps its first cell through open(). It then watches
 * the controller's seek bar and clock, which follow the playback position. Captured frames are
 * found as new JPEGs in the album folder and checked by their centre colour.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The local video player on videos of the phone's album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalPlayerTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        PlayerRun.reset();
    }

    @After
    public void tearDown() {
        CameraRun.leaveAll();
        StartTest.leave(main);
    }

    private LocalPlayerActivity open() throws Exception {
        main.get().findViewById(R.id.btn1).performClick();
        // One second of main-looper time lets the album load its files before the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View grid = FragmentAlbum.getInstance().localVideoView.findViewById(R.id.grid_view);
        // A drag that starts and ends at the same point acts as a tap; child 4 is the first cell
        // after the day's header row.
        PlayerRun.drag(((ViewGroup) grid).getChildAt(4), 20, 20, 20, 20, 0);
        return CameraRun.opened(main.get(), LocalPlayerActivity.class).get();
    }

    /** A JPEG's middle colour. */
    private static int middle(File jpeg) {
        Bitmap b = BitmapFactory.decodeFile(jpeg.getPath());
        // Precondition: the file decodes to a bitmap.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static File[] pictures() {
        return new File(Constants.PATH_ALBUM).listFiles((d, n) -> n.endsWith(".jpg"));
    }

    @Test
    public void videoPlaysPausesStepsSeeksIsCapturedAndGoesToTheNext() throws Exception {
        FragmentAlbum.getInstanceNew();
        main = StartTest.start();
        File red = PlayerRun.video(new File(Constants.PATH_ALBUM, "red.mp4"), "red");
        File blue = PlayerRun.video(new File(Constants.PATH_ALBUM, "blue.mp4"), "blue");
        // Red is stamped a minute newer than blue, and the first cell opened below holds red. The
        // newest video therefore comes first, and next leads to blue.
        red.setLastModified(System.currentTimeMillis());
        blue.setLastModified(System.currentTimeMillis() - 60000);
        LocalPlayerActivity player = open();
        assertEquals(red.getPath(), player.mFilePath);
        View controller = player.playController;
        SeekBar bar = controller.findViewById(R.id.seekbar);
        TextView time = controller.findViewById(R.id.video_start_time);
        TextView end = controller.findViewById(R.id.video_end_time);

        // it plays: the position runs, the bar and the clock follow it
        CameraRun.until(() -> bar.getMax() == 2000 && bar.getProgress() >= 1000);
        assertEquals("00:02", end.getText().toString());
        assertEquals("00:01", time.getText().toString());

        // paused, it stays; a frame step forward moves it on by one step
        controller.findViewById(R.id.btn_play).performClick();
        // Playback advances in real time, so time is let pass before each reading; equal readings
        // 700 ms apart show the pause holds.
        Thread.sleep(700);
        CameraRun.until(() -> true);
        int paused = bar.getProgress();
        // Below 2000 means the pause came before the clip's end.
        assertTrue(paused < 2000);
        Thread.sleep(700);
        CameraRun.until(() -> true);
        assertEquals(paused, bar.getProgress());
        controller.findViewById(R.id.controller_frame_next).performClick();
        CameraRun.until(() -> bar.getProgress() != paused);
        assertTrue(bar.getProgress() > paused);

        // the bar dragged back to the start, then playing again
        PlayerRun.drag(bar, bar.getPaddingLeft() + 20, bar.getHeight() / 2f, bar.getPaddingLeft() + 1, bar.getHeight() / 2f, 0);
        CameraRun.until(() -> bar.getProgress() < 300);
        controller.findViewById(R.id.btn_play).performClick();
        CameraRun.until(() -> bar.getProgress() > 500);

        // two fingers held down take a picture of the frame into the album (the phone has room)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        assertEquals(0, pictures().length);
        View view = player.usview;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The second pointer needs its own id; both touch at y 300, 100 px apart.
        props[1].id = 1;
        coords[0].x = 150;
        coords[1].x = 250;
        coords[0].y = coords[1].y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // POINTER_DOWN carries pointer index 1 in its action bits; no up events follow, so both
        // fingers stay down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File shot = PlayerRun.scanned(new File(Constants.PATH_ALBUM), ".jpg");
        int c = middle(shot);
        // The capture's centre must be red; the hex colour serves as the failure message.
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.blue(c) < 60);

        // next, then the end goes on to the next video when auto-next is set
        player.findViewById(R.id.video_next).performClick();
        CameraRun.until(() -> blue.getPath().equals(player.mFilePath) && bar.getProgress() > 200);
        // With only two videos, auto-next from the end of blue goes round to red.
        new Configs(player).setAutoNext(true);
        CameraRun.until(() -> red.getPath().equals(player.mFilePath));
        StartTest.savePng(player, null, "player-local");
    }

    @Test
    public void damagedVideoIsRefused() throws Exception {
        FragmentAlbum.getInstanceNew();
        main = StartTest.start();
        FileOutputStream out = new FileOutputStream(new File(Constants.PATH_ALBUM, "broken.mp4"));
        // 4096 zero bytes under an .mp4 name, which the player cannot read, so it closes with the
        // unsupported-resolution toast.
        out.write(new byte[4096]);
        out.close();
        LocalPlayerActivity player = open();
        CameraRun.until(player::isFinishing);
        assertEquals(player.getString(R.string.not_support_resolution), ShadowToast.getTextOfLatestToast());
    }
}
