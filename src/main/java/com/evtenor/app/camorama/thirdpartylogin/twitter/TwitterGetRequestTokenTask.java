/*
 * Fetches an OAuth request token for a callback URL on a background thread and passes it to the
 * listener on the main thread. On failure the stack trace is printed and the listener gets false
 * with a null token. On success both shown callers take the token's authorization URL and open it
 * in TwitterWebView.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import android.os.AsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class TwitterGetRequestTokenTask extends AsyncTask {

    private Twitter twitter;
    private String callBackUrl;

    private RequestToken token;
    private TwitterNetTaskListener listener;

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        this.listener = (TwitterNetTaskListener)objects[0];
        this.twitter = (Twitter)objects[1];
        // Arguments come as listener, client, callback URL.
        this.callBackUrl = (String)objects[2];
        // A new sign-in: no token left on the client from an earlier one may sign the request.
        this.twitter.setOAuthAccessToken(null);
        try {
            this.token = this.twitter.getOAuthRequestToken(this.callBackUrl);
        } catch (TwitterException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        boolean bStatus = (boolean)o;
        // The token field is still null here whenever doInBackground returned false.
        listener.didReceiveRequestToken(bStatus, token);
    }

}
