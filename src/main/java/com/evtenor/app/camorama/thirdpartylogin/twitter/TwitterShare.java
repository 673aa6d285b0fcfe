/*
 * Posts text, with an optional image, to Twitter for an IShareListener. share joins the title,
 * description and URL into one StatusUpdate and attaches an image read from the given URI. With a
 * stored access token it posts at once; without one it runs the request-token, web sign-in and
 * access-token chain, then posts the saved update. Each callback path ends in requestDidFinish,
 * which closes the image stream, dismisses the dialog and reports 0, 1002 or 1006 through
 * didShareFinished. The singleton's fields hold the pending update and request token between
 * steps, so a second share overwrites a first one still in progress.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.thirdpartylogin.core.IShareListener;
import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/***
 * Step 1 : login
 * Step 2 : post twitter
 */
public class TwitterShare implements TwitterNetTaskListener {

    /**
     * Created eagerly; share replaces the activity and listener that later callbacks use.
     */
    private static TwitterShare instance = new TwitterShare();
    private Activity activity;
    private Twitter twitter;
    private RequestToken requestToken = null;
    protected IShareListener shareListener;

    public static final String KEY_TWITTER_ACCESS_TOKEN = "KEY_TWITTER_ACCESS_TOKEN";
    public static final String KEY_TWITTER_ACCESS_TOKEN_SECRET = "KEY_TWITTER_ACCESS_TOKEN_SECRET";

    public static final String TWITTER_CALLBACK_URL = "oauth://twitter";
    public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    /**
     * Differs from TwitterLogin's 4321 so the two flows' results can be told apart.
     */
    private static final int TWITTER_WEBVIEW_REQUEST_CODE = 1234;

    /**
     * Built in share and kept here until didReceiveAccessToken posts it after sign-in.
     */
    private StatusUpdate statusUpdate;

    /**
     * Image stream attached to statusUpdate, closed once the share ends.
     */
    private BufferedInputStream imageStream;

    public static TwitterShare getInstance() {
        return instance;
    }

    /**
     * An IOException from opening the image propagates before the progress dialog is shown or any
     * task starts.
     */
    public void share(Activity activity, String titleText, String descriptionText, String urlSting, Uri imageUri, IShareListener shareListener) throws IOException, TwitterException {
        this.activity = activity;
        this.shareListener = shareListener;

        // Parts are joined with no separator and null parts are skipped. For example, title
        // "Trip", description "Photo" and URL null give "TripPhoto", and all three null give empty
        // text.
        String contentText = "";
        if (titleText != null) {
            contentText += titleText;
        }

        if (descriptionText != null) {
            contentText += descriptionText;
        }

        if (urlSting != null) {
            contentText += urlSting;
        }

        // Must come after the activity is assigned, since the keys are read from its resources.
        initTwitterInstance();

        StatusUpdate status = new StatusUpdate(contentText);
        if (imageUri != null) {
            // The URI is turned into a java.net.URL and opened on the calling thread. A scheme
            // with no URL handler throws MalformedURLException, which is an IOException.
            URL url = new URL(imageUri.toString());
            URLConnection conn = url.openConnection();
            imageStream = new BufferedInputStream(conn.getInputStream());
            // The stream is attached under the fixed name image.jpg and stays open until
            // requestDidFinish closes it.
            status.setMedia("image.jpg", imageStream);
        }
        this.statusUpdate = status;

        // notify ui show progress dialog
        if (this.shareListener != null) {
            this.shareListener.requestShowProgressDialog();
        }

        // Reads the same stored token as TwitterLogin; if none is stored, sign-in runs before
        // posting.
        AccessToken accessToken = checkLogin();
        if (accessToken != null) {
            twitter.setOAuthAccessToken(accessToken);
            new PostTwitterTask().execute(this, twitter, status);
        } else {
            new TwitterGetRequestTokenTask().execute((TwitterNetTaskListener) this, twitter, TWITTER_CALLBACK_URL);
        }
    }

    public void initTwitterInstance() {
        if (this.twitter == null) {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            // Resource ids are looked up by name at runtime. An unknown name yields 0, and
            // getString(0) then throws Resources.NotFoundException.
            int resId = getStringId(activity.getApplicationContext(), "twitter_app_id");
            String consumerKey = activity.getResources().getString(resId);
            resId = getStringId(activity.getApplicationContext(), "twitter_secret");
            String consumerSecret = activity.getResources().getString(resId);
            builder.setOAuthConsumerKey(consumerKey);
            builder.setOAuthConsumerSecret(consumerSecret);
            Configuration conf = builder.build();
            TwitterFactory tf = new TwitterFactory(conf);
            twitter = tf.getInstance();
        }
    }

    public int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /* (non-Javadoc)
     * @see TwitterNetTaskListener#didReceivePostStatus(boolean, twitter4j.Status)
     */
    @Override
    public void didReceivePostStatus(boolean bStatus, Status status) {
        // notify ui dismiss progress dialog
        if (this.shareListener != null) {
            this.shareListener.requestDismissProgressDialog();
        }
        // Code 0 after a successful post, 1006 when updateStatus threw.
        if (bStatus) {
            requestDidFinish(0, null);
        } else {
            requestDidFinish(1006, null);
        }
    }

    /* (non-Javadoc)
     * @see TwitterNetTaskListener#didReceiveAccessToken(boolean, twitter4j.auth.AccessToken)
     */
    @Override
    public void didReceiveAccessToken(boolean bStatus, AccessToken token) {
        // Saving the token lets later shares post without the web page. The update posted is the
        // one built in share.
        if (bStatus) {
            saveAccessToken(token);
            twitter.setOAuthAccessToken(token);
            new PostTwitterTask().execute(this, twitter, statusUpdate);
        } else {
            requestDidFinish(1002, null);
        }
    }

    /* (non-Javadoc)
     * @see TwitterNetTaskListener#didReceiveLoginResultmodel(boolean, LoginResultModel)
     */
    @Override
    public void didReceiveLoginResultmodel(boolean bStatus, LoginResultModel model) {
        // NOTHING
    }

    /* (non-Javadoc)
     * @see TwitterNetTaskListener#didReceiveRequestToken(boolean, twitter4j.auth.RequestToken)
     */
    @Override
    public void didReceiveRequestToken(boolean bStatus, RequestToken token) {
        if (!bStatus) {
            requestDidFinish(1002, null);
        } else {
            // Kept for onActivityResult, which exchanges it together with the verifier.
            requestToken = token;
            Intent webViewIntent = new Intent(activity.getApplicationContext(), TwitterWebView.class);
            // TwitterWebView loads this Uri from the "twitter_url" extra.
            webViewIntent.putExtra("twitter_url", Uri.parse(token.getAuthorizationURL().toString()));
            activity.startActivityForResult(webViewIntent, TWITTER_WEBVIEW_REQUEST_CODE);
        }
    }

    /**
     * Not an override; the hosting activity must forward its results here. Only this flow's
     * request code with RESULT_OK continues; a cancelled sign-in page ends the share with 1002.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == TWITTER_WEBVIEW_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A null verifier makes the access-token task report false, ending the share with
                // 1002.
                String oauthVerifier = data.getStringExtra(URL_TWITTER_OAUTH_VERIFIER);
                new TwitterGetAccessTokenTask().execute(this, twitter, requestToken, oauthVerifier);
            } else {
                requestDidFinish(1002, null);
            }
        }
    }

    private void requestDidFinish(int code, LoginResultModel model) {
        // Closes the image stream on every end path, whether or not the post succeeded, and resets
        // the field to null.
        closeImageStream();
        // notify ui dismiss progress dialog
        if (this.shareListener != null) {
            this.shareListener.requestDismissProgressDialog();
        }
        if (this.shareListener != null) {
            this.shareListener.didShareFinished(code);
        }
    }

    /**
     * Both parts must be stored; if either is missing, this returns null and the web sign-in runs.
     */
    private AccessToken checkLogin() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        String accessToken = sharedPreferences.getString(KEY_TWITTER_ACCESS_TOKEN, null);
        String accessTokenSecret = sharedPreferences.getString(KEY_TWITTER_ACCESS_TOKEN_SECRET, null);
        if (accessToken != null && accessTokenSecret != null) {
            return new AccessToken(accessToken, accessTokenSecret);
        } else {
            return null;
        }
    }


    private void saveAccessToken(AccessToken token) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_TWITTER_ACCESS_TOKEN, token.getToken());
        editor.putString(KEY_TWITTER_ACCESS_TOKEN_SECRET, token.getTokenSecret());
        // apply writes in the background, but later reads through the same preferences already see
        // the values.
        editor.apply();

    }

    private void closeImageStream() {
        Utils.closeQuietly(imageStream);
        imageStream = null;
    }

    private void clearAccessToken() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(KEY_TWITTER_ACCESS_TOKEN);
        editor.remove(KEY_TWITTER_ACCESS_TOKEN_SECRET);
        editor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        // Same file as TwitterLogin, so a token saved by either flow is used by both.
        return activity.getSharedPreferences("com.evtenor.camorama.car.twitter.login",
                Activity.MODE_PRIVATE);
    }

}
