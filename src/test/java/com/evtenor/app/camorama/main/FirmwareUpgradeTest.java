/*
 * Checks that connecting to a camera on version 3.2 leads to the upgrade prompt, to the upload of
 * the firmware packaged in the app's assets, and to the success screen's countdown. setUp puts the
 * stubs Camera in reach and joins its Wi-Fi before each test. tearDown calls CameraRun.leaveAll,
 * closes MainActivity and resets Camera, so no state carries over into the next test. The test
 * first meets the out-of-space toast, then registers storage and uploads, sampling the progress
 * label until the upload screen finishes.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.firmwareupdate.FirmwareSuccessActivity;
import com.evtenor.app.camorama.firmwareupdate.FirmwareUploadActivity;
import com.evtenor.app.camorama.wipetcloud.UpdateFirmPopView;
import com.evtenor.app.stubs.Camera;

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

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A camera on an older firmware: the prompt, the upload of the bundled firmware, the countdown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirmwareUpgradeTest {

    /**
     * The controller is kept in a field so tearDown can close the activity however the test ends.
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

    @Test
    public void olderFirmwareIsUpgradedWithTheBundledOne() throws Exception {
        // The camera reports 3.2, which the prompt must quote as V3.2.
        Camera.versions(3, 2);
        // 152 bytes at 100 bytes a second: the upload takes a second and a half of the app's time
        Camera.linkSpeed(100);
        main = StartTest.start();
        main.get().findViewById(R.id.btn_connect).performClick();
        // The prompt is polled until it is both the firmware view and showing.
        CameraRun.until(() -> StartTest.prompt().getContentView() instanceof UpdateFirmPopView
                && StartTest.prompt().isShowing());
        TextView content = StartTest.prompt().getContentView().findViewById(R.id.pop_content);
        assertTrue(content.getText().toString().contains("V3.2"));
        StartTest.prompt().getContentView().findViewById(R.id.sure_layout).performClick();
        FirmwareUploadActivity up = CameraRun.opened(main.get(), FirmwareUploadActivity.class).get();

        // The phone first has no room for the firmware.
        up.findViewById(R.id.update_btn).performClick();
        // Until storage is registered the app finds no room and shows the not_enough_space toast.
        CameraRun.until(() -> up.getString(R.string.not_enough_space).equals(ShadowToast.getTextOfLatestToast()));
        // Registering 100000 blocks for external storage gives room for the 152-byte file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        up.findViewById(R.id.update_btn).performClick();
        TextView progress = up.findViewById(R.id.progressTv2);
        List<String> seen = new ArrayList<String>();
        // Distinct progress labels are collected while polling, because the label changes during
        // the roughly 1.5 s upload.
        CameraRun.until(() -> {
            String p = progress.getText().toString();
            if (p.contains("%(") && !seen.contains(p))
                seen.add(p);
            return up.isFinishing();
        });
        // Two or more distinct readings, the first shaped like 12.50%(19.00B/152.00B), show that
        // progress was reported in steps against the 152-byte total.
        assertTrue(seen.toString(), seen.size() >= 2 && seen.get(0).matches("[0-9.]+%\\(.*/152.00B\\)"));
        FirmwareSuccessActivity done = CameraRun.opened(up, FirmwareSuccessActivity.class).get();

        byte[] bundled;
        // The firmware zip is read whole, with available() taken as its full size.
        try (InputStream in = up.getAssets().open("firmware0916.zip")) {
            bundled = new byte[in.available()];
            in.read(bundled);
        }
        // The camera received exactly those bytes as wipet_upgrade.zip and now reports version 3.
        assertArrayEquals(bundled, Camera.uploaded("wipet_upgrade.zip"));
        assertEquals(3, Camera.softVersion());

        TextView count = done.findViewById(R.id.text_info);
        // The countdown starts at 75 and drops by one each second, so 5 s later it reads 70.
        assertEquals("75", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("70", count.getText().toString());
        StartTest.savePng(done, null, "camera-8-firmware-countdown");
        // Another 71 s brings the total to 76 s, past the 75 s count, and the screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        assertTrue(done.isFinishing());
    }
}
