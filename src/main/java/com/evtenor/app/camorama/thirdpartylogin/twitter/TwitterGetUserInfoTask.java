/*
 * Looks up the signed-in user's profile and packs it into a LoginResultModel for the listener. The
 * user id comes from the access token itself and the profile from a showUser call. On the main
 * thread the listener gets true with the model, or false with null when the lookup throws.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import android.os.AsyncTask;

import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterGetUserInfoTask extends AsyncTask {

    private Twitter twitter;
    private AccessToken accessToken;
    private TwitterNetTaskListener listener;

    private LoginResultModel resultModel;

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        this.listener = (TwitterNetTaskListener)objects[0];
        this.twitter = (Twitter)objects[1];
        // Arguments come as listener, client, access token. Both shown callers set the token on
        // the client before starting this task, so showUser is signed with it.
        this.accessToken = (AccessToken)objects[2];

        try {
            long user_id = this.accessToken.getUserId();
            User user = twitter.showUser(user_id);
            // open_id holds the numeric id as text, so an id of 12345 is stored as "12345".
            String oid = String.valueOf(user_id);
            String nickName = user.getName();
            String headImageUrl = user.getBiggerProfileImageURL();
            resultModel = new LoginResultModel();
            resultModel.open_id = oid;
            resultModel.nick_name = nickName;
            resultModel.head_img = headImageUrl;

        } catch (TwitterException e) {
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
        // resultModel is created only after showUser returns, so it is null on the false path.
        listener.didReceiveLoginResultmodel(bStatus, resultModel);
    }

}
