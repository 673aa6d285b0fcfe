/*
 * Exchanges a request token and the verifier from the sign-in page for an access token, off the
 * main thread. The listener receives true with the token when the exchange succeeds. It receives
 * false with a null token when the verifier is null or the call throws.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import android.os.AsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterGetAccessTokenTask extends AsyncTask {

    private Twitter twitter;
    private RequestToken requestToken;
    private String OAUTH_VERIFIER;

    private AccessToken accessToken;
    private TwitterNetTaskListener listener;

    @Override
    protected Object doInBackground(Object[] objects) {
        this.listener = (TwitterNetTaskListener)objects[0];
        this.twitter = (Twitter)objects[1];
        this.requestToken = (RequestToken)objects[2];
        // Expected order is listener, client, request token, verifier. Only the verifier may be
        // null.
        this.OAUTH_VERIFIER = (String)objects[3];
        // No verifier: the user denied access on Twitter's page.
        if (OAUTH_VERIFIER == null) return false;
        try {
            accessToken = twitter.getOAuthAccessToken(requestToken, OAUTH_VERIFIER);
        } catch (TwitterException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        boolean bStatus = (boolean)o;
        listener.didReceiveAccessToken(bStatus, accessToken);
    }

}
