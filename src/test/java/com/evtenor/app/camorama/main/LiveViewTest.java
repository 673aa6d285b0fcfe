/*
 * Drives the live view against the camera stub: its status icons and card text, the shutter in
 * photo, video and burst modes, the mode, resolution and pro menus, and the shutdown prompt. Each
 * test reaches the live view from the start screen, acts through clicks, and waits until the
 * stub's recorded state and the view's texts agree. A restarted live picture is detected by the
 * live player object being replaced. Callers therefore take that object before acting and compare
 * it afterwards.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.MenuItem;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.stubs.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The live view: its status line, the shutter, the live menu, shutting the camera down. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveViewTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        CameraRun.cameraInReach();
        CameraRun.joinWifi(Camera.name(), true);
    }

    @After
    public void tearDown() {
        CameraRun.leaveAll();
        StartTest.leave(main);
        Camera.reset();
    }

    private static int icon(View v) {
        // Returns the resource id that the view's background drawable was built from, or 0 when it
        // has none. A wait can then hold until an icon is set and compare it with a mipmap id.
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void statusShowsTheCameraAndFollowsItsChanges() throws Exception {
        Camera.power(false, 5);
        // 10 GiB free on what the text shows as a 32.0G card, so the text's first figure is 32 −
        // 10 = 22.0G.
        Camera.freeSpace(10L << 30);
        // A USB disk path makes the OTG text show; passing null below hides it.
        Camera.usbDisk("/dev/sda1", 0);
        Camera.gpsLevel(3);
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        TextView sd = live.findViewById(R.id.sdcard_txt);
        View battery = live.findViewById(R.id.img_battery), gps = live.findViewById(R.id.gps_level);
        View otg = live.findViewById(R.id.otg_txt);
        CameraRun.until(() -> sd.getText().toString().endsWith("22.0G/32.0G") && icon(battery) != 0
                && icon(gps) != 0 && otg.isShown());
        assertEquals(R.mipmap.battery2, icon(battery));
        assertEquals(R.mipmap.gps_have_signal, icon(gps));
        StartTest.savePng(live, null, "camera-2-live-status");

        // The camera is plugged in, loses its GPS fix and its USB disk: it tells the app.
        Camera.power(true, 5);
        Camera.gpsLevel(1);
        Camera.usbDisk(null, 0);
        CameraRun.until(() -> icon(battery) == R.mipmap.battery5 && icon(gps) == R.mipmap.gps_no_signal
                && !otg.isShown());
    }

    /**
     * The live picture restarted since before: the app reconnects its stream on the camera's notice
     * of a change, after dropping the tasks still queued; a user taps on only once the picture is back.
     */
    private static boolean restarted(LiveActivity live, Object before) {
        // True only for a new, non-null player; the same object or none means the stream has not
        // restarted yet.
        return live.livePlayer != null && live.livePlayer != before;
    }

    /**
     * Picks a mode in the live view's mode menu and waits for the camera to take it, the picture to
     * come back and the resolution list to hold the mode's resolutions (its group is mode*10+10).
     */
    private static void pickMode(LiveActivity live, int button, int mode) throws Exception {
        // Taken before clicking so that the wait can tell a restarted picture from the old one.
        Object before = live.livePlayer;
        live.findViewById(R.id.menu3).performClick();
        live.findViewById(button).performClick();
        ListView resolutions = live.findViewById(R.id.resolution_list);
        // Example: mode 20 gives resolution group 210, which the resolution test below reads back
        // through Camera.selected(210).
        CameraRun.until(() -> Camera.currentMode() == mode && restarted(live, before) && resolutions.getCount() > 0
                && ((MenuItem) resolutions.getItemAtPosition(0)).getParentId() == mode * 10 + 10);
    }

    @Test
    public void shutterTakesAPhotoARecordingWhoseClockCountsABurstAndStopsOnAFullCard() throws Exception {
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        View shutter = live.findViewById(R.id.menu2);
        TextView left = live.findViewById(R.id.left_show_txt);

        // The button ids do not follow the mode numbers: mode0 is 20, mode2 is 10 and mode1 is 30.
        pickMode(live, R.id.mode0, 20);
        shutter.performClick();
        CameraRun.until(() -> Camera.photos() == 1);

        pickMode(live, R.id.mode2, 10);
        shutter.performClick();
        CameraRun.until(Camera::recording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of main-looper time the clock shows 3 or 4 seconds, allowing for a
        // tick landing on either side.
        CameraRun.until(() -> left.getText().toString().matches("00:00:0[34]"));
        StartTest.savePng(live, null, "camera-3-recording");
        shutter.performClick();
        // Stopping clears the clock text as well as the camera's recording flag.
        CameraRun.until(() -> !Camera.recording() && left.getText().length() == 0);
        assertEquals(1, Camera.videos());

        pickMode(live, R.id.mode1, 30);
        shutter.performClick();
        String shotsLeft = live.getString(R.string.continus_count);
        CameraRun.until(() -> left.getText().toString().startsWith(shotsLeft));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // One earlier photo plus the burst's ten makes 11.
        assertEquals(11, Camera.photos());

        // The card fills up: once the app has read the space, the shutter only says so.
        Camera.freeSpace(512L << 20);
        TextView sd = live.findViewById(R.id.sdcard_txt);
        CameraRun.until(() -> sd.getText().toString().endsWith("31.5G/32.0G"));
        pickMode(live, R.id.mode0, 20);
        shutter.performClick();
        // The refusal is immediate: the toast is already the latest one, and a further second adds
        // no photo.
        assertEquals(live.getString(R.string.space_full), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(11, Camera.photos());
    }

    /** Opens pro button's strip and taps its cell of the value at index (the strip has two pads first). */
    private static void pro(LiveActivity live, int button, int index) {
        live.findViewById(button).performClick();
        ((ViewGroup) live.findViewById(R.id.container_layout)).getChildAt(2 + index).performClick();
    }

    private static String text(LiveActivity live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    @Test
    public void liveMenuSetsModeResolutionAndProSettingsAndReadsThemBack() throws Exception {
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        pickMode(live, R.id.mode0, 20);
        CameraRun.until(() -> text(live, R.id.title_name).equals("4K"));
        live.findViewById(R.id.title_click).performClick();
        ListView resolutions = live.findViewById(R.id.resolution_list);
        Object before = live.livePlayer;
        // Position 1 is the list's second resolution. The camera then stores 2102 for group 210,
        // the title turns from 4K to 3K, and the picture restarts.
        resolutions.performItemClick(null, 1, 1);
        CameraRun.until(() -> Camera.selected(210) == 2102 && text(live, R.id.title_name).equals("3K")
                && restarted(live, before));

        live.findViewById(R.id.menu1).performClick();
        pro(live, R.id.pro0, 2);
        CameraRun.until(() -> Camera.imageSettings()[0] == 2);
        pro(live, R.id.pro1, 5);
        // Index 5 on pro1 sets the camera's third image setting to 8 and the ISO text to 250,
        // while the second setting stays 0.
        CameraRun.until(() -> Camera.imageSettings()[2] == 8 && text(live, R.id.txt_iso_value).equals("250"));
        assertEquals(0, Camera.imageSettings()[1]);
        pro(live, R.id.pro2, 4);
        CameraRun.until(() -> Camera.imageSettings()[3] == 60 && text(live, R.id.txt_s_value).equals("1/60"));
        // EV only with automatic exposure: back to ISO auto first.
        pro(live, R.id.pro1, 0);
        CameraRun.until(() -> Camera.imageSettings()[1] == 1 && text(live, R.id.txt_iso_value).equals("Auto"));
        pro(live, R.id.pro3, 8);
        CameraRun.until(() -> Camera.imageSettings()[4] == 170 && text(live, R.id.txt_ev_value).equals("0.7"));
        // The white balance change below restarts the live picture, so the player object is taken
        // first.
        Object stream = live.livePlayer;
        pro(live, R.id.pro4, 2);
        CameraRun.until(() -> Camera.selected(60) == 630 && restarted(live, stream)
                && text(live, R.id.txt_awb_value).equals(live.getString(R.string.cloudy)));
        // pro5 is clicked directly, without a strip, and one click turns the sixth setting to 1
        // and its text to On.
        live.findViewById(R.id.pro5).performClick();
        CameraRun.until(() -> Camera.imageSettings()[5] == 1 && text(live, R.id.txt_blc_value).equals("On"));
        StartTest.savePng(live, null, "camera-4-live-pro");
    }

    @Test
    public void shutdownSwitchesTheCameraOffAndLeavesTheLiveView() throws Exception {
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        live.findViewById(R.id.btn_shutdown).performClick();
        // The confirm area of the prompt's content view accepts the shutdown.
        StartTest.prompt().getContentView().findViewById(R.id.sure_layout).performClick();
        CameraRun.until(live::isFinishing);
        // Once switched off, the camera stub is out of reach, and the app reports the loss with a
        // toast.
        assertFalse(Camera.isInReach());
        assertEquals(live.getString(R.string.disconnect_camorama), ShadowToast.getTextOfLatestToast());
    }
}
