/*
 * Shows a login screen with Facebook, Twitter and WeChat sign-in buttons and a legal notice whose
 * privacy-policy and terms phrases are red, tappable links. Each button calls
 * SocialSDKManager.login with a listener. The listener turns progress requests into
 * MSG_SHOW_PROGRESS and MSG_CLOSE_PROGRESS messages, which OnMsg handles. When the listener gets a
 * non-null result, it starts a WipetCloudThirdPartyLoginTask with the returned identity.
 * do_login_result stores a successful user on the application object, sets the activity result,
 * and on every path posts MSG_FINISH to close the screen. onActivityResult passes each result on
 * to SocialSDKManager as well as to the base class.
 */
package com.evtenor.app.camorama.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.ClickableSpanEx;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetCloudThirdPartyLoginTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.settings.PrivacyPolicyDetailActivity;
import com.evtenor.app.camorama.settings.ServiceTermsDetailActivity;
import com.evtenor.app.camorama.thirdpartylogin.SocialSDKManager;
import com.evtenor.app.camorama.thirdpartylogin.core.Constants.LoginType;
import com.evtenor.app.camorama.thirdpartylogin.core.ILoginListener;
import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

public class LoginActivity extends BaseActivity
{
    private Title mTitle;
    /**
     * Message codes dispatched in OnMsg; the three values differ so the switch can tell them
     * apart.
     */
    private final int MSG_FINISH = 100;
    private final int MSG_SHOW_PROGRESS = 109;
    private final int MSG_CLOSE_PROGRESS = 110;
    private LinearLayout btn_facebook, btn_twitter, btn_wechat;
    private TextViewEx btn_law;
    private SharedPreferences mPreference;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Utils.setColor(this, R.color.red);
        mPreference = PreferenceManager.getDefaultSharedPreferences(this);
        initTitle();
        initView();
    }

    private void initTitle()
    {
        mTitle = (Title) findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.login));
        // The title bar's back control behaves exactly like the system back action.
        mTitle.setBackOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

    }

    private void initView()
    {
        btn_facebook = (LinearLayout) findViewById(R.id.btn_facebook);
        btn_facebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickFacebook();
            }
        });
        btn_twitter = (LinearLayout) findViewById(R.id.btn_twitter);

        btn_twitter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickTwitter();
            }
        });
        btn_wechat = (LinearLayout) findViewById(R.id.btn_wechat);
        btn_wechat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickWechat();
            }
        });

        // Builds the legal notice so that only the privacy and terms phrases inside R.string.law
        // are clickable and coloured.
        btn_law = (TextViewEx) findViewById(R.id.btn_law);
        CharSequence law = getText(R.string.law);
        String termsStr = getResources().getString(R.string.terms_of_service);
        String privacyStr = getResources().getString(R.string.privacy_policy);
        int privacyS = 0;
        int privacyE = 0;
        int termsS = 0;
        int termsE = 0;
        // Japanese text uses fixed character offsets for both links instead of computing them from
        // the phrase lengths, so these numbers must be updated whenever that translation of
        // R.string.law changes.
        if (Utils.isJa(getResources()))
        {
            privacyS = 13;
            privacyE = 23;
            termsS = 8;
            termsE = 12;

        }
        else
        {
            // Other locales assume law ends with the privacy phrase plus one final character, and
            // that the terms phrase ends Constants.HE characters before the privacy phrase starts.
            // Example: law length 60 and privacy length 14 give privacyS 45 and privacyE 59; with
            // terms length 16, termsE is 45 - HE and termsS is 29 - HE. If the text does not match
            // that layout, the spans cover the wrong characters, and an out-of-range index makes
            // setSpan throw.
            privacyS = law.length() - privacyStr.length() - 1;
            privacyE = law.length() - 1;
            termsS = law.length() - privacyStr.length() - 1 - Constants.HE
                    - termsStr.length();
            termsE = law.length() - privacyStr.length() - 1 - Constants.HE;
        }
        // Each range gets a ClickableSpanEx that opens its detail screen and a red
        // ForegroundColorSpan. The exclusive-exclusive flag keeps text inserted at either edge
        // outside the span.
        SpannableString msp = new SpannableString(law);
        msp.setSpan(new ClickableSpanEx()
        {
            @Override
            public void onClick(View widget)
            {
                clickPrivacy();
            }
        }, privacyS, privacyE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new ClickableSpanEx()
        {
            @Override
            public void onClick(View widget)
            {
                clickTerms();
            }
        }, termsS, termsE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(
                new ForegroundColorSpan(getResources()
                        .getColor(R.color.red)), privacyS, privacyE,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(
                new ForegroundColorSpan(getResources()
                        .getColor(R.color.red)), termsS, termsE,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn_law.setText(msp);
        // Without LinkMovementMethod the TextView does not route touches to the clickable spans,
        // so the links would not respond.
        btn_law.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected boolean OnMsg(Message msg)
    {
        // MSG_FINISH closes the activity and still falls through to super.OnMsg. The two progress
        // codes return true and skip the base handler. Any other code goes straight to the base
        // class.
        switch (msg.what)
        {
            case MSG_FINISH:
            {
                finish();
            }
                break;
            case MSG_SHOW_PROGRESS:
            {
                showProgressDialog();
                return true;
            }
            case MSG_CLOSE_PROGRESS:
            {
                closeProgressDialog();
                return true;
            }

            default:
            {

            }
                break;
        }
        return super.OnMsg(msg);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    // 微信登陆
    private void clickWechat()
    {
        // The listener forwards a login result only when object is non-null and never checks
        // success; a null result starts no server call and leaves the screen open.
        SocialSDKManager.login(this, LoginType.LoginTypeWeixin, new ILoginListener()
        {
            @Override
            public void requestDidFinish(int success, LoginResultModel object)
            {
                if (object != null)
                {
                    // Passes the device IMEI, the provider's union and open IDs, the fixed code
                    // "1" for this provider, the nickname, gender and head image; the three empty
                    // strings fill the remaining arguments.
                    WipetCloudThirdPartyLoginTask thirdPartyLoginTask = new WipetCloudThirdPartyLoginTask(
                            LoginActivity.this, Utils.getIMEI(), object.union_id, object.open_id,
                            "1", object.nick_name, object.getGender(),
                            "", "", "", object.head_img);
                    thirdPartyLoginTask.execute();
                }
            }

            @Override
            public void requestWillStart()
            {
            }

            @Override
            public void requestShowProgressDialog()
            {
                // Progress requests are posted as messages, so the dialog is shown and closed
                // through OnMsg rather than directly inside the SDK callback.
                sendEmptyMessage(MSG_SHOW_PROGRESS);
            }

            @Override
            public void requestDismissProgressDialog()
            {
                sendEmptyMessage(MSG_CLOSE_PROGRESS);
            }

        });

    }

    private void clickFacebook()
    {
        // Same flow as clickWechat; only the login type and the fixed code "4" passed to the task
        // differ.
        SocialSDKManager.login(this, LoginType.LoginTypeFacebook, new ILoginListener()
        {
            @Override
            public void requestDidFinish(int success, LoginResultModel object)
            {
                if (object != null)
                {
                    WipetCloudThirdPartyLoginTask thirdPartyLoginTask = new WipetCloudThirdPartyLoginTask(
                            LoginActivity.this, Utils.getIMEI(), object.union_id, object.open_id,
                            "4", object.nick_name, object.getGender(),
                            "", "", "", object.head_img);
                    thirdPartyLoginTask.execute();
                }
            }

            @Override
            public void requestWillStart()
            {
            }

            @Override
            public void requestShowProgressDialog()
            {
                sendEmptyMessage(MSG_SHOW_PROGRESS);
            }

            @Override
            public void requestDismissProgressDialog()
            {
                sendEmptyMessage(MSG_CLOSE_PROGRESS);
            }

        });
    }

    private void clickTwitter()
    {
        // Same flow as clickWechat; only the login type and the fixed code "5" passed to the task
        // differ.
        SocialSDKManager.login(this, LoginType.LoginTypeTwitter, new ILoginListener()
        {
            @Override
            public void requestDidFinish(int success, LoginResultModel object)
            {
                if (object != null)
                {
                    WipetCloudThirdPartyLoginTask thirdPartyLoginTask = new WipetCloudThirdPartyLoginTask(
                            LoginActivity.this, Utils.getIMEI(), object.union_id, object.open_id,
                            "5", object.nick_name, object.getGender(),
                            "", "", "", object.head_img);
                    thirdPartyLoginTask.execute();
                }
            }

            @Override
            public void requestWillStart()
            {
            }

            @Override
            public void requestShowProgressDialog()
            {
                sendEmptyMessage(MSG_SHOW_PROGRESS);
            }

            @Override
            public void requestDismissProgressDialog()
            {
                sendEmptyMessage(MSG_CLOSE_PROGRESS);
            }

        });
    }

    private void clickTerms()
    {
        // Reached from the terms link span built in initView.
        Intent intent = new Intent();
        intent.setClass(this, ServiceTermsDetailActivity.class);
        startActivity(intent);
    }

    private void clickPrivacy()
    {
        // Reached from the privacy link span built in initView.
        Intent intent = new Intent();
        intent.setClass(this, PrivacyPolicyDetailActivity.class);
        startActivity(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK receives every result, whatever its requestCode, after the base class has
        // handled it.
        SocialSDKManager.onActivityResult(requestCode, resultCode, data);
    }

    public void do_login_result(boolean retError, UserInfo userInfo)
    {

        // A user is stored only when retError is true, userInfo is present, success equals "true"
        // and status equals "0".
        if (retError && userInfo != null
                && userInfo.success.equals("true")
                && userInfo.status.equals("0"))
        {
            ApplicaionEx applicaionEx = (ApplicaionEx) getApplication();
            applicaionEx.setUser(userInfo);
            // The code 10011 goes back to whichever activity started this one for a result; on
            // failure no result is set here.
            setResult(10011);
        }
        // Posted on every path, so the screen closes whether or not login succeeded.
        this.sendEmptyMessage(MSG_FINISH);
    }
}
