package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.stubs.Ffmpeg;
import com.evtenor.app.stubs.ShadowFFmpegKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone album of the album tab, from the app's start, with small videos made by ffmpeg: durations and
 * thumbnails, pull to refresh, merge, delete, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneAlbumTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        ShadowFFmpegKit.reset();
        // The album fragment lives as long as the process; start from a fresh one, as a new process does.
        FragmentAlbum.getInstanceNew();
        controller = StartTest.start();
        main = controller.get();
    }

    @After
    public void tearDown() {
        StartTest.leave(controller);
        TimeZone.setDefault(zone);
    }

    /** A video of one colour made by ffmpeg (or, with no colour, a tone with no video track), dated age minutes ago. */
    private static File video(String dir, String name, String color, String size, double seconds, int age) {
        File f = new File(dir, name);
        String d = String.valueOf(seconds);
        int ret = color == null
                ? Ffmpeg.run("-f", "lavfi", "-i", "sine=frequency=440:duration=" + d, "-c:a", "aac", "-y", f.getPath())
                : Ffmpeg.run("-f", "lavfi", "-i", "color=c=" + color + ":size=" + size + ":rate=10:duration=" + d,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-y", f.getPath());
        assertEquals(0, ret);
        f.setLastModified(System.currentTimeMillis() - age * 60000L);
        return f;
    }

    private static void photo(String name, int color, int age) throws Exception {
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(Constants.PATH_ALBUM, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        f.setLastModified(System.currentTimeMillis() - age * 60000L);
    }

    /** Lets the main looper and the app's background work run until done holds (at most 30 s). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.call());
    }

    private static LocalVideoListView album() {
        return FragmentAlbum.getInstance().localVideoView;
    }

    /** The grid's cells now laid out, by file name. */
    private static Map<String, View> cells(View albumView) {
        AdapterView<?> grid = albumView.findViewById(R.id.grid_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        Map<String, View> cells = new HashMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object item = grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
            if (item instanceof CamoramaEntity) {
                cells.put(((CamoramaEntity) item).getName(), grid.getChildAt(i));
            }
        }
        return cells;
    }

    private static String duration(View cell) {
        TextView t = cell.findViewById(R.id.video_duration);
        return t.isShown() ? t.getText().toString() : null;
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean near(int color, int r, int g, int b) {
        return Math.abs(Color.red(color) - r) < 40 && Math.abs(Color.green(color) - g) < 40
                && Math.abs(Color.blue(color) - b) < 40;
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

    private void openAlbum() throws Exception {
        main.findViewById(R.id.btn1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Select mode, then a tap on each named cell. */
    private void select(String... names) {
        main.findViewById(R.id.txt_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : names) {
            View cell = cells(album()).get(name);
            touch(cell, 10, 10, 0);
        }
    }

    @Test
    public void albumShowsDurationsAndThumbnailsAndPicksUpNewFiles() throws Exception {
        video(Constants.PATH_ALBUM, "red.mp4", "red", "64x32", 3, 1);
        photo("blue.jpg", Color.BLUE, 2);
        video(Constants.PATH_SHARE_VIDEO, "green.mp4", "green", "64x32", 2, 1);
        openAlbum();

        // each thumbnail is made in turn in the background
        waitFor(() -> thumbs("blue.jpg", "red.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Map<String, View> cells = cells(album());
        assertEquals("00:03", duration(cells.get("red.mp4")));
        assertNull(duration(cells.get("blue.jpg")));
        assertTrue(near(centre(BitmapFactory.decodeFile(Utils.getThumbPath("red.mp4"))), 255, 0, 0));
        assertTrue(near(centre(BitmapFactory.decodeFile(Utils.getThumbPath("blue.jpg"))), 0, 0, 255));
        Bitmap shown = ((BitmapDrawable) ((ImageView) cells.get("red.mp4").findViewById(R.id.image)).getDrawable()).getBitmap();
        assertTrue(near(centre(shown), 255, 0, 0));

        // pull down: a video put there since shows with its own length and frame, also in a zone
        // half an hour off UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        video(Constants.PATH_ALBUM, "yellow.mp4", "yellow", "64x32", 5, 0);
        touch(album().findViewById(R.id.grid_view), 100, 10, 600);
        waitFor(() -> thumbs("yellow.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:05", duration(cells(album()).get("yellow.mp4")));
        assertTrue(near(centre(BitmapFactory.decodeFile(Utils.getThumbPath("yellow.mp4"))), 255, 255, 0));
        StartTest.savePng(main, null, "5-album-videos");

        // the edited videos' tab
        EditVideoListView edited = FragmentAlbum.getInstance().editVideoView;
        AdapterView<?> tabs = main.findViewById(R.id.tabListView);
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        waitFor(() -> thumbs("green.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02", duration(cells(edited).get("green.mp4")));
        assertTrue(near(centre(BitmapFactory.decodeFile(Utils.getThumbPath("green.mp4"))), 0, 128, 0));
    }

    @Test
    public void theEditedTabOpensWhileThumbnailsAreStillBeingMade() throws Exception {
        video(Constants.PATH_ALBUM, "red.mp4", "red", "64x32", 1, 1);
        // slow thumbnails: pulled down while the first is made, then the edited tab before both end
        PausedExecutorService slow = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(slow);
        try {
            openAlbum();
            touch(album().findViewById(R.id.grid_view), 100, 10, 600);
            AdapterView<?> tabs = main.findViewById(R.id.tabListView);
            tabs.performItemClick(tabs.getChildAt(1), 1, 1);
            slow.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, FragmentAlbum.getInstance().curViewID); // the edited page
    }

    /** Selects the named videos and taps merge; returns the progress popup, or null when none showed. */
    private PopupWindow merge(String... names) {
        select(names);
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        main.findViewById(R.id.layout_merge).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == before ? null : popup;
    }

    private static int files() {
        return new File(Constants.PATH_ALBUM).list().length;
    }

    @Test
    public void mergeJoinsSelectedVideosAndRefusesDifferentSizes() throws Exception {
        // a phone with room to spare (the merge wants 100 MB more than the files)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        video(Constants.PATH_ALBUM, "a.mp4", "red", "64x32", 1, 3);
        video(Constants.PATH_ALBUM, "b.mp4", "blue", "64x32", 2, 2);
        video(Constants.PATH_ALBUM, "small.mp4", "green", "32x16", 1, 1);
        openAlbum();

        PopupWindow popup = merge("a.mp4", "b.mp4");
        assertTrue(popup.isShowing());
        TextView percent = popup.getContentView().findViewById(R.id.progressTv2);
        waitFor(() -> !popup.isShowing());
        assertEquals("100%", percent.getText().toString());
        // the album reloads at once and again a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> FragmentAlbum.getInstance().localVideoFileList.size() == 4);
        String merged = null;
        for (CamoramaEntity e : FragmentAlbum.getInstance().localVideoFileList) {
            if (!e.getName().matches("a.mp4|b.mp4|small.mp4")) {
                merged = e.getName();
            }
        }
        assertEquals(3.0, Ffmpeg.duration(Ffmpeg.probe(Utils.getFilePath(merged))), 0.15);
        final String name = merged;
        waitFor(() -> new File(Utils.getThumbPath(name)).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:03", duration(cells(album()).get(merged)));

        // videos of different sizes: refused with the code's message, nothing made
        assertNull(merge("a.mp4", "small.mp4"));
        assertEquals(main.getString(R.string.merge_error1), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, files());
    }

    /** The named thumbnails are there and written: the background pass that makes them has ended. */
    private static boolean thumbs(String... names) throws Exception {
        for (String name : names) {
            if (!new File(Utils.getThumbPath(name)).exists()) {
                return false;
            }
        }
        return backgroundDone();
    }

    /** The app's queued background work (thumbnails, durations) has ended and the main looper is idle. */
    private static boolean backgroundDone() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        return drained.await(30, TimeUnit.SECONDS) && shadowOf(Looper.getMainLooper()).isIdle();
    }

    @Test
    public void deleteRemovesTheSelectedFilesFromDiskAndGrid() throws Exception {
        video(Constants.PATH_ALBUM, "a.mp4", "red", "64x32", 1, 3);
        photo("p.jpg", Color.BLUE, 2);
        video(Constants.PATH_ALBUM, "keep.mp4", "green", "64x32", 1, 1);
        openAlbum();
        waitFor(() -> thumbs("a.mp4", "p.jpg", "keep.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        select("a.mp4", "p.jpg");
        main.findViewById(R.id.layout_delete).performClick();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(confirm.isShowing());
        confirm.getContentView().findViewById(R.id.sure_layout).performClick();
        waitFor(() -> FragmentAlbum.getInstance().localVideoFileList.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(confirm.isShowing());
        assertEquals(Collections.singleton("keep.mp4"), cells(album()).keySet());
        assertFalse(new File(Utils.getFilePath("a.mp4")).exists());
        assertFalse(new File(Utils.getFilePath("p.jpg")).exists());
        assertFalse(thumbs("a.mp4") || thumbs("p.jpg"));
        assertTrue(new File(Utils.getFilePath("keep.mp4")).exists());
    }

    @Test
    public void aFailedMergeLeavesNoFileAndAFileWithNoVideoIsRefused() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Two videos of one size whose codec (FFV1) an MP4 cannot hold: the merge itself fails.
        for (String name : new String[]{"x.mp4", "y.mp4"}) {
            assertEquals(0, Ffmpeg.run("-f", "lavfi", "-i", "testsrc=size=64x32:rate=10:duration=1", "-c:v", "ffv1",
                    "-f", "matroska", "-y", new File(Constants.PATH_ALBUM, name).getPath()));
        }
        // and a recording with sound only
        video(Constants.PATH_ALBUM, "voice.mp4", null, null, 2, 0);
        openAlbum();
        waitFor(() -> FragmentAlbum.getInstance().localVideoFileList.size() == 3 && thumbs("x.mp4", "y.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PopupWindow popup = merge("x.mp4", "y.mp4");
        assertTrue(popup.isShowing());
        waitFor(() -> !popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, files());
        assertEquals(3, FragmentAlbum.getInstance().localVideoFileList.size());

        // the sound-only file: listed with its length but no picture, and refused for a merge
        Map<String, View> cells = cells(album());
        assertEquals("00:02", duration(cells.get("voice.mp4")));
        assertFalse(thumbs("voice.mp4"));
        assertNull(((BitmapDrawable) ((ImageView) cells.get("voice.mp4").findViewById(R.id.image)).getDrawable()).getBitmap());
        assertNull(merge("voice.mp4", "x.mp4"));
        assertEquals(main.getString(R.string.merge_error0), ShadowToast.getTextOfLatestToast());
        assertEquals(3, files());

        // a file that is no video at all among the picked ones: refused with the same message
        Files.write(new File(Constants.PATH_ALBUM, "broken.mp4").toPath(), "not a video".getBytes());
        touch(album().findViewById(R.id.grid_view), 100, 10, 600);
        // its picture is tried (in vain) in the background: wait for that pass to end, so that no
        // refresh of the grid drops a tap
        waitFor(PhoneAlbumTest::backgroundDone);
        assertEquals(4, FragmentAlbum.getInstance().localVideoFileList.size());
        int toasts = ShadowToast.shownToastCount();
        assertNull(merge("x.mp4", "broken.mp4"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.merge_error0), ShadowToast.getTextOfLatestToast());
        assertEquals(4, files());
    }
}
