/*
 * Consent view shown by WelcomeActivity, in which the terms-of-service and privacy-policy phrases
 * inside the policy text become red, clickable spans. Each span opens its address from Constants
 * through an ACTION_VIEW intent. Agree dismisses the popup and then asks the activity to request
 * permissions; disagree exits the app.
 */
package com.evtenor.app.camorama.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.ClickableSpanEx;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

public class PrivacyPolicyPopView extends RelativeLayout {

	private WelcomeActivity welcomeActivity;

	public PrivacyPolicyPopView(Context context) {
		super(context);
		// The context must be a WelcomeActivity, because every button and link calls back into it.
		welcomeActivity = (WelcomeActivity) context;

		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.privacy_policy_view, this);

		TextViewEx txtDetail = (TextViewEx) findViewById(R.id.txt_detail);
		CharSequence charSequence = getContext().getText(R.string.policy_detail);

		String strTerms = getResources().getString(R.string.terms_of_service);
		String strPrivacyPolicy = getResources().getString(R.string.privacy_policy);

		int termsStart;
		int termsEnd;
		int privacyStart;
		int privacyEnd;
		// Japanese text uses fixed character ranges for the two phrases.
		if (Utils.isJa(getResources())) {

			termsStart = 8;
			termsEnd = 12;
			privacyStart = 13;
			privacyEnd = 23;
		} else {

			// In other languages the text must end with the privacy-policy phrase, after the terms
			// phrase and one separating character. For example, text length 50, privacy length 14
			// and terms length 16 give privacy 36 to 50 and terms 19 to 35.
			privacyStart = charSequence.length() - strPrivacyPolicy.length();
			privacyEnd = charSequence.length();

			termsStart = charSequence.length() - strPrivacyPolicy.length() - strTerms.length() - 1;
			termsEnd = charSequence.length() - strPrivacyPolicy.length() - 1;
		}

		SpannableString spanableInfo = new SpannableString(charSequence);
		ClickableSpanEx clickableSpanPolicy = new ClickableSpanEx() {
			@Override
			public void onClick(View widget) {
				showPrivacy();
			}
		};
		ClickableSpanEx clickableSpanTerms = new ClickableSpanEx() {
			@Override
			public void onClick(View widget) {
				showTerms();
			}
		};
		// Each range gets both a click span and a red colour span, so every clickable phrase is
		// also highlighted.
		spanableInfo.setSpan(clickableSpanPolicy, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanableInfo.setSpan(clickableSpanTerms, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanableInfo.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.red)), privacyStart,
				privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanableInfo.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.red)), termsStart,
				termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		txtDetail.setText(spanableInfo);
		// LinkMovementMethod is what lets taps on the ClickableSpans reach their onClick.
		txtDetail.setMovementMethod(LinkMovementMethod.getInstance());

		TextViewEx btnOk = (TextViewEx) findViewById(R.id.policy_agree);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is dismissed before the permission request starts.
				welcomeActivity.dismissPrivacyPolicyPopupWindow();
				welcomeActivity.requetPermission();
			}
		});

		TextViewEx btnCancel = (TextViewEx) findViewById(R.id.policy_disagree);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				welcomeActivity.exitApp();

			}
		});
	}

	private void showTerms() {
		Intent intent = new Intent();
		// Opens the terms address in whichever app handles a VIEW intent.
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(Constants.SERVICE_TERMS);
		intent.setData(content_url);
		welcomeActivity.startActivity(intent);
	}

	private void showPrivacy() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(Constants.PRIVACY_POLICY);
		intent.setData(content_url);
		welcomeActivity.startActivity(intent);
	}
}
