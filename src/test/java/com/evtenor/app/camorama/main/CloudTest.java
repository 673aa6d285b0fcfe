package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetCloudThirdPartyLoginTask;
import com.evtenor.app.stubs.Cloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The cloud jobs, from the app's start, against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudTest {

    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        Cloud.start();
    }

    @After
    public void tearDown() {
        StartTest.leave(main);
        Cloud.stop();
    }

    /** Lets the main looper run until the condition holds (background tasks finish), at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = SystemClock.uptimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Signs in as the WeChat provider code does (grant login; the provider's picture becomes the avatar). */
    static void signIn(final MainActivity activity, String nickname) throws Exception {
        File head = File.createTempFile("head", ".jpg");
        head.deleteOnExit();
        FileOutputStream out = new FileOutputStream(head);
        out.write(jpeg(64, 64, Color.BLUE));
        out.close();
        activity.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        new WipetCloudThirdPartyLoginTask(activity, Utils.getIMEI(), "union-" + nickname, "open-" + nickname, "1",
                nickname, "1", "", "", "", head.toURI().toString()).execute();
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);
    }

    @Test
    public void signInMakesTheUserAndUploadsTheAvatar() throws Exception {
        main = StartTest.start();
        signIn(main.get(), "Ann");
        assertEquals(1, Cloud.users().size());
        Cloud.User user = Cloud.users().get(0);
        assertEquals("Ann", user.nickname);
        assertNotNull(Cloud.file(user.avatar));
        assertEquals(user.id, main.get().curUserInfo.id);
        waitFor(() -> ((TextView) main.get().findViewById(R.id.name_info)) != null);
        assertEquals("Ann", ((TextView) main.get().findViewById(R.id.name_info)).getText().toString());
    }
}
