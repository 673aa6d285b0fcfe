package com.evtenor.app.camorama.main;

import static com.evtenor.app.camorama.main.SignInTest.runForResult;
import static com.evtenor.app.camorama.main.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.screenshoot.PictureShareEditActivity;
import com.evtenor.app.camorama.screenshoot.SaveImageDetailActivity;
import com.evtenor.app.camorama.share.SharePhotoActivity;
import com.evtenor.app.camorama.thirdpartylogin.twitter.TwitterWebView;
import com.evtenor.app.camorama.wipetcloud.PictureDetailActivity;
import com.evtenor.app.stubs.Cloud;
import com.evtenor.app.stubs.Providers;
import com.evtenor.app.stubs.Providers.Provider;
import com.evtenor.app.stubs.Providers.Share;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Sharing through WeChat, Twitter and Facebook from the app's share screens, through the real SDKs and the
 * providers' stand-ins (Providers), which hold what they received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {

    /**
     * Set only by signedIn; tearDown passes it to StartTest.leave after the share screen is gone.
     */
    private ActivityController<MainActivity> main;
    /**
     * The share screen a test built, kept so tearDown can pause, stop and destroy it; it stays
     * null in a test that fails before building one, hence the check there.
     */
    private ActivityController<?> screen;

    @Before
    public void startServers() throws Exception {
        Cloud.start();
        Providers.start(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        SignInTest.newProcess();
    }

    @After
    public void tearDown() {
        if (screen != null)
            screen.pause().stop().destroy();
        StartTest.leave(main);
        Providers.stop();
        Cloud.stop();
    }

    /** Starts the app and signs in to the cloud with WeChat from the Me tab. */
    private MainActivity signedIn() throws Exception {
        // All three provider accounts are registered before StartTest.start, so any sign-in the
        // screens trigger later finds one.
        Providers.signIn(Provider.WECHAT, "oWx-eve", "Eve", 2, "uWx-eve", 0x2255aa);
        Providers.signIn(Provider.TWITTER, "8123456", "Eve T", 0, null, 0x2255aa);
        Providers.signIn(Provider.FACEBOOK, "20304050", "Eve F", 0, null, 0x2255aa);
        main = StartTest.start();
        final MainActivity activity = main.get();
        // The Me tab is opened and the looper idled before its WeChat button is clicked.
        activity.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_wechat).performClick();
        // curUserInfo is checked for null first so reading its id cannot throw; both are set only
        // once the WeChat sign-in has gone through.
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);
        return activity;
    }

    /**
     * A 400x200 (2:1) picture of one flat colour, written as a JPEG at quality 90 to pano.jpg in
     * external storage; each call overwrites the same file.
     */
    static File panorama() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(Environment.getExternalStorageDirectory(), "pano.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** On the web-link share screen: share, pick the provider; waits until the provider has one more share. */
    private static Share share(SharePhotoActivity screen, int button, Provider provider, boolean page) throws Exception {
        // The count is read before clicking, so the wait below detects the new share by size
        // alone, and the last entry of the list is the share just made.
        final int before = Providers.shared(provider).size();
        screen.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.share_layout).isShown());
        screen.findViewById(button).performClick();
        // Only with page true is the Twitter sign-in screen run through runForResult before
        // waiting for the post.
        if (page)
            runForResult(screen, TwitterWebView.class, 0);
        waitFor(() -> Providers.shared(provider).size() > before);
        List<Share> shares = Providers.shared(provider);
        return shares.get(shares.size() - 1);
    }

    /**
     * The page of the newest cloud item; each web-link share is checked to end with "/" plus this
     * page.
     */
    private static String lastPage() {
        List<Cloud.Item> items = Cloud.items();
        return items.get(items.size() - 1).page;
    }

    @Test
    public void webLinkToWeChatFriendsAndMomentsTwitterAndFacebook() throws Exception {
        MainActivity activity = signedIn();
        Intent intent = new Intent(activity, SharePhotoActivity.class)
                .putExtra("filePath", panorama().getPath()).putExtra("currentWatchType", 0);
        ActivityController<SharePhotoActivity> controller = Robolectric.buildActivity(SharePhotoActivity.class, intent).setup();
        screen = controller;
        SharePhotoActivity share = controller.get();
        ((EditText) share.findViewById(R.id.edit_share_info_title)).setText("Sea view");

        // Scene 0 is a chat with friends; moments use scene 1.
        Share friends = share(share, R.id.btn_wechat, Provider.WECHAT, false);
        assertEquals(0, friends.scene);
        assertEquals("Sea view", friends.text);
        // The link is given as the assertion message, so a failure shows what was actually sent.
        assertTrue(friends.link, friends.link.endsWith("/" + lastPage()));
        assertNotNull(friends.thumb);

        Share moments = share(share, R.id.btn_moments, Provider.WECHAT, false);
        assertEquals(1, moments.scene);
        assertEquals("Sea view", moments.title);
        assertTrue(moments.link.endsWith("/" + lastPage()));

        // Twitter, the first time: its sign-in page, then the post.
        Share tweet = share(share, R.id.btn_twitter, Provider.TWITTER, true);
        assertEquals("8123456", tweet.accountId);
        assertTrue(tweet.text, tweet.text.startsWith("Sea view") && tweet.text.endsWith("/" + lastPage()));

        Share post = share(share, R.id.btn_facebook, Provider.FACEBOOK, false);
        assertEquals("20304050", post.accountId);
        assertEquals("Sea view", post.text);
        assertTrue(post.link.endsWith("/" + lastPage()));
        // One cloud item per share: four shares leave four items.
        assertEquals(4, Cloud.items().size());
    }

    @Test
    public void cloudItemLinkToEachProviderAndARepeatedTweetRefused() throws Exception {
        MainActivity activity = signedIn();
        // The item carries a 200x100 green picture and an 80x80 red one; the WeChat thumbnail
        // checked later is red, so it comes from the second.
        Cloud.Item item = Cloud.addItem(activity.curUserInfo.id, "Harbour", "at dusk",
                CloudTest.jpeg(200, 100, Color.GREEN), CloudTest.jpeg(80, 80, Color.RED));
        GridView grid = activity.findViewById(R.id.list_content);
        // A 600-pixel pull refreshes the grid; the wait needs both the adapter count and a
        // laid-out child, since the click below uses getChildAt(0).
        CloudTest.pull(activity.findViewById(R.id.refresh_view), 600);
        waitFor(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = CloudTest.waitForStarted(activity, PictureDetailActivity.class.getName());
        ActivityController<PictureDetailActivity> controller = Robolectric.buildActivity(PictureDetailActivity.class, open).setup();
        screen = controller;
        final PictureDetailActivity detail = controller.get();
        // The expected page address: server, item page and the signed-in user's id as grant;
        // shares made from this screen must carry it exactly.
        String link = "http://share." + Constants.SERVER + "/" + item.page + "?grant=" + activity.curUserInfo.id;
        // The page loads once the item's thumbnail is in (the WeChat shares carry it).
        WebView web = detail.findViewById(R.id.webView);
        waitFor(() -> link.equals(shadowOf(web).getLastLoadedUrl()));

        int[] buttons = {R.id.btn_wechat, R.id.btn_moments, R.id.btn_twitter, R.id.btn_facebook};
        Provider[] providers = {Provider.WECHAT, Provider.WECHAT, Provider.TWITTER, Provider.FACEBOOK};
        Share[] got = new Share[4];
        // Each round opens the share panel with txt_select, picks one provider, and takes the
        // share at index before, which is the first one that round added.
        for (int i = 0; i < 4; i++) {
            final Provider provider = providers[i];
            final int before = Providers.shared(provider).size();
            detail.findViewById(R.id.txt_select).performClick();
            detail.findViewById(buttons[i]).performClick();
            if (provider == Provider.TWITTER)
                runForResult(detail, TwitterWebView.class, 0);
            waitFor(() -> Providers.shared(provider).size() > before);
            got[i] = Providers.shared(provider).get(before);
        }
        assertEquals(0, got[0].scene);
        assertEquals("Harbour", got[0].text);
        assertEquals(link, got[0].link);
        assertColor(Color.RED, got[0].thumb);
        assertEquals(1, got[1].scene);
        assertEquals("Harbour", got[1].title);
        assertEquals("Harbour" + link, got[2].text);
        assertEquals(link, got[3].link);
        // After the first tweet succeeds, the toast shows ErrCode:0.
        waitFor(() -> "ErrCode:0".equals(ShadowToast.getTextOfLatestToast()));

        // The same tweet again: Twitter refuses a duplicate, the screen says so.
        detail.findViewById(R.id.txt_select).performClick();
        detail.findViewById(R.id.btn_twitter).performClick();
        waitFor(() -> "ErrCode:1006".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Providers.shared(Provider.TWITTER).size());
    }

    /**
     * Decodes the JPEG and compares its centre pixel with CloudTest.near, which allows for
     * compression drift.
     */
    private static void assertColor(int expected, byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(CloudTest.near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), expected));
    }

    @Test
    public void screenshotFilteredThenSharedToWeChat() throws Exception {
        // The phone's GPU: OpenGL ES 2.0 (GPUImage asks for it).
        ConfigurationInfo gles = new ConfigurationInfo();
        // Major version in the high 16 bits, minor in the low: 0x20000 is ES 2.0.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles);
        MainActivity activity = signedIn();
        File shot = panorama();
        Intent intent = new Intent(activity, SaveImageDetailActivity.class)
                .putExtra("mFilePath", shot.getPath()).putExtra("mThumbPath", shot.getPath());
        ActivityController<SaveImageDetailActivity> controller =
                Robolectric.buildActivity(SaveImageDetailActivity.class, intent).setup();
        screen = controller;
        final SaveImageDetailActivity detail = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The filter screen: retro, then black and white, each applied as its cell in the grid shows it.
        for (int pick : new int[] {2, 5}) {
            detail.findViewById(R.id.save_screen).performClick();
            // The started intent for result is taken, so the filter screen can be built from it
            // and its result returned by hand.
            ShadowActivity.IntentForResult filters = SignInTest.started(detail, PictureShareEditActivity.class, true);
            ActivityController<PictureShareEditActivity> edit =
                    Robolectric.buildActivity(PictureShareEditActivity.class, filters.intent).setup();
            GridView grid = edit.get().findViewById(R.id.layout_img_gridview);
            shadowOf(Looper.getMainLooper()).idle();
            grid.performItemClick(grid.getChildAt(pick), pick, pick);
            // The filter screen's result code and intent are handed back by hand; without this the
            // detail screen would never apply the pick.
            shadowOf(detail).receiveResult(filters.intent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
            // The main view must end up with the same filter class as the picked cell's preview.
            assertEquals(((GPUImageView) grid.getChildAt(pick).findViewById(R.id.iv)).getFilter().getClass(),
                    ((GPUImageView) detail.findViewById(R.id.usview)).getFilter().getClass());
            edit.pause().stop().destroy();
        }
        // After picking 2 and then 5, curType holds the second pick, TYPE_HEIBAI.
        assertEquals(SaveImageDetailActivity.TYPE_HEIBAI, detail.curType);

        int[] buttons = {R.id.btn_wechat, R.id.btn_moments};
        for (int i = 0; i < 2; i++) {
            final int before = Providers.shared(Provider.WECHAT).size();
            detail.findViewById(R.id.txt_select).performClick();
            detail.findViewById(buttons[i]).performClick();
            waitFor(() -> Providers.shared(Provider.WECHAT).size() > before);
            Share picture = Providers.shared(Provider.WECHAT).get(before);
            // Round 0 shares to friends, round 1 to moments; the scene matches the index.
            assertEquals(i, picture.scene);
            Bitmap sent = BitmapFactory.decodeByteArray(picture.picture, 0, picture.picture.length);
            View view = detail.findViewById(R.id.usview);
            // The shared picture has the size of the on-screen usview, not of the 400x200 file.
            assertEquals(view.getWidth(), sent.getWidth());
            assertEquals(view.getHeight(), sent.getHeight());
            assertNotNull(picture.thumb);
        }
    }
}
