/*
 * Plays a camera recording online from the camera's card. Setup puts three two-second 1440x720
 * clips on the stub camera, reached through the live view, the camera album and its folder. The
 * player is checked for its file info, its seek bar and clock, where the camera restarts playback
 * after a seek, a two-finger frame capture, and moving between clips with and without auto-next.
 * CameraStream.playerRuns() holds the start positions the camera was asked to play from. A test
 * notes the list's size first, then reads the entry its action appends.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumFolderActivity;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.FileSizeUtil;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.camorama.playback.OnlinePlayerActivity;
import com.evtenor.app.stubs.Camera;
import com.evtenor.app.stubs.CameraStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/** A camera video played online from the camera's album: a recording's clips, one after another. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlinePlayerTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        PlayerRun.reset();
        CameraRun.cameraInReach();
        CameraRun.joinWifi(Camera.name(), true);
        Camera.patch("3.3.6");
        for (int i = 1; i <= 3; i++)
            Camera.putVideo("100MEDIA", "CAMO000" + i + ".MP4", CameraCardTest.at(14, 10, i), 1440, 720, 2);
        Camera.recording(1, 3);
    }

    @After
    public void tearDown() {
        CameraRun.leaveAll();
        StartTest.leave(main);
        Camera.reset();
    }

    @Test
    public void clipPlaysSeeksIsCapturedAndGoesOnToTheNext() throws Exception {
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        live.findViewById(R.id.menu0).performClick();
        CameraAlbumActivity album = CameraRun.opened(live, CameraAlbumActivity.class).get();
        View page = album.findViewById(R.id.viewPager);
        // The three clips show in the album as one cell, which opens below as a folder of three.
        CameraRun.until(() -> CameraCardTest.all(page, R.id.image).size() == 1);
        CameraCardTest.cell(CameraCardTest.all(page, R.id.image).get(0)).performClick();
        CameraAlbumFolderActivity folder = CameraRun.opened(album, CameraAlbumFolderActivity.class).get();
        View list = folder.findViewById(R.id.listview);
        CameraRun.until(() -> CameraCardTest.all(list, R.id.image).size() == 3);
        // The folder's first download name is what the player must report as its file path.
        String first = folder.getFileListShow().get(0).getDowanloadName();
        CameraCardTest.cell(CameraCardTest.all(list, R.id.image).get(0)).performClick();
        OnlinePlayerActivity player = CameraRun.opened(folder, OnlinePlayerActivity.class).get();
        assertEquals(first, player.mFilePath);

        // the file's info, the clock and the bar running with the video
        SeekBar bar = player.findViewById(R.id.seekbar);
        TextView time = player.findViewById(R.id.video_start_time);
        CameraRun.until(() -> bar.getMax() == 2000 && bar.getProgress() > 800);
        // The file-name text is the path's last segment.
        assertEquals(first.substring(first.lastIndexOf('/') + 1),
                ((TextView) player.findViewById(R.id.txt_filename)).getText().toString());
        assertEquals("1440S", ((TextView) player.findViewById(R.id.txt_dp_size)).getText().toString());
        // The size text is the card file's length, formatted the way the app formats sizes.
        assertEquals(FileSizeUtil.FormetFileSize(Camera.cardFile(first).length()),
                ((TextView) player.findViewById(R.id.txt_file_size)).getText().toString());
        assertEquals("00:02", ((TextView) player.findViewById(R.id.video_end_time)).getText().toString());
        assertTrue(time.getText().toString().startsWith("00:0"));

        // the bar dragged past the middle: the camera plays on from the key frame before (one a second)
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f;
        // The list's size before the drag indexes the run that the drag adds.
        int runs = CameraStream.playerRuns().size();
        PlayerRun.drag(bar, x - 30, bar.getHeight() / 2f, x, bar.getHeight() / 2f, 0);
        assertEquals(1000L, (long) CameraStream.playerRuns().get(runs));

        // two fingers held down: a square picture of the frame goes into the album
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = 150;
        coords[1].x = 250;
        coords[0].y = coords[1].y = 300;
        // Two pointers go down 100 px apart and are never lifted, which the player takes as the
        // capture gesture.
        player.usview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        player.usview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File shot = PlayerRun.scanned(new File(Constants.PATH_ALBUM), ".jpg");
        Bitmap picture = BitmapFactory.decodeFile(shot.getPath());
        // A 1440x720 clip gives a 1440x1440 picture.
        assertEquals(1440, picture.getWidth());
        assertEquals(1440, picture.getHeight());
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Ninety samples across the middle row, each colour trimmed to the high four bits of every
        // channel so that near shades merge. More than four distinct values show the clip's
        // pattern rather than a flat or blank frame.
        for (int px = 0; px < 1440; px += 16)
            colours.add(picture.getPixel(px, 720) & 0xF0F0F0);
        assertTrue("the clip's test pattern", colours.size() > 4);

        // the bar dragged to its very end: the last key frame's second plays, then, without auto-next, the clip
        // starts again
        float right = bar.getWidth() - bar.getPaddingRight();
        int end = CameraStream.playerRuns().size();
        // Ending 20 px past the track's right edge puts the position at the maximum, 2000. The
        // last key frame is at 1000, so the first new run starts there.
        PlayerRun.drag(bar, right - 40, bar.getHeight() / 2f, right + 20, bar.getHeight() / 2f, 0);
        assertEquals(1000L, (long) CameraStream.playerRuns().get(end));
        // Once that second plays out, a further run starts at 0 on the same clip, since auto-next
        // is off.
        CameraRun.until(() -> CameraStream.playerRuns().size() > end + 1);
        assertEquals(0L, (long) CameraStream.playerRuns().get(end + 1));
        assertEquals(first, player.mFilePath);

        // next and previous; then, with auto-next, the end goes on to the next clip
        player.findViewById(R.id.video_next).performClick();
        // Progress over 300 shows that the new clip has started playing, not only been selected.
        CameraRun.until(() -> !first.equals(player.mFilePath) && bar.getProgress() > 300);
        String second = player.mFilePath;
        player.findViewById(R.id.video_previous).performClick();
        CameraRun.until(() -> first.equals(player.mFilePath) && bar.getProgress() > 300);
        new Configs(player).setAutoNext(true);
        // Auto-next is turned on while the first clip plays, so its end moves the player to the
        // second clip.
        CameraRun.until(() -> second.equals(player.mFilePath));
        StartTest.savePng(player, null, "player-online");
    }
}
