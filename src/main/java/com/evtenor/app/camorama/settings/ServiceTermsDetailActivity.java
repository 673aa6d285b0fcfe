/*
 * Shows the page at Constants.SERVICE_TERMS in a WebView under a title bar whose back button calls
 * onBackPressed. onCreate lays out and tints the screen, sets the title, then sets up the WebView,
 * which stays hidden until its client reports that a page finished loading.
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

/**
 * 服务条款界面
 */
public class ServiceTermsDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_terms_of_service);
        Utils.setColor(this, R.color.red);
        initTitle();
        initView();
    }

    private void initTitle() {
        Title mTitle = findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.terms_of_service));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        // A local is enough because the anonymous client below captures it as an effectively final
        // variable.
        WebView webView = findViewById(R.id.webView);
        // Hidden first so nothing shows until onPageFinished; if the load never finishes, the view
        // stays hidden.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });
        // All settings are applied before loadUrl so the first load already uses them.
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSupportZoom(true);//设置是否可以缩放
        webSettings.setBuiltInZoomControls(true);//是否显示缩放按钮
        webSettings.setDisplayZoomControls(false);//隐藏缩放按钮
        webView.loadUrl(Constants.SERVICE_TERMS);
    }
}
