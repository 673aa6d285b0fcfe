/*
 * Drives each sign-in end to end on Robolectric. Before every test the Cloud and Providers servers
 * start and the Twitter singletons lose any client. Each test tells Providers which account a
 * provider returns, starts the app through StartTest and clicks a sign-in button. It then runs the
 * main looper with waitFor until MainActivity's curUserInfo gets an id or an error toast shows.
 * Results are checked on the account Cloud stored, down to the avatar's center color. Screens that
 * the app starts for a result are run by hand through started and runForResult.
 */
package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.login.LoginActivity;
import com.evtenor.app.camorama.settings.PersonActivity;
import com.evtenor.app.camorama.share.SharePhotoActivity;
import com.evtenor.app.camorama.thirdpartylogin.twitter.TwitterLogin;
import com.evtenor.app.camorama.thirdpartylogin.twitter.TwitterShare;
import com.evtenor.app.camorama.thirdpartylogin.twitter.TwitterWebView;
import com.evtenor.app.stubs.Cloud;
import com.evtenor.app.stubs.Providers;
import com.evtenor.app.stubs.Providers.Provider;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

    /**
     * The MainActivity a test started, handed to StartTest.leave in tearDown; it stays null when a
     * test fails before starting it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServers() throws Exception {
        // The servers and the cleared singletons are ready before any test launches the app.
        Cloud.start();
        Providers.start(RuntimeEnvironment.getApplication());
        // Granted at install, as Android grants a normal permission the manifest names.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        newProcess();
    }

    /**
     * The app's process starts anew for each test, as it does on a phone: its Twitter singletons keep no client
     * (holding an earlier test's access token) from before.
     */
    static void newProcess() {
        // The field name must match the singleton's field exactly; ReflectionHelpers.setField
        // fails on a name it can't find.
        ReflectionHelpers.setField(TwitterLogin.getInstance(), "twitter", null);
        ReflectionHelpers.setField(TwitterShare.getInstance(), "twitter", null);
    }

    @After
    public void tearDown() {
        // Destroys the activity first, then stops Providers and Cloud, the reverse of the order in
        // startServers.
        StartTest.leave(main);
        Providers.stop();
        Cloud.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not the looper's clock. Each round advances the looper
        // 50 ms and sleeps 20 ms of real time, so 20 s allows roughly 1000 rounds and up to about
        // 50 s of scheduled messages.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Checked only after the condition failed, so a condition that is true on the first
            // call passes even with no time left; a timeout fails the test with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets work on threads other than the main looper move on between
            // looper turns.
            Thread.sleep(20);
        }
    }

    /** Opens the Me tab, which shows the sign-in buttons. */
    private MainActivity meTab() throws Exception {
        // Stored in the field so tearDown destroys it even when a later assertion fails.
        main = StartTest.start();
        MainActivity activity = main.get();
        // Idling after the click lets the tab switch run before the caller looks up btn_wechat and
        // the other buttons.
        activity.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int pictureColor(byte[] jpeg) {
        // Only the center pixel is sampled, so that single pixel decides the avatar's color.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertColor(int expected, int actual) {
        // Each of red, green and blue may differ by at most 7, because JPEG encoding shifts colors
        // slightly. For example, 0x3366cc against 0x3468c9 differs by 1, 2 and 3 and passes, while
        // a blue of 0xc4 against 0xcc differs by 8 and fails. Alpha is ignored, and the failure
        // message is the actual color in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test
    public void weChatFromTheMeTab() throws Exception {
        // The gender passed as 2 is expected back in Cloud as the string "2", and the avatar's
        // center color as close to 0x3366cc.
        Providers.signIn(Provider.WECHAT, "oWx-ann", "Ann", 2, "uWx-ann", 0x3366cc);
        final MainActivity activity = meTab();
        activity.findViewById(R.id.btn_wechat).performClick();
        // The test treats a non-null curUserInfo.id as the end of the sign-in and only then reads
        // Cloud.
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);

        // Cloud records type "1" for this WeChat sign-in, against "5" for Twitter and "4" for
        // Facebook in the tests below.
        Cloud.User user = Cloud.users().get(0);
        assertEquals("1", user.type);
        assertEquals("oWx-ann", user.openid);
        assertEquals("uWx-ann", user.unionid);
        assertEquals("Ann", user.nickname);
        assertEquals("2", user.gender);
        assertColor(0x3366cc, pictureColor(Cloud.file(user.avatar)));
        // The name may be shown after the id is set, so the test waits a second time, for
        // name_info.
        waitFor(() -> activity.findViewById(R.id.name_info) != null);
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.name_info)).getText().toString());
    }

    @Test
    public void weChatFromTheSignInScreen() throws Exception {
        // Sharing a panorama's web link while signed out opens the sign-in screen.
        Providers.signIn(Provider.WECHAT, "oWx-dee", "Dee", 1, "uWx-dee", 0x884422);
        main = StartTest.start();
        Intent intent = new Intent(main.get(), SharePhotoActivity.class)
                .putExtra("filePath", ShareTest.panorama().getPath()).putExtra("currentWatchType", 0);
        ActivityController<SharePhotoActivity> share = Robolectric.buildActivity(SharePhotoActivity.class, intent).setup();
        share.get().findViewById(R.id.btn_share).performClick();
        // The share click starts LoginActivity for a result; runForResult runs it, clicks its
        // WeChat button and hands its result back to SharePhotoActivity.
        runForResult(share.get(), LoginActivity.class, R.id.btn_wechat);
        assertTrue(share.get().findViewById(R.id.share_layout).isShown());
        // The share screen is destroyed here because tearDown only leaves main.
        share.pause().stop().destroy();

        Cloud.User user = Cloud.users().get(0);
        assertEquals("1", user.type);
        assertEquals("Dee", user.nickname);
        assertEquals("1", user.gender);
        assertColor(0x884422, pictureColor(Cloud.file(user.avatar)));
    }

    @Test
    public void cancelledSignInsStaySignedOut() throws Exception {
        // All three providers get an account, which is what lets the last Twitter attempt below
        // succeed.
        Providers.signIn(Provider.WECHAT, "oWx-bob", "Bob", 1, "uWx-bob", 0x00ff00);
        Providers.signIn(Provider.FACEBOOK, "10000001", "Bob F", 0, null, 0x00ff00);
        Providers.signIn(Provider.TWITTER, "7200001", "Bob T", 0, null, 0x00ff00);
        final MainActivity activity = meTab();
        final String message = activity.getString(R.string.login_error);

        // WeChat: the user cancels in the WeChat app.
        Providers.declineNextSignIn(Provider.WECHAT);
        activity.findViewById(R.id.btn_wechat).performClick();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));

        // Facebook: the user cancels the sign-in dialog.
        ShadowToast.reset();
        // ShadowToast.reset just before clears the WeChat toast; otherwise this wait would pass at
        // once on it.
        Providers.declineNextSignIn(Provider.FACEBOOK);
        activity.findViewById(R.id.btn_facebook).performClick();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));

        // Twitter: the user denies access on Twitter's page.
        ShadowToast.reset();
        Providers.declineNextSignIn(Provider.TWITTER);
        activity.findViewById(R.id.btn_twitter).performClick();
        // No view is clicked (0); the test waits until the page finishes by itself after the
        // denial.
        runForResult(activity, TwitterWebView.class, 0);
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));

        // Twitter: the user leaves its sign-in page with Back before it has loaded.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_twitter).performClick();
        ShadowActivity.IntentForResult page = started(activity, TwitterWebView.class, true);
        // create() alone, with no start or resume, gives the page before it has loaded.
        ActivityController<TwitterWebView> web = Robolectric.buildActivity(TwitterWebView.class, page.intent).create();
        web.get().onBackPressed();
        // Back's result code goes to MainActivity with no data intent.
        shadowOf(activity).receiveResult(page.intent, shadowOf(web.get()).getResultCode(), null);
        web.destroy();
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must close too, not just the toast appear.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // After four failed attempts, there is no id, the sign-in buttons still show and Cloud
        // holds no account.
        assertNull(activity.curUserInfo.id);
        assertTrue(activity.findViewById(R.id.btn_wechat).isShown());
        assertTrue(Cloud.users().isEmpty());

        // Twitter again after the denial: its sign-in page opens and signs in.
        activity.findViewById(R.id.btn_twitter).performClick();
        // The earlier denial is not remembered: the page opens again and this time signs in as the
        // registered Twitter account.
        runForResult(activity, TwitterWebView.class, 0);
        waitFor(() -> activity.curUserInfo.id != null);
        assertEquals("7200001", Cloud.users().get(0).openid);
    }

    @Test
    public void weChatProfileWithoutUnionIdIsRefused() throws Exception {
        // An app bound to no open-platform account: WeChat's profile reply has no unionid.
        Providers.signIn(Provider.WECHAT, "oWx-cy", "Cy", 1, null, 0x00ff00);
        final MainActivity activity = meTab();
        activity.findViewById(R.id.btn_wechat).performClick();
        // The missing unionid alone makes the app show login_error, and Cloud gets no account.
        waitFor(() -> activity.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.curUserInfo.id);
        assertTrue(Cloud.users().isEmpty());
    }

    /** Waits for the caller to start an activity of this class for a result; null if none is started. */
    static ShadowActivity.IntentForResult started(Activity caller, Class<?> cls, boolean wait) throws Exception {
        // A one-slot array lets the lambda store the match, since a lambda can only read
        // effectively final locals.
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Callable<Boolean> look = () -> {
            ShadowActivity.IntentForResult next;
            // Drains the caller's started-for-result intents in order; intents for other classes
            // are taken off the queue and dropped, so a later call won't see them.
            while (found[0] == null && (next = shadowOf(caller).getNextStartedActivityForResult()) != null)
                if (next.intent.getComponent() != null && cls.getName().equals(next.intent.getComponent().getClassName()))
                    found[0] = next;
            return found[0] != null;
        };
        // With wait, the search repeats until a match or the 20 s timeout; without it, one pass
        // runs and null means none had been started.
        if (wait)
            waitFor(look);
        else
            look.call();
        return found[0];
    }

    /**
     * Runs the activity that the caller started for a result, as the phone does, with what the user does on it
     * (clicks a view, or 0), and hands its result back.
     */
    static <T extends Activity> T runForResult(Activity caller, Class<T> cls, int click) throws Exception {
        ShadowActivity.IntentForResult started = started(caller, cls, true);
        // setup runs create, start and resume, so the screen is live before the click.
        final ActivityController<T> controller = Robolectric.buildActivity(cls, started.intent).setup();
        if (click != 0)
            controller.get().findViewById(click).performClick();
        // The screen counts as done only once it has called finish, so its result code is final.
        waitFor(() -> controller.get().isFinishing());
        ShadowActivity shadow = shadowOf(controller.get());
        controller.pause().stop().destroy();
        // The shadow read here was taken before destroy and still gives the result the screen set.
        shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        // Returns the destroyed activity for callers that want to inspect it.
        return controller.get();
    }

    @Test
    public void twitterFirstThroughTheSignInPageThenFromTheSavedToken() throws Exception {
        Providers.signIn(Provider.TWITTER, "7123456", "Cat", 0, null, 0xcc3333);
        final MainActivity activity = meTab();
        activity.findViewById(R.id.btn_twitter).performClick();
        runForResult(activity, TwitterWebView.class, 0);
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);
        Cloud.User user = Cloud.users().get(0);
        assertEquals("5", user.type);
        assertEquals("7123456", user.openid);
        assertEquals("Cat", user.nickname);
        assertColor(0xcc3333, pictureColor(Cloud.file(user.avatar)));

        // Signed out, the user signs in with Twitter again: the saved token, no sign-in page.
        activity.findViewById(R.id.cloud_info_layout).performClick();
        // Clicking the account row starts PersonActivity for a result; logging out there returns
        // MainActivity signed out.
        runForResult(activity, PersonActivity.class, R.id.btn_logout);
        // The null check covers the sign-in buttons not yet being back in the view tree.
        waitFor(() -> activity.findViewById(R.id.btn_twitter) != null && activity.findViewById(R.id.btn_twitter).isShown());
        assertNull(activity.curUserInfo.id);
        activity.findViewById(R.id.btn_twitter).performClick();
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);
        // No TwitterWebView was started this time, so the second sign-in went without the page.
        assertNull(started(activity, TwitterWebView.class, false));
        // The same Cloud id and still one account: the returning user was matched and not added
        // again.
        assertEquals(user.id, activity.curUserInfo.id);
        assertEquals(1, Cloud.users().size());
    }

    @Test
    public void facebookThroughTheSignInDialog() throws Exception {
        Providers.signIn(Provider.FACEBOOK, "10203040", "Dan Eve", 0, null, 0x33aa33);
        final MainActivity activity = meTab();
        activity.findViewById(R.id.btn_facebook).performClick();
        waitFor(() -> activity.curUserInfo != null && activity.curUserInfo.id != null);
        Cloud.User user = Cloud.users().get(0);
        assertEquals("4", user.type);
        assertEquals("10203040", user.openid);
        assertEquals("Dan Eve", user.nickname);
        assertColor(0x33aa33, pictureColor(Cloud.file(user.avatar)));
    }
}
