/*
 * Shows the FAQ page at Constants.FAQ in a WebView under the standard title bar, whose back button
 * closes the screen. The WebView stays hidden until the page has finished loading.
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

public class OftenQuestionActivity extends BaseActivity {

    private Title mTitle;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_faq);
        Utils.setColor(this,R.color.red);
        initTitle();
        initView();
    }

    private void initTitle() {
        mTitle = findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.setting_faq));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void initView() {
        webView = findViewById(R.id.webView);
        // Hiding the view keeps a blank or half-drawn page off screen; onPageFinished below makes
        // it visible.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });
        WebSettings webSettings = webView.getSettings();
        // Single-column layout fits the text to the screen width. Pinch zoom is enabled through
        // the built-in controls while their on-screen buttons are hidden.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//解决webview不能自适应屏幕
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // The client is installed before loading starts, so onPageFinished fires for this load.
        webView.loadUrl(Constants.FAQ);
    }


}
