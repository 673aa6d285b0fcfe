package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.stubs.Cloud;
import com.evtenor.app.stubs.Providers;
import com.evtenor.app.stubs.Providers.Provider;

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

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Sign-in with WeChat, Twitter and Facebook from the app's start, through the real SDKs and the providers'
 * stand-ins (Providers), ending on the cloud server stand-in (Cloud).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {

    private ActivityController<MainActivity> main;

    @Before
    public void startServers() throws Exception {
        Cloud.start();
        Providers.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StartTest.leave(main);
        Providers.stop();
        Cloud.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Opens the Me tab, which shows the sign-in buttons. */
    private MainActivity meTab() throws Exception {
        main = StartTest.start();
        MainActivity activity = main.get();
        activity.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int pictureColor(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void weChatFromTheMeTab() throws Exception {
        Providers.signIn(Provider.WECHAT, "oWx-ann", "Ann", 2, "uWx-ann", 0x3366cc);
        final MainActivity activity = meTab();
        activity.findViewById(R.id.btn_wechat).performClick();
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);

        Cloud.User user = Cloud.users().get(0);
        assertEquals("1", user.type);
        assertEquals("oWx-ann", user.openid);
        assertEquals("uWx-ann", user.unionid);
        assertEquals("Ann", user.nickname);
        assertEquals("2", user.gender);
        assertColor(0x3366cc, pictureColor(Cloud.file(user.avatar)));
        waitFor(() -> activity.findViewById(R.id.name_info) != null);
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.name_info)).getText().toString());
    }

    @Test
    public void weChatCancelledStaysSignedOut() throws Exception {
        Providers.signIn(Provider.WECHAT, "oWx-bob", "Bob", 1, "uWx-bob", 0x00ff00);
        Providers.declineNextSignIn(Provider.WECHAT);
        MainActivity activity = meTab();
        activity.findViewById(R.id.btn_wechat).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(activity.curUserInfo.id);
        assertTrue(Cloud.users().isEmpty());
    }
}
