/*
 * Opens an edited video from the album's second tab in the flat player, and checks that it plays
 * to its end and that a damaged file is refused. Each test writes a file into the share-video
 * folder, starts MainActivity and opens the album through btn1. open() then switches tabs, taps
 * the grid cell and takes the player activity that MainActivity started. PlayerRun.reset runs
 * before each test, and tearDown calls CameraRun.leaveAll and closes the main activity.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.playback.RecomendVideoShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The flat player on an edited (shared) video of the album: it plays to its end; a damaged file is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlatPlayerTest {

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

    /** The album's page of edited videos, its first video tapped. */
    private RecomendVideoShowActivity open() throws Exception {
        AdapterView<?> tabs = main.get().findViewById(R.id.tabListView);
        // Position 1 selects the tab of edited videos.
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View grid = FragmentAlbum.getInstance().editVideoView.findViewById(R.id.grid_view);
        // Child 4 is tapped as the first video: equal start and end points with no hold make the
        // drag a tap.
        PlayerRun.drag(((ViewGroup) grid).getChildAt(4), 20, 20, 20, 20, 0);
        return CameraRun.opened(main.get(), RecomendVideoShowActivity.class).get();
    }

    @Test
    public void editedVideoPlaysToItsEnd() throws Exception {
        // getInstanceNew is called before start, so the album open() reads is the one built for
        // this test.
        FragmentAlbum.getInstanceNew();
        main = StartTest.start();
        new File(Constants.PATH_SHARE_VIDEO).mkdirs();
        // The video lasts 2 seconds, as the duration check below confirms.
        PlayerRun.video(new File(Constants.PATH_SHARE_VIDEO, "trip.mp4"), "green");
        main.get().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecomendVideoShowActivity player = open();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals("trip.mp4", ((TextView) player.findViewById(R.id.title_name)).getText().toString());
        // After 1 s of idling, playback is about halfway, at 1000 ms of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(video.isPlaying());
        assertEquals(2000, video.getDuration(), 50);
        assertEquals(1000, video.getCurrentPosition(), 100);
        StartTest.savePng(player, null, "player-flat");

        // the end: the video stops on its last frame, the screen stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Another 1.5 s runs past the 2 s end, so playback has stopped with the position at the
        // duration.
        assertFalse(video.isPlaying());
        assertEquals(video.getDuration(), video.getCurrentPosition());
        assertFalse(player.isFinishing());
    }

    @Test
    public void damagedVideoIsRefused() throws Exception {
        FragmentAlbum.getInstanceNew();
        main = StartTest.start();
        new File(Constants.PATH_SHARE_VIDEO).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(Constants.PATH_SHARE_VIDEO, "broken.mp4"));
        // 4096 zero bytes form no playable video, so the player shows the file_destory toast and
        // finishes.
        out.write(new byte[4096]);
        out.close();
        main.get().findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecomendVideoShowActivity player = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(player.getString(R.string.file_destory), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }
}
