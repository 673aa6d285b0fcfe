/*
 * Drives the camera's settings page and the sub-pages it opens, checking that each change lands on
 * the Camera stub and is then shown on screen. Each test first reaches the page through
 * CameraRun.settings, which connects from the main screen and opens the live view. The pick helper
 * chains sub-pages: open, tap a row, wait for the camera and the list to agree, go back, and get a
 * fresh settings page each time. Pages that finish themselves after a format or an edit are
 * reopened from the main screen.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.settings.SettingFrameRateActivity;
import com.evtenor.app.camorama.settings.SettingIntervalActivity;
import com.evtenor.app.camorama.settings.SettingModeActivity;
import com.evtenor.app.camorama.settings.SettingNameActivity;
import com.evtenor.app.camorama.settings.SettingPasswordActivity;
import com.evtenor.app.camorama.settings.SettingResolutionActivity;
import com.evtenor.app.camorama.settings.SettingsCameraActivity;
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

/** The camera's settings page and the screens it opens, each change made on the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraSettingsTest {

    /**
     * Kept as a field so tearDown can close the main screen after each test.
     */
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

    /**
     * Returns the shown text of the view with that id; the view must be a TextView, or the cast
     * fails.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesAndWifiBandAreSetOnTheCameraAndFormatEmptiesTheCard() throws Exception {
        // 20L << 30 is 20 GiB free; after the format the stub is expected to report 32L << 30,
        // that is 32 GiB.
        Camera.freeSpace(20L << 30);
        main = StartTest.start();
        SettingsCameraActivity s = CameraRun.settings(main);
        CompoundButton speaker = s.findViewById(R.id.switch_speaker), vibrate = s.findViewById(R.id.switch_vibrate);
        CompoundButton auto = s.findViewById(R.id.switch_auto_recording), loop = s.findViewById(R.id.switch_loop);
        // The page's starting state: speaker and vibrate on, auto-record and loop off, the 2.4G
        // band and video mode.
        CameraRun.until(() -> speaker.isChecked() && vibrate.isChecked() && !auto.isChecked() && !loop.isChecked()
                && text(s, R.id.txt_wifi_band).equals("2.4G") && text(s, R.id.txt_mode).equals(s.getString(R.string.video)));
        // With no prompt given, the picture is taken of the page itself.
        StartTest.savePng(s, null, "camera-6-settings");

        speaker.performClick();
        vibrate.performClick();
        auto.performClick();
        loop.performClick();
        // mute, vibrate, auto-record, loop record, 5 GHz, Bluetooth
        CameraRun.until(() -> Camera.switches()[3]);
        // The wait is on index 3, loop record, the last one tapped. The turned-off speaker shows
        // up as mute being true, and the 5 GHz and Bluetooth flags are untouched.
        assertArrayEquals(new boolean[]{true, false, true, true, false, false}, Camera.switches());
        // The switches on screen must come to match the camera's new values.
        CameraRun.until(() -> !speaker.isChecked() && !vibrate.isChecked() && auto.isChecked() && loop.isChecked());

        // 5 GHz asks to be sure first; the camera restarts its Wi-Fi on the new band.
        s.findViewById(R.id.btn_wifi_band).performClick();
        // Two taps inside the confirmation popup; only after them does the band change go to the
        // camera.
        StartTest.prompt().getContentView().findViewById(R.id.btn_localalbum).performClick();
        StartTest.prompt().getContentView().findViewById(R.id.sure_layout).performClick();
        CameraRun.until(() -> text(s, R.id.txt_wifi_band).equals("5G"));
        // Index 4, the 5 GHz flag, now set on the camera.
        assertTrue(Camera.switches()[4]);
        assertEquals(s.getString(R.string.setting_wifi_band_ok), ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.btn_format).performClick();
        StartTest.prompt().getContentView().findViewById(R.id.sure_layout).performClick();
        // Formatting closes the settings page; free space then grows from 20 GiB to 32 GiB.
        CameraRun.until(s::isFinishing);
        assertEquals(32L << 30, Camera.freeSpace());
    }

    /**
     * Opens a settings sub-page from the settings page, taps its row, waits for the camera to hold
     * item and the page's list to show it chosen, then goes back to a new settings page.
     */
    private static SettingsCameraActivity pick(SettingsCameraActivity s, int button,
            Class<? extends android.app.Activity> page, int row, int parent, int item) throws Exception {
        s.findViewById(button).performClick();
        android.app.Activity p = CameraRun.opened(s, page).get();
        ListView list = p.findViewById(R.id.listview);
        // The list must hold more than row entries, so that position row exists before it is
        // tapped.
        CameraRun.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        // The page puts in a new adapter once the camera confirms, so a different adapter object
        // shows the list has been rebuilt.
        Object before = list.getAdapter();
        // Taps position row with no view, using the row number as its id too.
        list.performItemClick(null, row, row);
        CameraRun.until(() -> Camera.selected(parent) == item && list.getAdapter() != before);
        // Going back starts a new settings page; opened() waits for it and closes this sub-page,
        // since it is finishing.
        p.onBackPressed();
        return CameraRun.opened(p, SettingsCameraActivity.class).get();
    }

    @Test
    public void modeResolutionIntervalAndFrameRatePagesSetTheCamera() throws Exception {
        main = StartTest.start();
        SettingsCameraActivity s = CameraRun.settings(main);
        // 4K is the starting resolution; it is awaited so later changes can be told apart from it.
        CameraRun.until(() -> text(s, R.id.txt_resolution).equals("4K"));
        // modes listed: video, photo, continuous, high speed
        SettingsCameraActivity s2 = pick(s, R.id.btn_mode, SettingModeActivity.class, 2, 0, 30);
        // After the mode change the page shows an interval row reading 1s.
        CameraRun.until(() -> text(s2, R.id.txt_interval).equals("1s"));
        SettingsCameraActivity s3 = pick(s2, R.id.btn_interval, SettingIntervalActivity.class, 1, 320, 3230);
        SettingsCameraActivity s4 = pick(s3, R.id.btn_resolution, SettingResolutionActivity.class, 2, 310, 3103);
        // Both shown values must change: resolution to 2K and interval to 5s.
        CameraRun.until(() -> text(s4, R.id.txt_resolution).equals("2K") && text(s4, R.id.txt_interval).equals("5s"));
        // Row 3, the fourth and last mode listed.
        SettingsCameraActivity s5 = pick(s4, R.id.btn_mode, SettingModeActivity.class, 3, 0, 50);
        CameraRun.until(() -> text(s5, R.id.txt_mode).equals(s5.getString(R.string.highspeed)));
        SettingsCameraActivity s6 = pick(s5, R.id.btn_frame_rate, SettingFrameRateActivity.class, 1, 520, 5220);
        // The frame-rate pick at row 1 must show as 120fps.
        CameraRun.until(() -> text(s6, R.id.txt_frame_rate).equals("120fps"));
    }

    @Test
    public void usbDiskIsFormattedAndTheCameraRenamedAndItsPasswordChanged() throws Exception {
        // A USB disk at that path with 5L << 30 bytes (5 GiB) on it; after the format the stub is
        // expected to report 0 bytes used.
        Camera.usbDisk("/dev/sda1", 5L << 30);
        main = StartTest.start();
        SettingsCameraActivity s = CameraRun.settings(main);
        s.findViewById(R.id.btn_format_otg).performClick();
        StartTest.prompt().getContentView().findViewById(R.id.sure_layout).performClick();
        // As with the card format, the settings page closes itself after the USB disk is
        // formatted.
        CameraRun.until(s::isFinishing);
        assertEquals(0, Camera.usbDiskUsed());
        assertEquals(s.getString(R.string.clear_title_otg_ok), ShadowToast.getTextOfLatestToast());

        // The earlier page has finished, so a new one is reached again from the main screen.
        SettingsCameraActivity s2 = CameraRun.settings(main);
        s2.findViewById(R.id.btn_name).performClick();
        SettingNameActivity name = CameraRun.opened(s2, SettingNameActivity.class).get();
        EditText edit = name.findViewById(R.id.name);
        // The hint shows the camera's current name once the page has read it, so the edit starts
        // only after that read.
        CameraRun.until(() -> Camera.name().equals(String.valueOf(edit.getHint())));
        edit.setText("My Cam");
        name.findViewById(R.id.submit).performClick();
        // "My Cam" is rejected with a toast, and the page stays open for a new entry.
        assertEquals(name.getString(R.string.submit_name_error), ShadowToast.getTextOfLatestToast());
        edit.setText("MyCam360");
        name.findViewById(R.id.submit).performClick();
        // "MyCam360" is accepted; the page finishes once the camera holds the new name.
        CameraRun.until(name::isFinishing);
        assertEquals("MyCam360", Camera.name());
        assertEquals(name.getString(R.string.change_ok), ShadowToast.getTextOfLatestToast());

        SettingsCameraActivity s3 = CameraRun.settings(main);
        s3.findViewById(R.id.btn_pwd).performClick();
        SettingPasswordActivity pwd = CameraRun.opened(s3, SettingPasswordActivity.class).get();
        ((EditText) pwd.findViewById(R.id.hiddenEdit)).setText("00000000");
        pwd.findViewById(R.id.submit).performClick();
        // An all-zero password is refused with its own error toast before anything is sent.
        assertEquals(pwd.getString(R.string.submit_password_error2), ShadowToast.getTextOfLatestToast());
        ((EditText) pwd.findViewById(R.id.hiddenEdit)).setText("24681357");
        pwd.findViewById(R.id.submit).performClick();
        // The accepted password closes the page; only then is the camera's password checked.
        CameraRun.until(pwd::isFinishing);
        assertEquals("24681357", Camera.password());
        assertEquals(pwd.getString(R.string.change_ok), ShadowToast.getTextOfLatestToast());
    }
}
