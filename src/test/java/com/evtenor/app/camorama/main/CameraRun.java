package com.evtenor.app.camorama.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.camorama.settings.SettingsCameraActivity;
import com.evtenor.app.camorama.command.CameraCommand;
import com.evtenor.app.stubs.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the camera tests share: the phone joined to the camera's Wi-Fi, waiting on the app's tasks. */
final class CameraRun {

    private CameraRun() {
    }

    /** A camera in reach at factory state, no link left from an earlier test. */
    static void cameraInReach() {
        Camera.reset();
        CameraConnection.shortConn = 0;
        CameraConnection.longConn = 0;
        CameraCommand.connectionHandle = 0;
        Camera.inReach(true);
    }

    /** The phone joined to the camera's Wi-Fi network, protected by a password or open. */
    static void joinWifi(String ssid, boolean withPassword) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        for (WifiConfiguration old : wifi.getConfiguredNetworks())
            wifi.removeNetwork(old.networkId);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        conf.status = WifiConfiguration.Status.CURRENT;
        conf.allowedKeyManagement.set(withPassword ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(conf);
    }

    /** Lets the main looper and the app's background tasks run until done() holds (at most 30 s, however busy the machine). */
    static void until(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call())
                return;
            Thread.sleep(3);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for activity to start one of cls, and opens it. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> cls) throws Exception {
        final Intent[] next = new Intent[1];
        until(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        // a screen that finished itself goes through its end, as on a phone
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.get(i).get() == from && from.isFinishing()) {
                opened.remove(i).pause().stop().destroy();
            }
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        opened.add(c);
        return c;
    }

    /** From the app's start, connect on the camera tab and open the live view it leads to. */
    static ActivityController<LiveActivity> live(ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.btn_connect).performClick();
        ActivityController<LiveActivity> live = opened(main.get(), LiveActivity.class);
        // the first state read takes the lock overlay away
        until(() -> !live.get().findViewById(R.id.layout_lock).isShown());
        return live;
    }

    /** From the app's start through the live view to the camera's settings. */
    static SettingsCameraActivity settings(ActivityController<MainActivity> main) throws Exception {
        LiveActivity live = live(main).get();
        live.findViewById(R.id.btn_settings).performClick();
        return opened(live, SettingsCameraActivity.class).get();
    }

    static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Leaves every screen opened through opened(), last first. */
    static void leaveAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        opened.clear();
    }
}
