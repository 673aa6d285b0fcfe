package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.connect.ConnectPowerActivity;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.ImagePlayerActivity;
import com.evtenor.app.camorama.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MainActivity, reached through the start: its tabs, the title's buttons, and the album grid
 * passing a pull, a cell's tap and a day header's label to the album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        StartTest.leave(controller);
    }

    @Test
    public void eachTabShowsItsOwnView() throws Exception {
        controller = StartTest.start();
        MainActivity main = controller.get();
        int[] buttons = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3};
        // camera: connect button; album: pager of the local and edited albums; recommended: the
        // list; me: the page holding sign-in or the cloud list.
        int[] views = {R.id.btn_connect, R.id.viewPager, R.id.list_content, R.id.newhome_pageview};
        for (int tab : new int[]{1, 2, 3, 0}) {
            main.findViewById(buttons[tab]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < views.length; i++) {
                if (i == tab)
                    assertNotNull("tab " + tab, main.findViewById(views[i]));
                else
                    assertNull("tab " + tab + " shows view of tab " + i, main.findViewById(views[i]));
            }
        }
    }

    @Test
    public void titleButtonsOpenHelpAndSettings() throws Exception {
        controller = StartTest.start();
        MainActivity main = controller.get();
        main.findViewById(R.id.title_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectPowerActivity.class.getName(), help.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(ConnectPowerActivity.class, help).setup().get()
                .findViewById(R.id.btn_next));

        main.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                .findViewById(R.id.btn_clear));
    }
    @Test
    public void connectingWithNoCameraInReachOpensThePowerOnGuide() throws Exception {
        controller = StartTest.start();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_connect).performClick();
        // The connection is tried in the background, at each of the camera's addresses.
        Intent next = null;
        for (int i = 0; i < 500 && (next == null || next.getComponent() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(main).peekNextStartedActivity();
        }
        assertEquals(ConnectPowerActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Touches the window at (x, y) of view, moving by dy before lifting. */
    private static void touch(View view, float x, float y, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    at[0] + x, at[1] + y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, at[0] + x, at[1] + y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void savePicture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(Constants.PATH_ALBUM, name));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * Waits, as a user waits for the pictures to show, until the album's thumbnail pass (one task
     * at a time on AsyncTask's serial executor, each refreshing the grid) has ended: a refresh
     * landing between a finger's lift and its click drops the click.
     */
    private static void waitForThumbnails() throws Exception {
        CloudTest.waitFor(() -> {
            for (CamoramaEntity file : FragmentAlbum.getInstance().localVideoFileList)
                if (!new File(Utils.getThumbPath(file.getName())).isFile()) return false;
            return true;
        });
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(45, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumGridPassesPullsAndTapsToTheAlbum() throws Exception {
        // The album fragment is shared for the life of the process; an earlier test's one still
        // holds that test's activity. Start from a fresh one, as a new process does.
        FragmentAlbum.getInstanceNew();
        controller = StartTest.start();
        MainActivity main = controller.get();
        savePicture("a.jpg");
        savePicture("b.jpg");
        main.findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocalVideoListView album = FragmentAlbum.getInstance().localVideoView;
        View grid = album.findViewById(R.id.grid_view);
        assertEquals(2, album.localListAdapter.getCount());

        // pull down: the album reloads its folder
        savePicture("c.jpg");
        touch(grid, 100, 10, 600);
        assertEquals(3, album.localListAdapter.getCount());
        waitForThumbnails();

        // a cell: its picture opens (row 0 is the day's header, cells start at child 4)
        StartTest.savePng(main, null, "3-album");
        touch(((ViewGroup) grid).getChildAt(4), 20, 20, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePlayerActivity.class.getName(), open.getComponent().getClassName());

        // select mode, then the day header's own label selects the whole day
        main.findViewById(R.id.txt_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StartTest.savePng(main, null, "4-album-select");
        touch(grid, grid.getWidth() - 20, 20, 0);
        for (CamoramaEntity file : FragmentAlbum.getInstance().localVideoFileList) {
            assertTrue(file.getName(), file.isCheck());
        }
    }
}
