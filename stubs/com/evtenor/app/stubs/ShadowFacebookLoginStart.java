package com.evtenor.app.stubs;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone opening the Facebook sign-in dialog: a Robolectric shadow of the Facebook SDK's
 * LoginManager.ActivityStartActivityDelegate.startActivityForResult; it opens the SDK's request as
 * ShadowFacebookDialog opens a share dialog's.
 */
@Implements(className = "com.facebook.login.LoginManager$ActivityStartActivityDelegate", isInAndroidSdk = false)
public class ShadowFacebookLoginStart {

    @RealObject
    private Object real;

    @Implementation
    public void startActivityForResult(Intent intent, int requestCode) {
        ShadowFacebookDialog.open((Activity) ReflectionHelpers.getField(real, "activity"), intent, requestCode);
    }
}
