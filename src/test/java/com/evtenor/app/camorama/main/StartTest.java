/*
 * Launches the app through the launcher the manifest names and walks through the start: the
 * privacy prompt, agreeing or refusing, the permission request and MainActivity. launch, agree and
 * start are also used by SignInTest. leave destroys a started MainActivity in tearDown, which is
 * why tests keep its controller in a field. savePng draws a screen, with the prompt over it when
 * showing, into a PNG under target/screens.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The start, as a user does it on a phone with an SD card: the launcher named in the manifest,
 * the privacy prompt, the four permissions, MainActivity. Saves a PNG of each screen under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * Set as the phone's device id in launch; the first test expects Constants.IMEI to equal it
     * after agreeing.
     */
    static final String DEVICE_ID = "358240051111110";

    /** Opens the launcher activity of the manifest and lets it show the privacy prompt. */
    static Activity launch() throws Exception {
        // Storage is reported mounted and the device id set before the launcher starts, so the app
        // sees both from its first screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        // The launcher is looked up in the manifest, not named, so the test follows whatever
        // activity the manifest marks; the first test checks that it is WelcomeActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity welcome = Robolectric.buildActivity(cls, launcher).setup().get();
        // Idling runs the posted work, after which the privacy prompt is showing.
        shadowOf(Looper.getMainLooper()).idle();
        return welcome;
    }

    static PopupWindow prompt() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Agrees, grants what the app asks for, and opens the screen it starts next. */
    static ActivityController<MainActivity> agree(Activity welcome) {
        prompt().getContentView().findViewById(R.id.policy_agree).performClick();
        // The agree click must have requested permissions; their names and request code are fed
        // back unchanged.
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[length] is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted.
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // MainActivity is built from the very intent the welcome screen started.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static ActivityController<MainActivity> start() throws Exception {
        return agree(launch());
    }

    /** Leaves MainActivity, so that its shared fragments are free for the next start. */
    static void leave(ActivityController<MainActivity> main) {
        // Null when the test never started MainActivity.
        if (main != null)
            main.pause().stop().destroy();
    }

    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        leave(main);
    }

    /** Draws the activity's window, and the popup over it when one is showing, into a PNG. */
    static void savePng(Activity activity, PopupWindow popup, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already be set up.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (popup != null && popup.isShowing()) {
            // The popup's root is drawn at the canvas origin, over the window.
            popup.getContentView().getRootView().draw(canvas);
        }
        // A relative path, resolved against the test's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void agreeingReachesMainActivityWithItsFourTabs() throws Exception {
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(prompt().isShowing());
        savePng(welcome, prompt(), "1-welcome-privacy-prompt");

        main = agree(welcome);
        // Compared as sets, so order doesn't matter, but exactly these four must be requested.
        assertEquals(new HashSet<String>(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO)),
                new HashSet<String>(Arrays.asList(shadowOf(welcome).getLastRequestedPermission().requestedPermissions)));
        assertTrue(welcome.isFinishing());
        assertEquals(DEVICE_ID, Constants.IMEI);
        assertNotNull(Constants.PATH_ALBUM);

        // Labels and expected strings pair by index: menu_txt0 with menu_camorama, and so on.
        int[] labels = {R.id.menu_txt0, R.id.menu_txt1, R.id.menu_txt2, R.id.menu_txt3};
        int[] texts = {R.string.menu_camorama, R.string.menu_album, R.string.menu_recommend, R.string.menu_me};
        for (int i = 0; i < labels.length; i++) {
            TextView label = main.get().findViewById(labels[i]);
            assertTrue(label.isShown());
            assertEquals(main.get().getString(texts[i]), label.getText().toString());
        }
        assertNotNull(main.get().findViewById(R.id.btn_connect));
        savePng(main.get(), null, "2-main");
    }

    @Test
    public void disagreeingLeavesTheApp() throws Exception {
        Activity welcome = launch();
        prompt().getContentView().findViewById(R.id.policy_disagree).performClick();

        assertTrue(welcome.isFinishing());
        assertFalse(prompt().isShowing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /** Android's cancelled permission request: empty arrays, nothing granted. Counts as a refusal. */
    @Test
    public void aCancelledPermissionRequestLeavesTheApp() throws Exception {
        Activity welcome = launch();
        prompt().getContentView().findViewById(R.id.policy_agree).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        shadowOf(welcome).getNextStartedActivity(); // the permission dialog, which Android then cancels
        // The same request code with empty arrays, which the welcome screen must treat as a
        // refusal.
        welcome.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);

        assertTrue(welcome.isFinishing());
        assertFalse(prompt().isShowing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
