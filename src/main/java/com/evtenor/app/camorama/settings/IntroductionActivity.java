/*
 * Shows the settings instructions page in a WebView loaded from Constants.SYBZ. The WebView stays
 * hidden until its client reports that the page has finished loading. Zoom is enabled with the
 * built-in controls.
 */
package com.evtenor.app.camorama.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

public class IntroductionActivity extends BaseActivity{

	private Title mTitle;

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_introduction);
		Utils.setColor(this, R.color.red);
		initTitle();
		initView();
	}

	private void initTitle() {
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setTitleName(getResources().getString(
				R.string.setting_instructions));
		mTitle.setBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void initView()
	{
		webView = (WebView) findViewById(R.id.webView);
		// Kept hidden so that the page only appears once onPageFinished makes the view visible.
		webView.setVisibility(View.GONE);
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
			
		});
		WebSettings webSettings = null;
		webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);

		// The built-in zoom controls depend on setSupportZoom(true) above to have any effect.
		webSettings.setBuiltInZoomControls(true);
		
		webView.loadUrl(Constants.SYBZ);
	}
	
}
