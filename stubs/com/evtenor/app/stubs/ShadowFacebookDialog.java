package com.evtenor.app.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.AppCall;
import com.facebook.internal.DialogPresenter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone opening a Facebook dialog: a Robolectric shadow of DialogPresenter.present(AppCall, Activity)
 * (share dialogs; ShadowFacebookLoginStart does the same for the sign-in dialog). The SDK's request is started as
 * the SDK starts it, and then, as the phone would, the activity it names (the SDK's own FacebookActivity, whose web
 * dialog loads its page from FacebookServer through ShadowProviderWebView) is run, with the caller as its calling
 * activity; once it finishes, its result is handed to the caller's onActivityResult, where the app passes it on to
 * the SDK's callback manager.
 */
@Implements(value = DialogPresenter.class, isInAndroidSdk = false)
public class ShadowFacebookDialog {

    @Implementation
    protected static void present(AppCall appCall, Activity activity) {
        open(activity, appCall.getRequestIntent(), appCall.getRequestCode());
        appCall.setPending();
    }

    static void open(final Activity caller, final Intent intent, final int requestCode) {
        caller.startActivityForResult(intent, requestCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    ActivityController<? extends Activity> dialog = Robolectric.buildActivity(cls, intent);
                    shadowOf(dialog.get()).setCallingActivity(caller.getComponentName());
                    dialog.setup();
                    waitForResult(caller, intent, dialog, 0);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static void waitForResult(final Activity caller, final Intent request,
                                      final ActivityController<? extends Activity> dialog, final int polls) {
        if (dialog.get().isFinishing()) {
            ShadowActivity shadow = shadowOf(dialog.get());
            dialog.pause().stop().destroy();
            shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        } else if (polls < 300) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForResult(caller, request, dialog, polls + 1);
                }
            }, 100);
        }
    }
}
