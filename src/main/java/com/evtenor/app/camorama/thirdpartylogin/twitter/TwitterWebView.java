/*
 * Shows Twitter's authorization page and returns the OAuth verifier to the activity that started
 * it. It loads the URL passed in the "twitter_url" extra. When a page whose URL begins with the
 * callback prefix finishes loading, it reads oauth_verifier from the query, returns it with
 * RESULT_OK and closes.
 */
package com.evtenor.app.camorama.thirdpartylogin.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtenor.app.camorama.R;

public class TwitterWebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_web_view);
        WebView webview = (WebView) findViewById(R.id.twitter_web_view);
        // JavaScript is enabled for the sign-in page.
        webview.getSettings().setJavaScriptEnabled(true);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The starter must supply "twitter_url"; both shown callers put a Uri there, which
        // toString turns back into text.
        webview.loadUrl(bundle.get("twitter_url").toString());

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns the default, so every navigation, including the callback, loads in this
                // WebView and reaches onPageFinished.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Uses TwitterLogin's constants, which equal TwitterShare's, so one page serves
                // both flows. For example, a callback ending in ?oauth_verifier=v returns "v";
                // without that parameter the result is still RESULT_OK with a null verifier.
                if (url != null && url.startsWith(TwitterLogin.TWITTER_CALLBACK_URL)) {
                    Uri uri = Uri.parse(url);
                    String oauthVerifier = uri.getQueryParameter(TwitterLogin.URL_TWITTER_OAUTH_VERIFIER);
                    Intent data = new Intent();
                    data.putExtra(TwitterLogin.URL_TWITTER_OAUTH_VERIFIER, oauthVerifier);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the page finishes it without setResult, so the caller gets RESULT_CANCELED,
        // which both shown callers turn into code 1002.
        finish();
    }

}
