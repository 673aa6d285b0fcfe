/*
 * Drives the camera album end to end under Robolectric. Files are placed on the Camera helper's
 * card, the app is started and joined to the camera, and the album is opened from the live view.
 * Helpers search the whole view tree for views with an id, including day headers held as tags, and
 * climb to the clickable cell. They also pump the main looper, advancing its clock, while the
 * app's background work and camera replies arrive. Assertions compare what is shown with the
 * card's files and with the files written on the phone, and screenshots are saved at chosen
 * points.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumFolderActivity;
import com.evtenor.app.camorama.cameraalbum.downloadFile.DownLoadFileActivity;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.stubs.Camera;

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
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The camera's card from the app: the camera album (days, thumbnails, durations, a recording's
 * clips as one folder, the fastest video, paging), downloads with resume, deleting camera files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraCardTest {

    /**
     * Set by each test that starts the app; tearDown leaves it.
     */
    private ActivityController<MainActivity> main;

    /** Camera-local time, in seconds, as the camera lists it. */
    static long at(int day, int hour, int minute) {
        // The year and month are fixed and the time is taken as UTC, so no zone shift applies. Two
        // times a minute apart, such as day 14 at 10:00 and 10:01, differ by exactly 60.
        return LocalDateTime.of(2026, 12, day, hour, minute).toEpochSecond(ZoneOffset.UTC);
    }

    @Before
    public void setUp() {
        CameraRun.cameraInReach();
        CameraRun.joinWifi(Camera.name(), true);
        // Every test starts with the camera in reach, the phone on its network, and Camera.patch
        // set to 3.3.6.
        Camera.patch("3.3.6");
    }

    @After
    public void tearDown() throws Exception {
        // The screens are taken from CameraRun.opened before leaveAll, so their taskdoing flags
        // can still be read after they are left.
        List<BaseActivity> screens = new ArrayList<>();
        for (ActivityController<?> c : CameraRun.opened) {
            if (c.get() instanceof BaseActivity) {
                screens.add((BaseActivity) c.get());
            }
        }
        CameraRun.leaveAll();
        // left screens start no new task; the one under way (a thumbnail) ends here, not in the next test
        for (int i = 0; i < 500 && screens.stream().anyMatch(a -> a.taskdoing); i++) {
            // Up to 500 rounds of 10 ms, about five seconds, before the test moves on either way.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StartTest.leave(main);
        Camera.reset();
    }

    /** From the app's start: connect, and the live view's album button opens the camera's album. */
    private CameraAlbumActivity openAlbum() throws Exception {
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        live.findViewById(R.id.menu0).performClick();
        CameraAlbumActivity album = CameraRun.opened(live, CameraAlbumActivity.class).get();
        // Returns once the camera's list is in fileLists[0]. Tests that need cells drawn wait for
        // those separately.
        CameraRun.until(() -> album.fileLists[0] != null);
        return album;
    }

    /** Waits on what the app's tasks do through ffmpeg (thumbnails, durations) queued one after another: 60 s at most. */
    static void waitLong(Callable<Boolean> done) throws Exception {
        // 60 s in nanoseconds. nanoTime is used because it does not jump when the wall clock is
        // changed.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.call()) {
            // Fails with a message instead of hanging when the condition never becomes true.
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
            // idleFor also moves the paused looper's clock forward by 10 ms, so delayed posts
            // become due, which a plain idle would not do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The views with that id under root, in drawing order. */
    static List<View> all(View root, int id) {
        // Depth first: a view comes before its children, and children come in index order, which
        // gives drawing order.
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), id));
            }
        }
        // the grid's day headers are drawn for their filler rows, which hold them as tags
        if (root.getTag() instanceof View && root.getTag() != root) {
            // The tag != root test keeps a view tagged with itself from recursing forever.
            found.addAll(all((View) root.getTag(), id));
        }
        return found;
    }

    /** The grid or list cell holding the view (where the adapters set the click). */
    static View cell(View v) {
        // Climbs until an ancestor has a click listener. Only views inside a clickable cell may be
        // passed.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    static List<String> texts(View root, int id) {
        List<String> t = new ArrayList<>();
        for (View v : all(root, id)) {
            t.add(((TextView) v).getText().toString());
        }
        return t;
    }

    /** A thumbnail the user sees: a picture, not one colour. */
    static boolean picture(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        if (b == null) {
            return false;
        }
        // Samples every 4th pixel of the middle row. Each colour is masked with 0xF0F0F0, which
        // drops alpha and the low four bits of each channel, so close shades count as one. A 64 px
        // wide bitmap gives 16 samples, and more than four distinct values means a picture, not a
        // flat fill.
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x += 4) {
            colours.add(b.getPixel(x, b.getHeight() / 2) & 0xF0F0F0);
        }
        return colours.size() > 4;
    }

    @Test
    public void theAlbumShowsDaysThumbnailsDurationsAndARecordingAsAFolderWithItsFastestClip() throws Exception {
        // The value after the size is the clip's length in seconds, as the 00:02 and 00:01 shown
        // below bear out. The values after it are speeds: CAMO0002 carries 61.5, 88 and 40, and
        // its highest, 88, is checked later as getSpeedMax.
        Camera.putVideo("100MEDIA", "CAMO0001.MP4", at(14, 10, 0), 1440, 720, 1, 30f, 52.5f);
        Camera.putVideo("100MEDIA", "CAMO0002.MP4", at(14, 10, 1), 1440, 720, 1, 61.5f, 88f, 40f);
        Camera.putVideo("101MEDIA", "CAMO0003.MP4", at(14, 10, 2), 1440, 720, 1);
        // Clips 1 to 3 form one recording. The album shows them as one folder cell labelled 3
        // instead of a length.
        Camera.recording(1, 3);
        Camera.putVideo("101MEDIA", "CAMO0010.MP4", at(15, 9, 30), 1440, 720, 2);
        CameraAlbumActivity album = openAlbum();
        View page = album.findViewById(R.id.viewPager);

        // newest day first; the video with its length, the recording as a folder of three clips
        waitLong(() -> all(page, R.id.image).size() == 2 && picture(all(page, R.id.image).get(0))
                && picture(all(page, R.id.image).get(1)));
        // A LinkedHashSet keeps first-seen order and drops repeats, since several cells can carry
        // the same day text. Day 15, the newer one, comes first.
        assertEquals(Arrays.asList("2026-12-15", "2026-12-14"),
                new ArrayList<>(new LinkedHashSet<>(texts(page, R.id.time))));
        // One video of 2 s shows as 00:02, and the recording cell shows its clip count.
        assertEquals(Arrays.asList("00:02", "3"), texts(page, R.id.video_duration));
        StartTest.savePng(album, null, "card-1-camera-album");

        // the folder opens: its clips, their lengths, the fastest one marked (88 km/h from its GPS)
        cell(all(page, R.id.image).get(1)).performClick();
        // The folder opens on its own screen, reached from the album.
        CameraAlbumFolderActivity folder = CameraRun.opened(album, CameraAlbumFolderActivity.class).get();
        View list = folder.findViewById(R.id.listview);
        // The lengths and thumbnails must all be in before the fastest-clip marks are read.
        waitLong(() -> texts(list, R.id.video_duration).equals(Arrays.asList("00:01", "00:01", "00:01"))
                && all(list, R.id.image).stream().allMatch(CameraCardTest::picture));
        List<View> fastest = all(list, R.id.speed_max_icon);
        List<CamoramaEntity> clips = folder.getFileListShow();
        // The message is the clip's name. The icon must show only on CAMO0002, whose 88 is the
        // highest speed of the three.
        for (int i = 0; i < 3; i++) {
            assertEquals(clips.get(i).getName(), "CAMO0002.MP4".equals(clips.get(i).getName()),
                    fastest.get(i).isShown());
        }
        // The folder's entity carries the highest of the speeds given to CAMO0002.
        assertEquals(88f, clips.stream().filter(c -> c.getName().equals("CAMO0002.MP4")).findFirst().get()
                .getSpeedMax(), 0.01f);
        StartTest.savePng(folder, null, "card-2-recording-folder");
    }

    /** Select mode, the cells of those files checked, then the bottom bar's button. */
    static void choose(CameraAlbumActivity album, int button, String... names) {
        // Enters select mode. Idling lets the cells redraw as selectable before they are tapped.
        album.findViewById(R.id.txt_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : names) {
            // The cell index is the file's position in fileLists[0], which relies on the first tab
            // drawing its images in list order.
            int c = album.fileLists[0].indexOf(entity(album, name));
            cell(all(album.findViewById(R.id.viewPager), R.id.image).get(c)).performClick();
        }
        // The bottom bar's button acts on the checked files; idling lets its screen or popup
        // appear.
        album.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CamoramaEntity entity(CameraAlbumActivity album, String name) {
        return album.fileLists[0].stream().filter(f -> f.getName().equals(name)).findFirst().get();
    }

    static List<View> cells(CameraAlbumActivity album) {
        return all(album.findViewById(R.id.viewPager), R.id.image);
    }

    /** The progress of the download list's first row, as shown. */
    static String progress(DownLoadFileActivity download) {
        return texts(download.findViewById(R.id.list_content), R.id.progressTv).get(0);
    }

    static float percent(DownLoadFileActivity download) {
        String p = progress(download);
        // Reads the number between the last '(' and '%': a text ending in "(42.5%)" gives 42.5.
        return Float.parseFloat(p.substring(p.lastIndexOf('(') + 1, p.lastIndexOf('%')));
    }

    static void second() {
        // Moves the main looper's clock one second ahead and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void downloadsShowProgressResumeWhereTheyWereLeftAndGiveTheCardsFile() throws Exception {
        // The external storage reports 2^20 blocks, half of them free and available, so the app
        // sees room for the downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Camera.putVideo("100MEDIA", "CAMO0010.MP4", at(15, 9, 30), 1440, 720, 2, 35f, 70f);
        Camera.putVideo("100MEDIA", "CAMO0011.MP4", at(14, 8, 0), 1440, 720, 1);
        Camera.putVideo("100MEDIA", "CAMO0012.MP4", at(14, 8, 5), 1440, 720, 1);
        File card = Camera.cardFile("video/100MEDIA/CAMO0010.MP4");
        CameraAlbumActivity album = openAlbum();
        CameraRun.until(() -> cells(album).size() == 3);

        // one file: its progress shows as the card's bytes arrive
        choose(album, R.id.downloadLayout, "CAMO0010.MP4");
        DownLoadFileActivity download = CameraRun.opened(album, DownLoadFileActivity.class).get();
        // After two seconds only part of the file has arrived, so the percent lies strictly
        // between 0 and 100.
        second();
        second();
        assertTrue(progress(download), percent(download) > 0 && percent(download) < 100);
        StartTest.savePng(download, null, "card-3-download");

        // left part way (the title's delete, confirmed): what came stays in the phone's temporary file
        download.findViewById(R.id.txt_select).performClick();
        // The title's select button on this screen asks to stop. Confirming the popup's sure
        // button closes the screen part way.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sure_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(download.isFinishing());
        // The temporary path is built from the file name and its shooting time as listed by the
        // album.
        File tmp = new File(Utils.getDownloadTmpPath("CAMO0010.MP4", "" + entity(album, "CAMO0010.MP4").getShootingTime()));
        long part = tmp.length();
        assertTrue(part > 0 && part < card.length());
        // The size is unchanged a second later, so nothing writes to the file after the screen is
        // left.
        second();
        assertEquals(part, tmp.length());

        // downloaded again: it starts from those bytes, and the finished file opens in the player
        choose(album, R.id.downloadLayout, "CAMO0010.MP4");
        DownLoadFileActivity again = CameraRun.opened(album, DownLoadFileActivity.class).get();
        // The first progress shown already counts the kept bytes: with 300 of 1000 bytes kept, it
        // must read at least 30.
        assertTrue(progress(again), percent(again) >= part * 100f / card.length());
        Intent player = null;
        // Polls for up to 30 seconds. getNextStartedActivity takes each started intent off the
        // queue, so the loop keeps the latest one until it names a component.
        for (int i = 0; i < 30 && (player == null || player.getComponent() == null); i++) {
            second();
            player = shadowOf(again).getNextStartedActivity();
        }
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        File got = new File(player.getStringExtra("mFilePath"));
        // The file the player gets matches the card's bytes, and the temporary file is gone.
        assertArrayEquals(Files.readAllBytes(card.toPath()), Files.readAllBytes(got.toPath()));
        assertFalse(tmp.exists());

        // several files, then the phone's album has them and opens them
        choose(album, R.id.downloadLayout, "CAMO0011.MP4", "CAMO0012.MP4");
        DownLoadFileActivity both = CameraRun.opened(album, DownLoadFileActivity.class).get();
        // Up to 30 seconds for both files; the screen closes once all are done.
        for (int i = 0; i < 30 && !both.isFinishing(); i++) {
            second();
        }
        assertTrue(both.isFinishing());
        for (String name : new String[]{"CAMO0011.MP4", "CAMO0012.MP4"}) {
            assertArrayEquals(Files.readAllBytes(Camera.cardFile("video/100MEDIA/" + name).toPath()),
                    Files.readAllBytes(new File(entity(album, name).getCamearLocalFile()).toPath()));
        }

        // the phone's album (the next tab) lists the three, and a tap opens one in the player
        ((ViewPager) album.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Page 1 of the pager is the phone's album. getChildAt(1) relies on the pager holding both
        // pages as children in order.
        View phone = ((ViewGroup) album.findViewById(R.id.viewPager)).getChildAt(1);
        // Three files: the two just downloaded and CAMO0010 from before.
        waitLong(() -> album.fileLists[1].size() == 3 && all(phone, R.id.image).size() == 3);
        cell(all(phone, R.id.image).get(0)).performClick();
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(album.fileLists[1].get(0).getFilePath(), open.getStringExtra("mFilePath"));
    }

    @Test
    public void aFileTheCameraNoLongerHasIsNotDownloadedTheOthersAre() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Camera.putVideo("100MEDIA", "CAMO0011.MP4", at(14, 8, 0), 1440, 720, 1);
        Camera.putVideo("100MEDIA", "CAMO0012.MP4", at(14, 8, 5), 1440, 720, 1);
        CameraAlbumActivity album = openAlbum();
        CameraRun.until(() -> cells(album).size() == 2);
        // Removed after the album listed it, so the app still offers it for download.
        Camera.deleteOnCamera("video/100MEDIA/CAMO0012.MP4");

        choose(album, R.id.downloadLayout, "CAMO0011.MP4", "CAMO0012.MP4");
        DownLoadFileActivity download = CameraRun.opened(album, DownLoadFileActivity.class).get();
        File got = new File(entity(album, "CAMO0011.MP4").getCamearLocalFile());
        for (int i = 0; i < 30 && !got.exists(); i++) {
            second();
        }
        // One more second lets the attempt on the missing file run before the checks.
        second();
        assertArrayEquals(Files.readAllBytes(Camera.cardFile("video/100MEDIA/CAMO0011.MP4").toPath()),
                Files.readAllBytes(got.toPath()));
        // the missing one stays waiting in the list, and nothing of it reaches the phone
        assertFalse(new File(entity(album, "CAMO0012.MP4").getCamearLocalFile()).exists());
        // The screen stays open while a file is still waiting.
        assertFalse(download.isFinishing());
        assertEquals(Arrays.asList("CAMO0012.MP4"), texts(download.findViewById(R.id.list_content), R.id.file_name));
    }

    @Test
    public void chosenFilesLeaveTheCardAndTheListNothingChosenIsRefusedUsbModeShowsItsNotice() throws Exception {
        Camera.putVideo("100MEDIA", "CAMO0010.MP4", at(15, 9, 30), 1440, 720, 1);
        Camera.putVideo("100MEDIA", "CAMO0011.MP4", at(14, 8, 0), 1440, 720, 1);
        Camera.putVideo("101MEDIA", "CAMO0012.MP4", at(14, 8, 5), 1440, 720, 1);
        CameraAlbumActivity album = openAlbum();
        CameraRun.until(() -> cells(album).size() == 3);

        // nothing chosen: no prompt, the card keeps its files
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With nothing chosen, no new popup may appear. Comparing with the latest popup from
        // before the call shows that none did.
        choose(album, R.id.deleteLayout);
        assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(3, Camera.cardFiles().size());
        // Leaves select mode, so the next choose enters it afresh.
        album.findViewById(R.id.txt_select).performClick();

        // two chosen, confirmed: they leave the card and the album
        choose(album, R.id.deleteLayout, "CAMO0010.MP4", "CAMO0012.MP4");
        PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(album.getString(R.string.delete_these_files),
                ((TextView) prompt.getContentView().findViewById(R.id.pop_content)).getText().toString());
        prompt.getContentView().findViewById(R.id.sure_layout).performClick();
        // The card, the album's list and the drawn cells must all drop to one file.
        waitLong(() -> Camera.cardFiles().size() == 1 && album.fileLists[0].size() == 1
                && cells(album).size() == 1);
        assertEquals(Arrays.asList("video/100MEDIA/CAMO0011.MP4"), Camera.cardFiles());
        assertEquals("CAMO0011.MP4", album.fileLists[0].get(0).getName());

        // the camera plugged into a PC: the notice, and the file stays
        Camera.usbToPc(true);
        choose(album, R.id.deleteLayout, "CAMO0011.MP4");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sure_layout).performClick();
        // The notice comes as a toast once the camera reports USB mode, and the card keeps its
        // file.
        waitLong(() -> album.getString(R.string.usb_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("video/100MEDIA/CAMO0011.MP4"), Camera.cardFiles());
    }

    @Test
    public void deleteTappedBeforeTheCameraListArrivesDoesNothing() throws Exception {
        Camera.putVideo("100MEDIA", "CAMO0010.MP4", at(15, 9, 30), 1440, 720, 1);
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        // a slow camera: the album's list request is held back while select and delete are tapped
        PausedExecutorService slow = new PausedExecutorService();
        // AsyncTasks queued now wait in the paused executor, so the album opens without its list.
        // Restoring null straight after lets later tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(slow);
        live.findViewById(R.id.menu0).performClick();
        CameraAlbumActivity album = CameraRun.opened(live, CameraAlbumActivity.class).get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // No list yet, so select and delete are tapped with nothing to act on.
        assertNull(album.fileLists[0]);
        album.findViewById(R.id.txt_select).performClick();
        album.findViewById(R.id.deleteLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Running the held tasks delivers the list afterwards. The album must stay open, and the
        // card keeps its one file.
        slow.runAll();
        CameraRun.until(() -> cells(album).size() == 1);
        assertFalse(album.isFinishing());
        assertEquals(1, Camera.cardFiles().size());
    }

    @Test
    public void clipsTheCameraDoesNotAnswerToDeleteStayInTheFolder() throws Exception {
        Camera.putVideo("100MEDIA", "CAMO0001.MP4", at(14, 10, 0), 1440, 720, 1);
        Camera.putVideo("100MEDIA", "CAMO0002.MP4", at(14, 10, 1), 1440, 720, 1);
        Camera.recording(1, 2);
        CameraAlbumActivity album = openAlbum();
        CameraRun.until(() -> cells(album).size() == 1);
        cell(cells(album).get(0)).performClick();
        CameraAlbumFolderActivity folder = CameraRun.opened(album, CameraAlbumFolderActivity.class).get();
        View list = folder.findViewById(R.id.listview);
        // taskdoing false means no thumbnail task is still running when select mode is entered.
        waitLong(() -> texts(list, R.id.video_duration).equals(Arrays.asList("00:01", "00:01"))
                && all(list, R.id.image).stream().allMatch(CameraCardTest::picture) && !folder.taskdoing);

        // both chosen and confirmed, the camera takes the command but never answers
        folder.findViewById(R.id.txt_select).performClick();
        for (View image : all(list, R.id.image)) {
            cell(image).performClick();
        }
        folder.findViewById(R.id.deleteLayout).performClick();
        // Set before confirming, so the delete command itself gets no answer.
        Camera.noReply(true);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sure_layout).performClick();
        // Select mode ends, yet both clips stay on the card, in the list and on screen.
        CameraRun.until(() -> !folder.isSelectClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Camera.cardFiles().size());
        assertEquals(2, folder.getFileListShow().size());
        assertEquals(2, all(list, R.id.image).size());
    }

    @Test
    public void aRecordingOfMoreClipsThanAPageShowsTheRestOnAPullUp() throws Exception {
        // 101 clips, one second apart, all put into one recording below.
        for (int i = 1; i <= 101; i++) {
            Camera.putVideo("100MEDIA", String.format("CAMO%04d.MP4", i), at(14, 8, 0) + i, 1440, 720, 1);
        }
        Camera.recording(1, 101);
        CameraAlbumActivity album = openAlbum();
        CameraRun.until(() -> cells(album).size() == 1);
        // The folder cell shows the clip count instead of a length.
        assertEquals(Arrays.asList("101"), texts(album.findViewById(R.id.viewPager), R.id.video_duration));
        cell(cells(album).get(0)).performClick();
        CameraAlbumFolderActivity folder = CameraRun.opened(album, CameraAlbumFolderActivity.class).get();
        // Opening lists only the first 100 clips.
        assertEquals(100, folder.getFileListShow().size());
        assertTrue(((TextView) folder.findViewById(R.id.title_name)).getText().toString().endsWith("101"));

        GridView grid = folder.findViewById(R.id.grid_view);
        // Selecting the last item puts the grid at its end, so the upward drag reaches the pull-up
        // instead of scrolling the grid.
        grid.setSelection(99);
        shadowOf(Looper.getMainLooper()).idle();
        View pull = folder.findViewById(R.id.refresh_view);
        // Starts 20 px above the bottom of the pull view, in its middle, and drags 400 px upward.
        touch(pull, pull.getWidth() / 2f, pull.getHeight() - 20, -400);
        assertEquals(101, folder.getFileListShow().size());
    }

    /** Touches the window at (x, y) of view, moving by dy before lifting. */
    static void touch(View view, float x, float y, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // Positions are in window coordinates, so the view's offset is added. Events go to the
        // root view so that the view tree routes them as it would a real touch.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // Ten moves, 10 ms apart, each a tenth of dy further: for dy -400, y rises by 40 per step.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    at[0] + x, at[1] + y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, at[0] + x, at[1] + y + dy, 0));
        // One second on the looper lets the pull-up's load run and the list update before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
