package com.evtenor.app.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the phone's web view where it shows a sign-in provider's page (the Twitter sign-in page in the
 * app's TwitterWebView, the Facebook sign-in and share dialogs in the SDK's WebDialog): a Robolectric shadow of
 * WebView that, for the providers' hosts, loads the page from the providers' stand-in server (Providers) after
 * loadUrl returns, as a web view does, follows its redirects and tells the view's WebViewClient: page started,
 * shouldOverrideUrlLoading for each redirect, page finished (also for a redirect to a scheme it cannot load, such
 * as an app's oauth:// or fbconnect:// callback). Other pages stay as Robolectric's web view keeps them.
 */
@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        if (!isProviderPage(url))
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                open(url);
            }
        });
    }

    private static boolean isProviderPage(String url) {
        try {
            String host = new URL(url).getHost();
            return url.startsWith("https:") && (host.equals("api.twitter.com") || host.equals("m.facebook.com"));
        } catch (Exception e) {
            return false;
        }
    }

    private void open(String url) {
        WebView view = (WebView) realView;
        WebViewClient client = getWebViewClient();
        if (client == null)
            client = new WebViewClient();
        client.onPageStarted(view, url, null);
        for (int hops = 0; hops < 10; hops++) {
            String location;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
                connection.disconnect();
            } catch (Exception e) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, String.valueOf(e), url);
                client.onPageFinished(view, url);
                return;
            }
            if (location == null)
                break;
            url = location;
            if (client.shouldOverrideUrlLoading(view, url))
                return;
            client.onPageStarted(view, url, null);
            if (!url.startsWith("https:") && !url.startsWith("http:"))
                break;
        }
        client.onPageFinished(view, url);
    }
}
