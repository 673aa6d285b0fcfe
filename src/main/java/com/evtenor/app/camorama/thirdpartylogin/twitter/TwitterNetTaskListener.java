/*
 * Callbacks through which the four background tasks report on the main thread: a success flag plus
 * the fetched value, which each task leaves null when the flag is false.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;

import twitter4j.Status;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public interface TwitterNetTaskListener {
    void didReceiveRequestToken(boolean bStatus, RequestToken token);
    void didReceiveAccessToken(boolean bStatus, AccessToken token);
    void didReceiveLoginResultmodel(boolean bStatus, LoginResultModel model);
    void didReceivePostStatus(boolean bStatus, Status status);
}
