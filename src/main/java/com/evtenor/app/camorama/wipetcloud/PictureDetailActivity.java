/*
 * Shows a shared picture page in a WebView and lets the user share it to Facebook, Twitter, WeChat
 * chat or WeChat Moments. onCreate reads the page address, title and thumbnail from the Intent,
 * adds the current user id as a grant query parameter, and wires up the title bar and the share
 * panel. It then starts a task with the thumbnail value. savebitmap stores the bitmap it is given,
 * or the launcher icon if that is null, for the WeChat shares, and posts MSG_START_LOAD_URL; OnMsg
 * handles that message by calling loadURL. The WebViewClient records the last URL that finished
 * loading, which the back key uses, and shows an error view when a load fails.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.PictureShareAgainBitmapTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.thirdpartylogin.SocialSDKManager;
import com.evtenor.app.camorama.thirdpartylogin.core.IShareListener;
import com.evtenor.app.camorama.thirdpartylogin.weixin.WXSDKInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import twitter4j.TwitterException;

public class PictureDetailActivity extends BaseActivity {

    /**
     * Message codes checked in OnMsg; MSG_TITLE_SHARE has no case there and goes to the base
     * handler.
     */
    private final int MSG_TITLE_BACK = 10;
    private final int MSG_TITLE_SHARE = 11;
    private final int MSG_START_LOAD_URL = 12;

    /**
     * Holds the decoded Intent extra plus "?grant=" and the user id; it is both the page that is
     * loaded and the link every share sends.
     */
    private String path; // 网络链接
    private String title;
    private String remark;
    private String thumbnail;
    /**
     * The URL of the last page that finished loading; it is null until the first onPageFinished,
     * and onKeyDown reads it.
     */
    private String indexPage;

    private Animation scaleAnim;
    private WebView webView;
    private LinearLayout loaderrorView;

    private Title mTitle;
    private LinearLayout share_layout;
    private LinearLayout btn_facebook;
    private LinearLayout btn_twitter;
    private LinearLayout btn_wechat;
    private LinearLayout btn_moments;


    /**
     * The current user from the application; onCreate reads its id while building path, so it must
     * be set before this activity opens.
     */
    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myspace);
        Utils.setColor(PictureDetailActivity.this, R.color.red);
        userInfo = ((ApplicaionEx) getApplication()).getUser_2();

        mTitle = (Title) findViewById(R.id.title_layout);
        mTitle.setTitleName(getResources().getString(R.string.v_cloud));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitle.setSelectText(getString(R.string.share));
        mTitle.setSelectOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's share button only shows the panel; a tap on the panel itself, or any
                // share button, hides it again.
                share_layout.setVisibility(View.VISIBLE);
            }
        });

        scaleAnim = AnimationUtils.loadAnimation(this, R.anim.play_video_btn_scale);
        scaleAnim.setInterpolator(new LinearInterpolator());

        webView = (WebView) findViewById(R.id.webView);
        loaderrorView = (LinearLayout) findViewById(R.id.load_error_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // With this client every link opens inside this WebView, and it also tracks load
        // completion and errors.
        webView.setWebViewClient(new MyWebviewClient());

        try {
            path = URLDecoder.decode(getIntent().getStringExtra("path"), "UTF-8") + "?grant=" + userInfo.id;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        title = getIntent().getStringExtra("title");
        remark = getIntent().getStringExtra("remark");
        thumbnail = getIntent().getStringExtra("thumbnail");


        share_layout = (LinearLayout) findViewById(R.id.share_layout);
        share_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_layout.setVisibility(View.GONE);
            }
        });
        btn_facebook = (LinearLayout) findViewById(R.id.btn_facebook);
        btn_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToFacebook();
            }
        });
        btn_twitter = (LinearLayout) findViewById(R.id.btn_twitter);
        btn_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTwitter();
            }
        });
        btn_wechat = (LinearLayout) findViewById(R.id.btn_wechat);
        btn_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWechat();
            }
        });
        btn_moments = (LinearLayout) findViewById(R.id.btn_moments);
        btn_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToMoments();
            }
        });

        // This dialog stays up until savebitmap closes it.
        showProgressDialog();
        // the page is loaded once the thumbnail arrives in savebitmap()
        new PictureShareAgainBitmapTask().execute(this, thumbnail);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Twitter sign-in page of a share returns here.
        SocialSDKManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadURL() {
        // loadURL runs only from OnMsg; the WebChromeClient it sets hands alerts to the default
        // behaviour.
        webView.loadUrl(path);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Tapping the error view retries the load: it shows the dialog, hides the error view,
        // clears the page and its history, then reloads path, so back navigation starts over from
        // that page.
        loaderrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                loaderrorView.setVisibility(View.GONE);
                webView.clearView();
                webView.clearHistory();
                webView.loadUrl(path);
            }
        });
    }

    @Override
    protected boolean OnMsg(Message msg) {
        // MSG_START_LOAD_URL is what finally loads the page after savebitmap; other codes go to
        // BaseActivity.
        switch (msg.what) {
            case MSG_TITLE_BACK: {
                onBackPressed();
                return true;
            }
            case MSG_START_LOAD_URL:
                loadURL();
                return true;

            default:
                break;
        }
        return super.OnMsg(msg);
    }

    class MyWebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that this client has handled the link itself by
            // loading it in the same view.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Saved so that onKeyDown can tell when the user is on a list or index page.
            indexPage = url;
            closeProgressDialog();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // After an error the error view stays visible, and onKeyDown will not go back in
            // history while it shows.
            closeProgressDialog();
            loaderrorView.setVisibility(View.VISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On a list or index page, back closes the activity at once; for example, a URL
            // containing "mobile/index.php?id=3" matches.
            if (Utils.isNotEmpty(indexPage)
                    && (indexPage.indexOf("mobile/list.php?") >= 0 || indexPage.indexOf("mobile/index.php?") >= 0)) {
                finish();
                return true;
            } else if (webView.canGoBack() && loaderrorView.getVisibility() == View.GONE) {
                webView.goBack();
                return true;
            } else {
                // Here finish() is followed by the base onKeyDown, while the first branch returns
                // true without calling it.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void shareToFacebook() {
        share_layout.setVisibility(View.GONE);
        // The Facebook share sends the title and the grant-bearing path as the link, with no
        // image.
        SocialSDKManager.shareToFaceBook(this, "", title, path, null);
    }

    private void shareToTwitter() {
        share_layout.setVisibility(View.GONE);
        try {
            // The listener shows the returned errCode in a toast and lets the share flow show or
            // hide this activity's progress dialog; a TwitterException or IOException is caught
            // and nothing is shown.
            SocialSDKManager.shareToTwitter(this, "", title, path, null, new IShareListener() {
                @Override
                public void didShareFinished(int errCode) {
                    Toast.makeText(PictureDetailActivity.this, "ErrCode:" + errCode, Toast.LENGTH_LONG).show();
                }

                @Override
                public void requestShowProgressDialog() {
                    showProgressDialog();
                }

                @Override
                public void requestDismissProgressDialog() {
                    closeProgressDialog();
                }
            });
        } catch (TwitterException e) {
        } catch (IOException e) {
        }
    }

    public static final int THUMB_SIZE = 80;

    private void shareToWechat() {
        share_layout.setVisibility(View.GONE);
        // The WeChat SDK is registered with the app id and secret from resources before each
        // share; scene 0 sends an empty first text argument.
        WXSDKInstance.getInstance().register(this, getResources().getString(R.string.weixin_app_id), getResources().getString(R.string.weixin_secret));
        // scene 0: chat session
        SocialSDKManager.shareToWeiXin(this, 0, "", title, path, thumbBmp);
    }

    /**
     * Works like shareToWechat with scene 1, except that the title is passed both where the chat
     * share passes an empty string and as the title.
     */
    private void shareToMoments() {
        share_layout.setVisibility(View.GONE);
        WXSDKInstance.getInstance().register(this, getResources().getString(R.string.weixin_app_id), getResources().getString(R.string.weixin_secret));
        // scene 1: moments timeline
        SocialSDKManager.shareToWeiXin(this, 1, title, title, path, thumbBmp);
    }

    /**
     * The thumbnail for both WeChat shares; it is null until savebitmap runs, so a WeChat share
     * made earlier passes null.
     */
    Bitmap thumbBmp = null;

    public void savebitmap(Bitmap thumbnailBitmap) {
        // Closes the dialog opened in onCreate; onPageFinished or onReceivedError then closes the
        // one a later retry opens.
        closeProgressDialog();
        this.thumbBmp = thumbnailBitmap;
        if (this.thumbBmp == null){
            // A null thumbnail is replaced by the launcher icon, so the WeChat shares get a bitmap
            // once this has run.
            this.thumbBmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        }
        sendEmptyMessage(MSG_START_LOAD_URL);

    }
}
