/*
 * Posts one status update on a background thread and reports the outcome on the main thread.
 * doInBackground reads its inputs from the argument array and keeps the returned Status in a
 * field. onPostExecute then hands the listener true with that Status, or false with a null Status
 * when updateStatus threw.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import android.os.AsyncTask;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class PostTwitterTask extends AsyncTask {

    private Twitter twitter;
    private StatusUpdate statusUpdate;
    private twitter4j.Status status;
    private TwitterNetTaskListener listener;

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        // Arguments must come in the order listener, client, update, or these casts fail.
        this.listener = (TwitterNetTaskListener)objects[0];
        this.twitter = (Twitter)objects[1];
        this.statusUpdate = (StatusUpdate) objects[2];

        try {
            status = this.twitter.updateStatus(statusUpdate);
        } catch (TwitterException e) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        boolean bStatus = (boolean)o;
        listener.didReceivePostStatus(bStatus, status);
    }

}
