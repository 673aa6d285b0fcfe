/*
 * Signs a user in through Twitter and returns their profile to an ILoginListener. login reuses an
 * access token from private SharedPreferences when both its parts are stored. Otherwise it chains
 * a request-token task, the TwitterWebView sign-in page and an access-token task, whose results
 * return here through TwitterNetTaskListener. Every path ends in requestDidFinish, with code 0 and
 * the model after a profile lookup succeeds, and code 1002 with null otherwise. The singleton's
 * fields carry the activity, listener, client and request token between these steps.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.thirdpartylogin.core.BaseLogin;
import com.evtenor.app.camorama.thirdpartylogin.core.ILoginListener;
import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterLogin extends BaseLogin implements TwitterNetTaskListener {

    /**
     * Created eagerly; each login call replaces the activity and listener that later callbacks
     * use.
     */
    private static TwitterLogin instance = new TwitterLogin();
    private Activity activity;
    protected ILoginListener loginListener;
    private Twitter twitter;
    /**
     * Set in didReceiveRequestToken and read in onActivityResult, where it is exchanged together
     * with the verifier.
     */
    private RequestToken requestToken = null;

    /**
     * TwitterShare uses the same key names in the same preferences file, so a token saved by
     * either class is found by both.
     */
    public static final String KEY_TWITTER_ACCESS_TOKEN = "KEY_TWITTER_ACCESS_TOKEN";
    public static final String KEY_TWITTER_ACCESS_TOKEN_SECRET = "KEY_TWITTER_ACCESS_TOKEN_SECRET";

    /**
     * Sent as the OAuth callback. TwitterWebView compares page URLs with this prefix to find the
     * verifier.
     */
    public static final String TWITTER_CALLBACK_URL = "oauth://twitter";
    public static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    /**
     * Identifies the sign-in page's result among other activity results. TwitterShare uses 1234
     * for its own flow.
     */
    private static final int TWITTER_WEBVIEW_REQUEST_CODE = 4321;

    public static TwitterLogin getInstance()
    {
        return instance;
    }

    /* (non-Javadoc)
     * @see BaseLogin#login(Activity, ILoginListener)
     */
    @Override
    public boolean login(Activity activity, ILoginListener loginListener)
    {
        this.activity = activity;
        this.loginListener = loginListener;

        // Must run after the activity is assigned, because the client is built from the activity's
        // string resources.
        initTwitterInstance();

        // notify i'll start network connection, request activity to bring command UI
        if (this.loginListener != null) {
            this.loginListener.requestWillStart();
        }

        // notify ui show progress dialog
        if (this.loginListener != null) {
            this.loginListener.requestShowProgressDialog();
        }

        // A stored token skips the web page. If that token no longer works, the user-info task
        // fails and didReceiveLoginResultmodel clears it, so the next login goes through sign-in
        // again.
        AccessToken accessToken = checkLogin();
        if (accessToken != null) {
            twitter.setOAuthAccessToken(accessToken);
            new TwitterGetUserInfoTask().execute(this, twitter, accessToken);
        } else {
            new TwitterGetRequestTokenTask().execute((TwitterNetTaskListener)this, twitter, TWITTER_CALLBACK_URL);
        }

        // Always true; the real outcome reaches the listener later through requestDidFinish.
        return true;
    }

    /**
     * Builds the client only on the first call. Later calls reuse it, so the consumer key and
     * secret are read from resources once.
     */
    public void initTwitterInstance() {
        if (this.twitter == null) {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            String consumerKey = activity.getResources().getString(R.string.twitter_app_id);
            String consumerSecret = activity.getResources().getString(R.string.twitter_secret);
            builder.setOAuthConsumerKey(consumerKey);
            builder.setOAuthConsumerSecret(consumerSecret);
            Configuration conf = builder.build();
            TwitterFactory tf = new TwitterFactory(conf);
            twitter = tf.getInstance();
        }
    }

    /**
     * Login never starts a post task, so there is nothing to handle here.
     */
    @Override
    public void didReceivePostStatus(boolean bStatus, Status status) {

    }

    /* (non-Javadoc)
     * @see TwitterNetTaskListener#didReceiveAccessToken(boolean, twitter4j.auth.AccessToken)
     */
    @Override
    public void didReceiveAccessToken(boolean bStatus, AccessToken token) {
        if (!bStatus) {
            // Reached when the verifier was null or the token exchange threw.
            requestDidFinish(1002, null);
        } else {
            // The client must carry the token before showUser runs. Saving it lets the next login
            // skip the web page.
            twitter.setOAuthAccessToken(token);
            saveAccessToken(token);
            new TwitterGetUserInfoTask().execute(this, twitter, token);
        }
    }

    /* (non-Javadoc)
     * @see TwitterNetTaskListener#didReceiveLoginResultmodel(boolean, LoginResultModel)
     */
    @Override
    public void didReceiveLoginResultmodel(boolean bStatus, LoginResultModel model) {
        if (!bStatus) {
            // Drops the stored token so it is not tried again on the next login.
            clearAccessToken();
            requestDidFinish(1002, null);
        } else {
            requestDidFinish(0, model);
        }
    }

    /* (non-Javadoc)
     * @see TwitterNetTaskListener#didReceiveRequestToken(boolean, twitter4j.auth.RequestToken)
     */
    @Override
    public void didReceiveRequestToken(boolean bStatus, RequestToken token) {
        if (!bStatus) {
            requestDidFinish(1002, null);
        } else {
            requestToken = token;
            Intent webViewIntent = new Intent(activity.getApplicationContext(), TwitterWebView.class);
            // The authorization URL goes in as a Uri under "twitter_url", the extra TwitterWebView
            // loads.
            webViewIntent.putExtra("twitter_url", Uri.parse(token.getAuthorizationURL()));
            activity.startActivityForResult(webViewIntent, TWITTER_WEBVIEW_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TWITTER_WEBVIEW_REQUEST_CODE) {
            // Any other result code reports the login failure to the listener.
            if (resultCode == Activity.RESULT_OK) {
                // The verifier can be null when the callback URL had no such parameter. The
                // access-token task then reports false and the login ends with 1002.
                String oauthVerifier = data.getStringExtra(URL_TWITTER_OAUTH_VERIFIER);
                new TwitterGetAccessTokenTask().execute(this, twitter, requestToken, oauthVerifier);
            } else {
                requestDidFinish(1002, null);
            }
        }
    }

    /**
     * Dismisses the progress dialog first and then reports the code, with the same order on every
     * end path.
     */
    private void requestDidFinish(int code, LoginResultModel model) {
        // notify i receive network response. close ui progressdialog
        if (this.loginListener != null) {
            this.loginListener.requestDismissProgressDialog();
        }

        if (this.loginListener != null) {
            this.loginListener.requestDidFinish(code, model);
        }
    }

    /**
     * Returns a token only when both parts are stored; if either is missing, login falls back to
     * the web sign-in.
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
        // apply writes to disk in the background, but later reads from the same preferences object
        // already see the new values.
        editor.apply();

    }

    private void clearAccessToken() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(KEY_TWITTER_ACCESS_TOKEN);
        editor.remove(KEY_TWITTER_ACCESS_TOKEN_SECRET);
        editor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        return activity.getSharedPreferences("com.evtenor.camorama.car.twitter.login",
                Activity.MODE_PRIVATE);
    }

}
