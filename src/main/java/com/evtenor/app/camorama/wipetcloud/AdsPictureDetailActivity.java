/*
 * Shows a web page, passed URL-encoded in the link intent extra, in a WebView under a titled bar
 * with a back button. A progress dialog covers each load, and an error view replaces the page on
 * failure; tapping it retries. onPause blanks the page and drops the WebView reference, and
 * onResume calls init again to rebuild it and reload the same path.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AdsPictureDetailActivity extends BaseActivity {

	private WebView webView;
	private String path;
	private LinearLayout loaderrorView;
	private Title mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.myspace);
		Utils.setColor(this, R.color.red);
		 mTitle=(Title) findViewById(R.id.title_layout);
		 mTitle.setTitleName(getResources().getString(R.string.v_cloud));
		 mTitle.setBackOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					finish();				
				}			 
		 });
		 init();

	}
	
	
	private void init(){
		 webView=(WebView) findViewById(R.id.webView);
		 loaderrorView=(LinearLayout) findViewById(R.id.load_error_view);
	        //设置支持JavaScript脚本
	        WebSettings webSettings = webView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setDomStorageEnabled(true);
	        //给Webview添加一个javascript接口
	        webView.addJavascriptInterface(this, "interface");
	        //加载出错时显示错误视图
	        webView.setWebViewClient(new MyWebviewClient());
	        try {
	        	path=URLDecoder.decode(getIntent().getStringExtra("link"),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        //加载h5页面
	        showProgressDialog();
	        webView.loadUrl(path);
			webView.setWebChromeClient(new WebChromeClient(){
	            @Override
	            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	                return super.onJsAlert(view, url, message, result);
	            }
	        });
	        // Retry hides the error view, clears back history and reloads the same decoded path.
	        loaderrorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showProgressDialog();
					loaderrorView.setVisibility(View.GONE);
					webView.clearHistory();
					webView.loadUrl(path);
				}
			});
	}
	
	@Override
	public void onBackPressed() {
		
		if(webView!=null){
			// Blanking the page stops any loading before the activity finishes; init is not run
			// again on this path.
			webView.loadUrl("about:blank");
			webView=null;
		}
		super.onBackPressed();
	}

    class MyWebviewClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every navigation, including taps on links, is loaded inside this same WebView
                // instead of leaving the app.
                view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	closeProgressDialog();
            super.onPageFinished(view, url);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	closeProgressDialog();
        	// The error view stays visible until the user taps it to retry.
        	loaderrorView.setVisibility(View.VISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
    
    @Override
	protected void onResume() {
		 // init runs here as well as in onCreate, so each return to the foreground finds the
		 // WebView again, reapplies its settings and reloads path.
		 init();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if(webView!=null){
			webView.loadUrl("about:blank");
			webView=null;
		}
		super.onPause();
	}
}
