/*
 * Provides an embeddable login panel that inflates R.layout.login_view into itself and shows the
 * same three provider buttons and legal-notice links as the login screen. The provider buttons
 * hand off to the hosting MainActivity's click methods, so the login flow and its result handling
 * live there. The terms and privacy links open their detail screens through that same activity.
 * The constructor casts its context to MainActivity, so the panel can only be built with one.
 */
package com.evtenor.app.camorama.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.ClickableSpanEx;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.FragmentMe;
import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.camorama.settings.PrivacyPolicyDetailActivity;
import com.evtenor.app.camorama.settings.ServiceTermsDetailActivity;

public class LoginView extends RelativeLayout
{
    private LinearLayout btn_facebook, btn_twitter, btn_wechat;
    private TextViewEx btn_law;
    private SharedPreferences mPreference;
    /**
     * Set once in the constructor; every button click and link launch goes through it.
     */
    private MainActivity mainActivity;
    public LoginView(Context context, FragmentMe fragmentMe)
    {
        super(context);
        // Throws ClassCastException if the context is not a MainActivity.
        mainActivity = (MainActivity) context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to it, which is
        // what lets the findViewById calls in initView find them.
        mInflater.inflate(R.layout.login_view, this);
        initView();
    }

    private void initView()
    {
        btn_facebook = (LinearLayout) findViewById(R.id.btn_facebook);
        // Clicks are delegated to the activity; this view keeps no login state of its own.
        btn_facebook.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mainActivity.clickFacebook();

            }
        });
        btn_twitter = (LinearLayout) findViewById(R.id.btn_twitter);

        btn_twitter.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mainActivity.clickTwitter();
            }
        });
        btn_wechat = (LinearLayout) findViewById(R.id.btn_wechat);
        btn_wechat.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mainActivity.clickWechat();
            }
        });

        btn_law = (TextViewEx) findViewById(R.id.btn_law);
        CharSequence law = mainActivity.getText(R.string.law);
        String termsStr = getResources().getString(R.string.terms_of_service);
        String privacyStr = getResources().getString(R.string.privacy_policy);
        int privacyS = 0;
        int privacyE = 0;
        int termsS = 0;
        int termsE = 0;
        // Uses the same offset rule as LoginActivity: fixed offsets for Japanese, otherwise
        // positions counted back from the end of law using the privacy and terms phrase lengths
        // and Constants.HE. Both copies must be changed together to stay in step with the strings.
        if (Utils.isJa(getResources()))
        {
            privacyS = 13;
            privacyE = 23;
            termsS = 8;
            termsE = 12;

        }
        else
        {
            privacyS = law.length() - privacyStr.length() - 1;
            privacyE = law.length() - 1;
            termsS = law.length() - privacyStr.length() - 1 - Constants.HE
                    - termsStr.length();
            termsE = law.length() - privacyStr.length() - 1 - Constants.HE;
        }
        // Each range gets a click span that opens its detail screen and a red colour span, taken
        // from the activity's resources.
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
                new ForegroundColorSpan(mainActivity.getResources()
                        .getColor(R.color.red)), privacyS, privacyE,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(
                new ForegroundColorSpan(mainActivity.getResources()
                        .getColor(R.color.red)), termsS, termsE,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn_law.setText(msp);
        // LinkMovementMethod is required for the spans to receive taps.
        btn_law.setMovementMethod(LinkMovementMethod.getInstance());

    }


    private void clickTerms()
    {
        Intent intent = new Intent();
        // The activity starts the screen, using its own context for the intent.
        intent.setClass(mainActivity, ServiceTermsDetailActivity.class);
        mainActivity.startActivity(intent);
    }

    private void clickPrivacy()
    {
        Intent intent = new Intent();
        intent.setClass(mainActivity, PrivacyPolicyDetailActivity.class);
        mainActivity.startActivity(intent);
    }


}
