package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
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

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.settings.AboutUsActivity;
import com.evtenor.app.camorama.settings.IntroductionActivity;
import com.evtenor.app.camorama.settings.OftenQuestionActivity;
import com.evtenor.app.camorama.settings.PrivacyPolicyDetailActivity;
import com.evtenor.app.camorama.settings.ServiceTermsDetailActivity;
import com.evtenor.app.camorama.settings.SettingsActivity;

import com.evtenor.app.camorama.entity.RecommendInfo;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.playback.RecomendVideoActivity;
import android.widget.EditText;
import android.widget.ImageView;

import com.evtenor.app.camorama.settings.NickNameActivity;
import com.evtenor.app.camorama.share.SharePhotoActivity;
import com.evtenor.app.camorama.settings.PersonActivity;
import android.widget.ListView;

import com.evtenor.app.camorama.comments.CommentsActivity;
import com.evtenor.app.camorama.wipetcloud.CommentInfo;

import com.evtenor.app.camorama.wipetcloud.PictureDetailActivity;

import org.robolectric.Robolectric;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.PopupWindow;

import com.evtenor.app.camorama.BuildConfig;
import com.evtenor.app.camorama.general.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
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
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start an intent with this action or class (null: any but a permission request). */
    static Intent waitForStarted(Activity activity, String action) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (action == null ? !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())
                        : action.equals(i.getAction()) || i.getComponent() != null && action.equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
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

    /** A tiny APK of this app's package, signed with a new key that the installed app is then signed with too. */
    static byte[] signedApk(int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + BuildConfig.APPLICATION_ID + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>").getBytes());
        run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "new.apk");
        run(dir, "keytool", "-genkeypair", "-keystore", "ks.p12", "-storepass", "secret", "-keypass", "secret", "-alias", "app",
                "-dname", "CN=app", "-keyalg", "RSA", "-keysize", "1024", "-validity", "10", "-noprompt");
        run(dir, "jarsigner", "-keystore", "ks.p12", "-storepass", "secret", "new.apk", "app");
        KeyStore ks = KeyStore.getInstance(new File(dir, "ks.p12"), "secret".toCharArray());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signatures =
                new Signature[]{new Signature(ks.getCertificate("app").getEncoded())};
        shadowOf(pm).setCanRequestPackageInstalls(true);
        return Files.readAllBytes(new File(dir, "new.apk").toPath());
    }

    private static void run(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes());
        zip.close();
        return bytes.toByteArray();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstallAskedForAndThePatchDownloads() throws Exception {
        byte[] apk = signedApk(3397);
        Cloud.setNewestVersion(3397, "v3.3.97", "Faster stitching", apk);
        byte[] patch = zip("patch.bin", "camera patch 3.3.7");
        Cloud.addPatch("3.3", "7", patch);

        main = StartTest.start();
        waitFor(() -> popup() != null && popup().isShowing());
        TextView content = popup().getContentView().findViewById(R.id.pop_content);
        assertTrue(content.getText().toString().contains("v3.3.97"));
        File patchFile = new File(Constants.PATH_TMP, "patch_3.3.7.zip");
        waitFor(patchFile::isFile);
        assertArrayEquals(patch, Files.readAllBytes(patchFile.toPath()));

        popup().getContentView().findViewById(R.id.sure_layout).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Intent install = waitForStarted(main.get(), Intent.ACTION_VIEW);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(Constants.PATH_TMP, "updataCamorama.apk").toPath()));
        assertEquals(apk.length / 1024, progress.getProgress());
    }

    /** A finger pulling the refresh view down (dy > 0, reload) or up (dy < 0, next page). */
    static void pull(View refresh, int dy) {
        int[] ys = {1000, 1000 + dy / 2, 1000 + dy};
        refresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, ys[1], 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, ys[2], 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, ys[2], 0));
    }

    static int pixel(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 16 && Math.abs(Color.green(color) - Color.green(expected)) < 16
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 16;
    }

    @Test
    public void cloudSpaceListsPagesOpensAndSharesAnItem() throws Exception {
        main = StartTest.start();
        signIn(main.get(), "Ann");
        String uid = main.get().curUserInfo.id;
        for (int i = 1; i <= 12; i++)
            Cloud.addItem(uid, "Pano " + i, "remark " + i, jpeg(200, 100, Color.GREEN), jpeg(80, 80, Color.RED));
        View refresh = main.get().findViewById(R.id.refresh_view);
        GridView grid = main.get().findViewById(R.id.list_content);

        pull(refresh, 600);
        waitFor(() -> grid.getAdapter().getCount() == 10);
        waitFor(() -> grid.getChildCount() > 0 && near(pixel(grid.getChildAt(0).findViewById(R.id.iv)), Color.RED));
        pull(refresh, -600);
        waitFor(() -> grid.getAdapter().getCount() == 12);

        Cloud.Item newest = Cloud.items().get(11);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = waitForStarted(main.get(), PictureDetailActivity.class.getName());
        assertEquals("Pano 12", open.getStringExtra("title"));
        ActivityController<PictureDetailActivity> detail = Robolectric.buildActivity(PictureDetailActivity.class, open).setup();
        WebView web = detail.get().findViewById(R.id.webView);
        String page = "http://share." + Constants.SERVER + "/" + newest.page + "?grant=" + uid;
        waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()));

        // INTERNET is a normal permission: granted at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        detail.get().findViewById(R.id.txt_select).performClick();
        detail.get().findViewById(R.id.btn_facebook).performClick();
        Intent share = waitForStarted(detail.get(), null);
        assertTrue(String.valueOf(share.getExtras()), deepString(share.getExtras()).contains(page));
        detail.pause().stop().destroy();
    }

    @Test
    public void deletingAnItemRemovesItOrShowsTheServersRefusal() throws Exception {
        main = StartTest.start();
        signIn(main.get(), "Ann");
        String uid = main.get().curUserInfo.id;
        Cloud.Item older = Cloud.addItem(uid, "Old", "", jpeg(20, 10, Color.GREEN), jpeg(8, 8, Color.RED));
        Cloud.Item newer = Cloud.addItem(uid, "New", "", jpeg(20, 10, Color.GREEN), jpeg(8, 8, Color.RED));
        GridView grid = main.get().findViewById(R.id.list_content);
        pull(main.get().findViewById(R.id.refresh_view), 600);
        waitFor(() -> grid.getChildCount() == 2);

        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        popup().getContentView().findViewById(R.id.sure_layout).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(older), Cloud.items());
        assertNull(Cloud.file("ufp/" + uid + "/" + newer.thumbnail));

        Cloud.removeItem(older.id);
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        popup().getContentView().findViewById(R.id.sure_layout).performClick();
        waitFor(() -> "file not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "+zh") // the grid offers comments in the Chinese version
    public void commentsListRepliesUnderTheirParentAndDeletingReloadsFromPageOne() throws Exception {
        main = StartTest.start();
        signIn(main.get(), "Ann");
        Cloud.Item item = Cloud.addItem(main.get().curUserInfo.id, "Pano", "", jpeg(20, 10, Color.GREEN), jpeg(8, 8, Color.RED));
        Cloud.Comment first = Cloud.addComment(item.id, "0", "Bob", "很好 & nice");
        for (int i = 2; i <= 11; i++)
            Cloud.addComment(item.id, "0", "Visitor " + i, "comment " + i);
        Cloud.Comment reply = Cloud.addComment(item.id, first.id, "Ann", "thanks");
        GridView grid = main.get().findViewById(R.id.list_content);
        pull(main.get().findViewById(R.id.refresh_view), 600);
        waitFor(() -> grid.getChildCount() == 1);

        grid.getChildAt(0).findViewById(R.id.comment_btn).performClick();
        ActivityController<CommentsActivity> comments = Robolectric.buildActivity(CommentsActivity.class,
                waitForStarted(main.get(), CommentsActivity.class.getName())).setup();
        ListView list = comments.get().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 11);
        CommentInfo parent = (CommentInfo) list.getAdapter().getItem(0), child = (CommentInfo) list.getAdapter().getItem(1);
        assertEquals("Bob", parent.getUname());
        assertEquals("很好 & nice", parent.getContents());
        assertEquals("0", parent.getLevel());
        assertEquals("thanks", child.getContents());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.reply).getVisibility());
        pull(comments.get().findViewById(R.id.refresh_view), -600);
        waitFor(() -> list.getAdapter().getCount() == 12);

        row.findViewById(R.id.btn_delete).performClick();
        popup().getContentView().findViewById(R.id.sure_layout).performClick();
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals(11, Cloud.comments().size());
        assertFalse(Cloud.comments().contains(reply));
        comments.pause().stop().destroy();
    }

    /** Plays the camera app, then the crop app, for a picture the profile screen asked for. */
    static void takeAndCrop(PersonActivity person, String capturePath, String cropPath, byte[] picture) throws Exception {
        Intent capture = waitForStarted(person, MediaStore.ACTION_IMAGE_CAPTURE);
        Files.write(new File(capturePath).toPath(), picture);
        shadowOf(person).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = waitForStarted(person, "com.android.camera.action.CROP");
        Files.write(new File(cropPath).toPath(), picture);
        shadowOf(person).receiveResult(crop, Activity.RESULT_OK, null);
    }

    @Test
    public void profileChangesAvatarLogoGenderNicknameAndLogsOut() throws Exception {
        main = StartTest.start();
        signIn(main.get(), "Ann");
        Cloud.User user = Cloud.users().get(0);
        main.get().findViewById(R.id.cloud_info_layout).performClick();
        Intent open = waitForStarted(main.get(), PersonActivity.class.getName());
        ActivityController<PersonActivity> personController = Robolectric.buildActivity(PersonActivity.class, open).setup();
        PersonActivity person = personController.get();

        person.findViewById(R.id.btn_edit_personal).performClick();
        popup().getContentView().findViewById(R.id.btn_takephoto).performClick();
        byte[] avatar = jpeg(50, 50, Color.YELLOW);
        takeAndCrop(person, Constants.PATH_AVATER_CAMERA_SAVE, Constants.PATH_AVATER, avatar);
        waitFor(() -> Arrays.equals(avatar, Cloud.file(user.avatar)));
        waitFor(() -> near(pixel(person.findViewById(R.id.avater_img)), Color.YELLOW));

        person.findViewById(R.id.btn_panoramic_logo).performClick();
        popup().getContentView().findViewById(R.id.btn_takephoto).performClick();
        byte[] logo = jpeg(100, 100, Color.CYAN);
        takeAndCrop(person, Constants.PATH_DIY_LOGO_CAMERA_SAVE, Constants.PATH_DIY_LOGO, logo);
        waitFor(() -> Arrays.equals(logo, Cloud.file(user.diylogo)));
        waitFor(() -> near(pixel(person.findViewById(R.id.img_panoramic_logo)), Color.CYAN));
        person.findViewById(R.id.btn_panoramic_logo).performClick();
        popup().getContentView().findViewById(R.id.btn_default).performClick();
        waitFor(() -> user.diylogo.isEmpty() && "".equals(person.curuser.panoramic_logo));

        person.findViewById(R.id.btn_edit_sex).performClick();
        popup().getContentView().findViewById(R.id.btn_localalbum).performClick();
        waitFor(() -> "2".equals(user.gender));
        waitFor(() -> person.getString(R.string.female).equals(
                ((TextView) person.findViewById(R.id.setting_sex_text)).getText().toString()));

        person.findViewById(R.id.btn_personal_homepage).performClick();
        ActivityController<NickNameActivity> nick = Robolectric.buildActivity(NickNameActivity.class,
                waitForStarted(person, NickNameActivity.class.getName())).setup();
        EditText edit = nick.get().findViewById(R.id.setting_personal_name_edit);
        edit.setText("");
        nick.get().findViewById(R.id.btn_right).performClick();
        assertEquals(person.getString(R.string.enter_nickname), ShadowToast.getTextOfLatestToast());
        edit.setText("Annie Lee");
        nick.get().findViewById(R.id.btn_right).performClick();
        waitFor(() -> nick.get().isFinishing());
        assertEquals("Annie Lee", user.nickname);
        assertEquals(9999, shadowOf(nick.get()).getResultCode());
        nick.pause().stop().destroy();

        person.findViewById(R.id.btn_logout).performClick();
        waitFor(person::isFinishing);
        assertTrue(user.devices.isEmpty());
        assertEquals(9999, shadowOf(person).getResultCode());
        assertNull(((ApplicaionEx) person.getApplication()).getUser_2().id);
        personController.pause().stop().destroy();
    }

    /** A one-second video made by ffmpeg. */
    static byte[] tinyVideo() throws Exception {
        File dir = Files.createTempDirectory("video").toFile();
        run(dir, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x32:rate=5", "-t", "1",
                "-pix_fmt", "yuv420p", "-y", "tiny.mp4");
        return Files.readAllBytes(new File(dir, "tiny.mp4").toPath());
    }

    @Test
    public void recommendedVideosListPageStreamAndDownloadResumingAfterABreak() throws Exception {
        byte[] video = tinyVideo();
        for (int i = 1; i <= 11; i++)
            Cloud.addRecommend("Tour " + i, "Cam", "tour" + i + ".mp4", video, jpeg(40, 20, Color.MAGENTA), i == 11);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        main = StartTest.start();
        main.get().findViewById(R.id.btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = FragmentRecommend.getInstance().getView();
        ListView list = tab.findViewById(R.id.list_content);
        View refresh = tab.findViewById(R.id.refresh_view);
        waitFor(() -> list.getAdapter().getCount() == 10);
        waitFor(() -> list.getChildCount() > 0 && near(pixel(list.getChildAt(0).findViewById(R.id.recommend_image)), Color.MAGENTA));
        pull(refresh, -600);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Tour 1", ((RecommendInfo) list.getAdapter().getItem(0)).title);
        pull(refresh, 600);
        waitFor(() -> list.getAdapter().getCount() == 10);

        list.performItemClick(list.getChildAt(0), 0, 0); // Tour 11 streams
        waitForStarted(main.get(), RecomendVideoActivity.class.getName());
        RecommendInfo streamed = ((ApplicaionEx) main.get().getApplication()).info;
        assertEquals("http://share." + Constants.SERVER + "/" + Cloud.recommends().get(10).video,
                URLDecoder.decode(streamed.show_url, "UTF-8"));

        RecommendInfo tour10 = (RecommendInfo) list.getAdapter().getItem(1);
        Cloud.breakNextDownloadAfter(video.length / 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        popup().getContentView().findViewById(R.id.sure_layout).performClick();
        waitFor(() -> main.get().getString(R.string.not_internet).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(video.length / 2, new File(Utils.getTmpPath(tour10.show_name)).length());

        list.performItemClick(list.getChildAt(1), 1, 1);
        popup().getContentView().findViewById(R.id.sure_layout).performClick();
        Intent play = waitForStarted(main.get(), LocalPlayerActivity.class.getName());
        assertEquals(tour10.getLocalPath(), play.getStringExtra("mFilePath"));
        assertArrayEquals(video, Files.readAllBytes(new File(tour10.getLocalPath()).toPath()));
        assertFalse(new File(Utils.getTmpPath(tour10.show_name)).exists());
        assertEquals(2, Cloud.recommends().get(9).downloads);
    }

    @Test
    public void sharingAPanoramaUploadsBothFilesAndHandsTheLinkToTheShareStep() throws Exception {
        main = StartTest.start();
        signIn(main.get(), "Ann");
        // what the image player exports for a share: the 2:1 picture followed by the source's last 48 bytes
        File pano = new File(Environment.getExternalStorageDirectory() + Constants.PATH_HTML5, "2_pano.jpg");
        pano.getParentFile().mkdirs();
        byte[] picture = jpeg(400, 200, Color.BLUE);
        Files.write(pano.toPath(), picture);
        Intent intent = new Intent(main.get(), SharePhotoActivity.class).putExtra("filePath", pano.getPath())
                .putExtra("currentWatchType", 2);
        ActivityController<SharePhotoActivity> share = Robolectric.buildActivity(SharePhotoActivity.class, intent).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        share.get().titleEdit.setText("Sunrise");
        share.get().findViewById(R.id.btn_share).performClick();
        assertEquals(View.VISIBLE, share.get().findViewById(R.id.share_layout).getVisibility());
        share.get().findViewById(R.id.btn_facebook).performClick();
        Intent facebook = waitForStarted(share.get(), null);

        Cloud.Item item = Cloud.items().get(0);
        assertEquals("Sunrise", item.title);
        assertEquals("2", item.sent.get("direction"));
        assertEquals(String.valueOf(pano.hashCode()), item.sent.get("hcode"));
        assertArrayEquals(picture, Cloud.file("ufp/" + item.userId + "/" + item.id + "_pano.jpg"));
        Bitmap thumb = BitmapFactory.decodeByteArray(Cloud.file("ufp/" + item.userId + "/" + item.thumbnail), 0,
                Cloud.file("ufp/" + item.userId + "/" + item.thumbnail).length);
        assertEquals(2 * thumb.getHeight(), thumb.getWidth());
        String link = "http://share." + Constants.SERVER + "/" + item.page;
        assertEquals(link, share.get().finalshareUrl);
        assertTrue(deepString(facebook.getExtras()).contains(link));
        share.pause().stop().destroy();
    }

    @Test
    public void aCrashIsUploadedAtTheNextStartAndItsRowAndFileRemoved() throws Exception {
        main = StartTest.start();
        Thread crashing = new Thread(() -> { throw new IllegalStateException("stitching broke"); });
        crashing.start();
        crashing.join();
        DatabaseHelper db = DatabaseHelper.getInstance(main.get(), "CAMORAMA_DATABASE", null);
        assertEquals(1, db.selectLogFile().size());
        File log = new File(Constants.PATH_LOG, db.selectLogFile().get(0).getFilename());
        assertTrue(log.isFile());
        StartTest.leave(main);

        main = StartTest.start();
        waitFor(() -> Cloud.crashLogs().size() == 1);
        Cloud.CrashLog received = Cloud.crashLogs().get(0);
        assertTrue(new String(received.data).contains("stitching broke"));
        assertEquals(log.getName(), received.fileName);
        assertEquals(BuildConfig.VERSION_NAME, received.appver);
        assertEquals(StartTest.DEVICE_ID, received.imei);
        waitFor(() -> db.selectLogFile().isEmpty() && !log.exists());
    }

    /** Opens a settings page screen and checks its WebView asks the server for the page the server holds there. */
    static void assertLoadsServerPage(Activity from, String screen, String path) throws Exception {
        ActivityController<? extends Activity> page = Robolectric.buildActivity(
                Class.forName(screen).asSubclass(Activity.class), waitForStarted(from, screen)).setup();
        String url = "http://share." + Constants.SERVER + "/" + path;
        assertEquals(url, shadowOf((WebView) page.get().findViewById(R.id.webView)).getLastLoadedUrl());
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertArrayEquals(Cloud.file(path), in.readAllBytes());
        }
        page.pause().stop().destroy();
    }

    @Test
    public void theSettingsPagesLoadTheirServerPages() throws Exception {
        String[] pages = {"mzsm/Camorama-Instruction.html", "mzsm/faqForC3.html", "mzsm/camo-mzsm.html", "mzsm/yszc.html"};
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

        main.get().findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView law = main.get().findViewById(R.id.btn_law);
        Spanned text = (Spanned) law.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        ClickableSpan privacy = text.getSpanStart(links[0]) > text.getSpanStart(links[1]) ? links[0] : links[1];
        privacy.onClick(law);
        assertLoadsServerPage(main.get(), PrivacyPolicyDetailActivity.class.getName(), pages[3]);
    }

    /** Every value of a bundle and the bundles in it, as text. */
    static String deepString(Bundle b) {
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
        assertEquals(1, Cloud.users().size());
        Cloud.User user = Cloud.users().get(0);
        assertEquals("Ann", user.nickname);
        assertNotNull(Cloud.file(user.avatar));
        assertEquals(user.id, main.get().curUserInfo.id);
        waitFor(() -> ((TextView) main.get().findViewById(R.id.name_info)) != null);
        assertEquals("Ann", ((TextView) main.get().findViewById(R.id.name_info)).getText().toString());
    }
}
