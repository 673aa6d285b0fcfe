package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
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
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void statusShowsTheCameraAndFollowsItsChanges() throws Exception {
        Camera.power(false, 5);
        Camera.freeSpace(10L << 30);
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
}
