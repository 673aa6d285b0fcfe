/*
 * Checks how the camera screens react when the Camera stub is in USB-to-PC mode, stops answering
 * commands, or goes out of reach. setUp and tearDown prepare and clear the stub and the Wi-Fi
 * state the same way as the other camera tests. The first test walks from the live view through
 * settings, the name page and the album, expecting the usb_error toast at each step. The second
 * expects a failed-setting toast when a command gets no reply, and the settings page to close
 * itself when the camera cannot be reached.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.camorama.settings.SettingNameActivity;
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

import java.time.Duration;

/** The camera in USB-to-PC mode, a camera that does not answer, a camera gone out of reach. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraErrorsTest {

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

    @Test
    public void inUsbToPcModeTheCameraScreensShowTheUsbNoticeInsteadOfActing() throws Exception {
        main = StartTest.start();
        // CameraRun.live taps connect and waits until the lock overlay is gone, so the live view
        // has read the camera's state before the USB mode is switched on.
        LiveActivity live = CameraRun.live(main).get();
        Camera.usbToPc(true);
        live.findViewById(R.id.menu2).performClick();
        CameraRun.until(() -> ShadowToast.showedToast(live.getString(R.string.usb_error)));
        // The toast replaces the action: the camera must not have started recording.
        assertFalse(Camera.recording());

        // showedToast matches any toast shown since the last reset, so without this reset the
        // earlier usb_error toast would end the next wait at once.
        ShadowToast.reset();
        live.findViewById(R.id.btn_settings).performClick();
        SettingsCameraActivity s = CameraRun.opened(live, SettingsCameraActivity.class).get();
        CameraRun.until(() -> ShadowToast.showedToast(s.getString(R.string.usb_error)));
        s.findViewById(R.id.switch_vibrate).performClick();
        // Gives the tap a full second; the vibrate flag at index 1 must still be true, which shows
        // the tap never reached the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(new boolean[]{false, true, false, false, false, false}, Camera.switches());
        // out of USB mode, the next tap reaches the camera; then back in USB mode
        Camera.usbToPc(false);
        s.findViewById(R.id.switch_vibrate).performClick();
        // The vibrate flag turning false shows that, once USB mode is off, the same tap reaches
        // the camera.
        CameraRun.until(() -> !Camera.switches()[1]);
        Camera.usbToPc(true);

        ShadowToast.reset();
        s.findViewById(R.id.btn_name).performClick();
        SettingNameActivity name = CameraRun.opened(s, SettingNameActivity.class).get();
        // In USB mode the name page closes itself instead of offering an edit.
        CameraRun.until(name::isFinishing);
        assertTrue(ShadowToast.showedToast(name.getString(R.string.usb_error)));

        // the camera's album: the notice instead of an empty list
        ShadowToast.reset();
        // The album is opened from the live view, which stays open under the settings screens.
        live.findViewById(R.id.menu0).performClick();
        CameraAlbumActivity album = CameraRun.opened(live, CameraAlbumActivity.class).get();
        CameraRun.until(() -> ShadowToast.showedToast(album.getString(R.string.usb_error)));
    }

    @Test
    public void aCommandWithoutReplyFailsAndACameraOutOfReachEndsTheSettings() throws Exception {
        main = StartTest.start();
        LiveActivity live = CameraRun.live(main).get();
        // The camera takes the mode change but never answers it.
        Camera.noReply(true);
        live.findViewById(R.id.menu3).performClick();
        live.findViewById(R.id.mode0).performClick();
        // The failure toast must appear within the 30 s limit of until, so the app has to give up
        // on the missing reply by then.
        CameraRun.until(() -> ShadowToast.showedToast(live.getString(R.string.setting_failed)));
        // Replies are restored so that in the next step only the lost reach causes the failure.
        Camera.noReply(false);

        // The camera is switched off behind the app's back: the settings page cannot reach it.
        Camera.inReach(false);
        live.findViewById(R.id.btn_settings).performClick();
        SettingsCameraActivity s = CameraRun.opened(live, SettingsCameraActivity.class).get();
        // With the camera out of reach, the settings page finishes itself and leaves the
        // disconnect toast as the latest one.
        CameraRun.until(s::isFinishing);
        assertEquals(s.getString(R.string.disconnect_camorama), ShadowToast.getTextOfLatestToast());
    }
}
