/*
 * Shows the page at Constants.PRIVACY_POLICY in a WebView under a title bar whose back button
 * calls onBackPressed. onCreate lays out and tints the screen, sets the title, then sets up the
 * WebView, which stays hidden until its client reports that a page finished loading.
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
 * 隐私政策界面
 */
public class PrivacyPolicyDetailActivity extends BaseActivity {

    /**
     * Kept as a field so the WebViewClient callback can make the view visible once loading ends.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_detail_view);
        Utils.setColor(this, R.color.red);
        initTitle();
        initView();
    }

    private void initTitle() {
        Title mTitle = findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.privacy_policy));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initView() {

        webView = findViewById(R.id.webView);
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
        WebSettings webSettings = webView.getSettings();
        // All settings are applied before loadUrl so the first load already uses them.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSupportZoom(true);//设置是否可以缩放
        webSettings.setBuiltInZoomControls(true);//是否显示缩放按钮
        webSettings.setDisplayZoomControls(false);//隐藏缩放按钮
        webView.loadUrl(Constants.PRIVACY_POLICY);
    }
}
