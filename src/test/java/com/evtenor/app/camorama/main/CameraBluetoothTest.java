/*
 * Drives the Bluetooth screen from the app's start, through the camera settings, with three
 * devices near the camera. Each step changes the switch or the list, then waits with
 * CameraRun.until for the screen and the Camera helper to agree. It then checks the rows, which
 * row is selected, and which remote Camera reports as connected.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.CompoundButton;
import android.widget.ListView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.BluetoothItem;
import com.evtenor.app.camorama.settings.SettingBluetoothActivity;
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

/** The camera's Bluetooth remote: switched on, remotes found, one connected and let go, switched off. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraBluetoothTest {

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        CameraRun.cameraInReach();
        CameraRun.joinWifi(Camera.name(), true);
        // Each entry is address/name. Only two rows are expected below, so the third device, the
        // headset, is not listed.
        Camera.remotesNearby("AA:BB:CC:00:00:01/Camorama_0001", "AA:BB:CC:00:00:02/Camorama_0002",
                "11:22:33:44:55:66/SomeHeadset");
    }

    @After
    public void tearDown() {
        CameraRun.leaveAll();
        // The opened screens are left first, then the main activity, then Camera is reset, so the
        // next test starts from the setUp state.
        StartTest.leave(main);
        Camera.reset();
    }

    private static BluetoothItem row(ListView list, int i) {
        // The adapter's items are BluetoothItem rows, in list order.
        return (BluetoothItem) list.getAdapter().getItem(i);
    }

    @Test
    public void remoteIsSearchedConnectedAndDisconnected() throws Exception {
        main = StartTest.start();
        SettingsCameraActivity s = CameraRun.settings(main);
        s.findViewById(R.id.btn_bluetooth).performClick();
        SettingBluetoothActivity bt = CameraRun.opened(s, SettingBluetoothActivity.class).get();
        CompoundButton on = bt.findViewById(R.id.switch_bluetooth);
        ListView list = bt.findViewById(R.id.listview);
        // Nothing is tapped until the screen has settled with the switch off and no click listener
        // on the refresh button.
        CameraRun.until(() -> bt.findViewById(R.id.btn_refound).hasOnClickListeners() == false && !on.isChecked());

        on.performClick();
        CameraRun.until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Camorama_0001", row(list, 0).getName());
        // The address is kept without its colons: AA:BB:CC:00:00:02 becomes AABBCC000002.
        assertEquals("AABBCC000002", row(list, 1).getAddr());

        // Position 1 is the second remote. Once it is connected, only its row is selected.
        list.performItemClick(null, 1, 1);
        CameraRun.until(() -> "Camorama_0002".equals(Camera.remoteConnected()) && row(list, 1).isSelect());
        assertFalse(row(list, 0).isSelect());
        StartTest.savePng(bt, null, "camera-7-bluetooth");

        bt.findViewById(R.id.btn_disconnect).performClick();
        CameraRun.until(() -> Camera.remoteConnected() == null && !row(list, 1).isSelect());

        on.performClick();
        // Switching off empties the list and turns off the camera's switch at index 5.
        CameraRun.until(() -> !Camera.switches()[5] && list.getAdapter().getCount() == 0);
        assertNull(Camera.remoteConnected());
    }
}
