/*
 * Holds the static helpers shared by the cloud tests, plus its own tests of app-wide cloud jobs:
 * update offers and patch downloads, crash-log upload, settings web pages, refused tokens and
 * sign-in. waitFor is the core of the helpers: it idles the main looper and polls a condition
 * until it holds or 45 seconds pass. waitForStarted builds on it to pick out intents the app
 * starts. Other helpers build inputs such as JPEG bytes, zips, a signed APK and a short video, or
 * replay user actions such as touches, camera and crop results and sign-in. External tools are run
 * through run, which fails the test with their output on a non-zero exit. Each test starts an
 * empty server in startServer and stops it in tearDown after closing the main activity.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtenor.app.camorama.BuildConfig;
import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetCloudThirdPartyLoginTask;
import com.evtenor.app.camorama.settings.AboutUsActivity;
import com.evtenor.app.camorama.settings.IntroductionActivity;
import com.evtenor.app.camorama.settings.OftenQuestionActivity;
import com.evtenor.app.camorama.settings.PersonActivity;
import com.evtenor.app.camorama.settings.PrivacyPolicyDetailActivity;
import com.evtenor.app.camorama.settings.ServiceTermsDetailActivity;
import com.evtenor.app.camorama.settings.SettingsActivity;
import com.evtenor.app.stubs.Cloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The cloud jobs, from the app's start, against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudTest {

    /**
     * Set by each test; tearDown hands it to StartTest.leave before the server is stopped.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        startCloud();
    }

    /** Starts the server empty; FileProvider's static path cache would keep an earlier test's storage folder. */
    static void startCloud() throws Exception {
        // sCache is private to FileProvider, so it is reached by reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Cloud.start();
    }

    @After
    public void tearDown() {
        StartTest.leave(main);
        Cloud.stop();
    }

    /** Lets the main looper run until the condition holds (background tasks finish), at most 45 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed poll, so a condition that is already true
        // passes even if evaluating it is slow.
        long end = System.currentTimeMillis() + 45000;
        while (true) {
            // Idling runs posted main-thread work, such as results that background tasks deliver
            // back to the UI.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets background threads progress between polls.
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start an intent with this action or class (null: any but a permission request). */
    static Intent waitForStarted(Activity activity, String action) throws Exception {
        // A one-element array, since the lambda cannot assign a captured local.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Started intents are drained in order; ones that don't match are consumed, so a later
            // call cannot find them.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (action == null ? !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())
                        : action.equals(i.getAction()) || i.getComponent() != null && action.equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static byte[] jpeg(int w, int h, int color) {
        // A solid-colour bitmap saved as JPEG at quality 90; decoding gives colours close to, not
        // equal to, color, which is why near exists.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the grant login as the WeChat provider code does (the provider's picture becomes the avatar). */
    static WipetCloudThirdPartyLoginTask grantLogin(MainActivity activity, String nickname) throws Exception {
        // The provider's picture is a real file, passed to the task as a file: URI.
        File head = File.createTempFile("head", ".jpg");
        head.deleteOnExit();
        Files.write(head.toPath(), jpeg(64, 64, Color.BLUE));
        // btn3 brings up the sign-in view before the task runs.
        activity.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The union and open ids are built from the nickname, so different nicknames give
        // different ids.
        WipetCloudThirdPartyLoginTask task = new WipetCloudThirdPartyLoginTask(activity, Utils.getIMEI(), "union-" + nickname,
                "open-" + nickname, "1", nickname, "1", "", "", "", head.toURI().toString());
        // Returned while still running; callers wait on its status or on curUserInfo.
        task.execute();
        return task;
    }

    static void signIn(final MainActivity activity, String nickname) throws Exception {
        grantLogin(activity, nickname);
        // Done once curUserInfo holds a server id.
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);
    }

    /** A tiny APK of this app's package, signed with a new key that the installed app is then signed with too. */
    static byte[] signedApk(int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        // The manifest carries only the package name and versionCode; aapt links it against
        // framework resources read from a fixed system path.
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + BuildConfig.APPLICATION_ID + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>").getBytes());
        run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "new.apk");
        // A fresh RSA key pair in a PKCS12 keystore, valid for 10 days.
        run(dir, "keytool", "-genkeypair", "-keystore", "ks.p12", "-storepass", "secret", "-keypass", "secret", "-alias", "app",
                "-dname", "CN=app", "-keyalg", "RSA", "-keysize", "1024", "-validity", "10", "-noprompt");
        run(dir, "jarsigner", "-keystore", "ks.p12", "-storepass", "secret", "new.apk", "app");
        // Installing this certificate as the app's own signature makes the new APK match the
        // installed app's signer.
        KeyStore ks = KeyStore.getInstance(new File(dir, "ks.p12"), "secret".toCharArray());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signatures =
                new Signature[]{new Signature(ks.getCertificate("app").getEncoded())};
        // Lets the app request package installs, which the install intent needs.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        return Files.readAllBytes(new File(dir, "new.apk").toPath());
    }

    private static void run(File dir, String... cmd) throws Exception {
        // stderr is merged into stdout, and the output is read fully before waitFor, so all of it
        // appears in the failure message.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One entry holding the text's bytes; closing the stream finishes the archive before its
        // bytes are taken.
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes());
        zip.close();
        return bytes.toByteArray();
    }

    static PopupWindow popup() {
        // The latest popup shown anywhere in the app, or null if none has been shown yet.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstallAskedForAndThePatchDownloads() throws Exception {
        // 3397 is above the installed version, so an update is offered.
        byte[] apk = signedApk(3397);
        Cloud.setNewestVersion(3397, "v3.3.97", "Faster stitching", apk);
        byte[] patch = zip("patch.bin", "camera patch 3.3.7");
        // Patch 7 for version 3.3, which the app saves as patch_3.3.7.zip.
        Cloud.addPatch("3.3", "7", patch);

        main = StartTest.start();
        // The offer popup must show and name the new version.
        waitFor(() -> popup() != null && popup().isShowing());
        TextView content = popup().getContentView().findViewById(R.id.pop_content);
        assertTrue(content.getText().toString().contains("v3.3.97"));
        File patchFile = new File(Constants.PATH_TMP, "patch_3.3.7.zip");
        // The patch downloads with no click from the user.
        waitFor(patchFile::isFile);
        assertArrayEquals(patch, Files.readAllBytes(patchFile.toPath()));

        // Confirming shows a progress dialog counted in KB, e.g. a 5000-byte APK ends at 5000 /
        // 1024 = 4.
        popup().getContentView().findViewById(R.id.sure_layout).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The install request is an ACTION_VIEW intent with the package-archive type.
        Intent install = waitForStarted(main.get(), Intent.ACTION_VIEW);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(Constants.PATH_TMP, "updataCamorama.apk").toPath()));
        assertEquals(apk.length / 1024, progress.getProgress());
    }

    /** A finger pulling the refresh view down (dy > 0, reload) or up (dy < 0, next page). */
    static void pull(View refresh, int dy) {
        // Three points 10 ms apart: the start, halfway and the full distance, e.g. dy = -600 gives
        // 1000, 700 and 400.
        int[] ys = {1000, 1000 + dy / 2, 1000 + dy};
        refresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, ys[1], 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, ys[2], 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, ys[2], 0));
    }

    static int pixel(ImageView view) {
        // Returns 0 while no bitmap is set; 0 is near only to black, e.g. near(0, Color.BLUE)
        // fails on the blue channel by 255.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static boolean near(int color, int expected) {
        // Each of red, green and blue must differ by less than 16, and alpha is ignored, e.g.
        // (250, 5, 3) is near pure red.
        return Math.abs(Color.red(color) - Color.red(expected)) < 16 && Math.abs(Color.green(color) - Color.green(expected)) < 16
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 16;
    }

    /** Plays the camera app, then the crop app, for a picture the profile screen asked for. */
    static void takeAndCrop(PersonActivity person, String capturePath, String cropPath, byte[] picture) throws Exception {
        // Before each OK result, the bytes are written to the path the app expects the camera or
        // the crop to have filled. The result intents carry no data, so the app has to read those
        // files.
        Intent capture = waitForStarted(person, MediaStore.ACTION_IMAGE_CAPTURE);
        Files.write(new File(capturePath).toPath(), picture);
        shadowOf(person).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = waitForStarted(person, "com.android.camera.action.CROP");
        Files.write(new File(cropPath).toPath(), picture);
        shadowOf(person).receiveResult(crop, Activity.RESULT_OK, null);
    }

    /** A one-second video made by ffmpeg. */
    static byte[] tinyVideo() throws Exception {
        File dir = Files.createTempDirectory("video").toFile();
        // A 64x32 test pattern at 5 frames per second for one second, in yuv420p.
        run(dir, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x32:rate=5", "-t", "1",
                "-pix_fmt", "yuv420p", "-y", "tiny.mp4");
        return Files.readAllBytes(new File(dir, "tiny.mp4").toPath());
    }

    @Test
    public void aCrashIsUploadedAtTheNextStartAndItsRowAndFileRemoved() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("mDatabaseHelper"); // an earlier test's database is gone
        helper.setAccessible(true);
        // Clearing the singleton makes getInstance open this test's database.
        helper.set(null, null);
        main = StartTest.start();
        // the start's own log upload pass (nothing to send) ends by removing the log folder: let it end first
        boolean[] settled = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> settled[0] = true);
        waitFor(() -> settled[0]);
        // An uncaught exception on a new thread reaches the app's crash handling, which must leave
        // one log row and its file.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("stitching broke"); });
        crashing.start();
        crashing.join();
        // Uses the app's database name, so it reads the rows the crash wrote.
        DatabaseHelper db = DatabaseHelper.getInstance(main.get(), "CAMORAMA_DATABASE", null);
        assertEquals(1, db.selectLogFile().size());
        File log = new File(Constants.PATH_LOG, db.selectLogFile().get(0).getFilename());
        assertTrue(log.isFile());
        // Closing and starting again runs the upload pass that sends pending logs.
        StartTest.leave(main);

        main = StartTest.start();
        waitFor(() -> Cloud.crashLogs().size() == 1);
        Cloud.CrashLog received = Cloud.crashLogs().get(0);
        assertTrue(new String(received.data).contains("stitching broke"));
        assertEquals(log.getName(), received.fileName);
        // Besides the log's bytes and name, the upload carries the app version and the device id.
        assertEquals(BuildConfig.VERSION_NAME, received.appver);
        assertEquals(StartTest.DEVICE_ID, received.imei);
        waitFor(() -> !log.exists()); // the task removes the row, then the file (the database is not shared while it works)
        assertTrue(db.selectLogFile().isEmpty());
    }

    /** Opens a settings page screen and checks its WebView asks the server for the page the server holds there. */
    static void assertLoadsServerPage(Activity from, String screen, String path) throws Exception {
        // The click that starts screen must already have happened; its intent is consumed from the
        // given activity.
        ActivityController<? extends Activity> page = Robolectric.buildActivity(
                Class.forName(screen).asSubclass(Activity.class), waitForStarted(from, screen)).setup();
        String url = "http://share." + Constants.SERVER + "/" + path;
        assertEquals(url, shadowOf((WebView) page.get().findViewById(R.id.webView)).getLastLoadedUrl());
        // Fetches the URL from the server over the network, proving it serves the same bytes
        // stored under path.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertArrayEquals(Cloud.file(path), in.readAllBytes());
        }
        page.pause().stop().destroy();
    }

    @Test
    public void theSettingsPagesLoadTheirServerPages() throws Exception {
        String[] pages = {"mzsm/Camorama-Instruction.html", "mzsm/faqForC3.html", "mzsm/camo-mzsm.html", "mzsm/yszc.html"};
        // Each page's body is its own path, so no two pages have the same bytes.
        for (String page : pages)
            Cloud.putFile(page, ("<html><body>" + page + "</body></html>").getBytes());
        main = StartTest.start();
        main.get().findViewById(R.id.setting).performClick();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                waitForStarted(main.get(), SettingsActivity.class.getName())).setup();
        settings.get().findViewById(R.id.btn_instructions).performClick();
        assertLoadsServerPage(settings.get(), IntroductionActivity.class.getName(), pages[0]);
        settings.get().findViewById(R.id.btn_faq).performClick();
        assertLoadsServerPage(settings.get(), OftenQuestionActivity.class.getName(), pages[1]);
        settings.get().findViewById(R.id.btn_about).performClick();
        ActivityController<AboutUsActivity> about = Robolectric.buildActivity(AboutUsActivity.class,
                waitForStarted(settings.get(), AboutUsActivity.class.getName())).setup();
        about.get().findViewById(R.id.fwtk_url).performClick();
        assertLoadsServerPage(about.get(), ServiceTermsDetailActivity.class.getName(), pages[2]);
        about.pause().stop().destroy();
        settings.pause().stop().destroy();

        // The privacy link lives in the law text of the sign-in view.
        main.get().findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView law = main.get().findViewById(R.id.btn_law);
        Spanned text = (Spanned) law.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Of the first two clickable spans, the one that starts later in the text is the privacy
        // link.
        ClickableSpan privacy = text.getSpanStart(links[0]) > text.getSpanStart(links[1]) ? links[0] : links[1];
        privacy.onClick(law);
        assertLoadsServerPage(main.get(), PrivacyPolicyDetailActivity.class.getName(), pages[3]);
    }

    @Test
    public void sameVersionNoPromptFailingTokenAndRefusedList() throws Exception {
        // The newest version equals the installed one, so no offer popup may show.
        Cloud.setNewestVersion(3396, "v3.3.96", "the installed one", new byte[]{1});
        Cloud.addPatch("3.3", "8", zip("patch.bin", "patch 3.3.8"));
        main = StartTest.start();
        File patch = new File(Constants.PATH_TMP, "patch_3.3.8.zip");
        waitFor(patch::isFile); // the version check has been answered
        assertTrue(popup() == null || !popup().isShowing());

        // With tokens refused the login fails: no user is made on the server and the app holds no
        // id.
        Cloud.refuseTokens(true);
        WipetCloudThirdPartyLoginTask login = grantLogin(main.get(), "Ann");
        waitFor(() -> login.getStatus() == AsyncTask.Status.FINISHED);
        // Idled once more, so the finished task's result has been handled before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.get().curUserInfo == null ? null : main.get().curUserInfo.id);
        assertTrue(Cloud.users().isEmpty());
        assertTrue(main.get().findViewById(R.id.btn_law).isShown()); // still the sign-in view

        Cloud.refuseTokens(false);
        signIn(main.get(), "Ann");
        Cloud.addItem(main.get().curUserInfo.id, "Pano", "", jpeg(20, 10, Color.GREEN), jpeg(8, 8, Color.RED));
        // Refusing tokens after sign-in makes the list request fail, showing the network-failed
        // toast and the empty view.
        Cloud.refuseTokens(true);
        pull(main.get().findViewById(R.id.refresh_view), 600);
        waitFor(() -> main.get().getString(R.string.network_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.get().findViewById(R.id.no_date_view).isShown());
    }

    /** Every value of a bundle and the bundles in it, as text. */
    static String deepString(Bundle b) {
        // Keys are visited in keySet order; nested bundles recurse, e.g. a=1 and b holding c=x
        // give "a=1;b=c=x;;".
        StringBuilder sb = new StringBuilder();
        for (String k : b.keySet()) {
            Object v = b.get(k);
            sb.append(k).append('=').append(v instanceof Bundle ? deepString((Bundle) v) : String.valueOf(v)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void signInMakesTheUserAndUploadsTheAvatar() throws Exception {
        main = StartTest.start();
        signIn(main.get(), "Ann");
        // One sign-in creates exactly one user, with the nickname and an uploaded avatar.
        assertEquals(1, Cloud.users().size());
        Cloud.User user = Cloud.users().get(0);
        assertEquals("Ann", user.nickname);
        assertNotNull(Cloud.file(user.avatar));
        assertEquals(user.id, main.get().curUserInfo.id);
        // name_info may be absent until the signed-in view is inflated.
        waitFor(() -> ((TextView) main.get().findViewById(R.id.name_info)) != null);
        assertEquals("Ann", ((TextView) main.get().findViewById(R.id.name_info)).getText().toString());
    }
}
