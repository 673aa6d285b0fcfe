/*
 * Drives the main screen's connect button under Robolectric against the Camera stub in three
 * cases: a patch the app expects but the camera lacks, a patch already on the camera, and an open
 * Wi-Fi network. Each test starts from the state setUp builds, a camera in reach and a
 * password-protected network named after it. Every wait runs through CameraRun.until, which turns
 * the main looper until a condition holds. tearDown closes the screens CameraRun opened, then the
 * main screen, then resets the stub so the next test starts fresh.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.RebootPopView;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.stubs.Camera;

import android.widget.EditText;

import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.settings.FirstConfirmPasswordActivity;
import com.evtenor.app.camorama.settings.FirstSettingPasswordActivity;
import com.evtenor.app.wipet.jni.XW;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Connect from the camera tab: version check, patch check, live view or reboot prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraConnectTest {

    /**
     * Kept as a field so tearDown can close the main screen after a test ends, whether it passed
     * or failed.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        CameraRun.cameraInReach();
        CameraRun.joinWifi(Camera.name(), true);
    }

    @After
    public void tearDown() {
        // Screens opened on top of the main screen are closed first, last opened first, before the
        // main screen itself.
        CameraRun.leaveAll();
        StartTest.leave(main);
        Camera.reset();
    }

    @Test
    public void aMissingPatchIsUploadedAndInstalledThenTheRebootPromptShows() throws Exception {
        main = StartTest.start();
        // The patch the cloud named on an earlier start.
        new Configs(main.get()).setPatchVer("3.3.6");
        main.get().findViewById(R.id.btn_connect).performClick();
        // The stub reporting patch 3.3.6 means the upload and install both finished; only after
        // that is the reboot prompt awaited.
        CameraRun.until(() -> "3.3.6".equals(Camera.patch()));
        CameraRun.until(() -> StartTest.prompt().getContentView() instanceof RebootPopView
                && StartTest.prompt().isShowing());
        // The app's connection address must match the camera stub's address.
        assertEquals(Camera.IP, Constants.IP);
        byte[] bundled;
        try (InputStream in = main.get().getAssets().open("patch_3.3.6.zip")) {
            // The asset bundled with the app is read into memory so it can be compared byte for
            // byte with the file the camera received.
            bundled = new byte[in.available()];
            in.read(bundled);
        }
        assertArrayEquals(bundled, Camera.uploaded("patch_3.3.6.zip"));
        // Saves a picture of the reboot prompt for visual checking.
        StartTest.savePng(main.get(), StartTest.prompt(), "camera-1-patch-reboot");
    }

    @Test
    public void withThePatchPresentTheLiveViewOpens() throws Exception {
        // The camera already holds the patch before the app starts, so connecting goes straight to
        // the live view and uploads nothing, as the null check at the end shows.
        Camera.patch("3.3.6");
        main = StartTest.start();
        new Configs(main.get()).setPatchVer("3.3.6");
        main.get().findViewById(R.id.btn_connect).performClick();
        ActivityController<LiveActivity> live = CameraRun.opened(main.get(), LiveActivity.class);
        assertTrue(live.get().findViewById(android.R.id.content).isShown());
        assertEquals(null, Camera.uploaded("patch_3.3.6.zip"));
    }

    @Test
    public void anOpenWifiLeadsToTheFirstPasswordScreensWhosePasswordReachesTheCamera() throws Exception {
        // Rejoins the same network with no key management, which turns the connect flow toward the
        // first-password screens instead of the live view.
        CameraRun.joinWifi(Camera.name(), false);
        main = StartTest.start();
        main.get().findViewById(R.id.btn_connect).performClick();
        FirstSettingPasswordActivity first = CameraRun.opened(main.get(), FirstSettingPasswordActivity.class).get();
        ((EditText) first.findViewById(R.id.hiddenEdit)).setText("87654321");
        first.findViewById(R.id.btn_next).performClick();
        FirstConfirmPasswordActivity confirm = CameraRun.opened(first, FirstConfirmPasswordActivity.class).get();
        ((EditText) confirm.findViewById(R.id.hiddenEdit)).setText("87654320");
        // The confirmation differs from the first entry in its last digit, so the tap is expected
        // to give the mismatch toast and leave the screen open.
        confirm.findViewById(R.id.btn_next).performClick();
        assertEquals(confirm.getString(R.string.first_wifi_confirm_error), ShadowToast.getTextOfLatestToast());
        ((EditText) confirm.findViewById(R.id.hiddenEdit)).setText("87654321");
        confirm.findViewById(R.id.btn_next).performClick();
        // Only a confirmation that matches lets the screen finish; the wait ends once the change
        // has been made.
        CameraRun.until(confirm::isFinishing);
        assertEquals("87654321", Camera.password());
        assertEquals(confirm.getString(R.string.change_ok), ShadowToast.getTextOfLatestToast());
        // The camera restarts its Wi-Fi with the new password: the old links are gone.
        assertFalse(XW.getInst().IsCamoConnected(CameraConnection.shortConn));
    }
}
