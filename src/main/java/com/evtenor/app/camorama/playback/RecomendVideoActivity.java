/*
 * Shows a recommended video page in a WebView and lets the user ask for its download. The
 * RecommendInfo comes from the application object rather than the intent, so the activity closes
 * at once when none is set. The result code reports the outcome to the caller: 0 by default, and
 * 200 once a download is chosen. On Wi-Fi the download is chosen directly; otherwise it goes
 * through DownloadPopView. The title bar sits below a translucent status bar and is hidden in
 * landscape full screen.
 */
package com.evtenor.app.camorama.playback;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.RecommendInfo;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.wipetcloud.DownloadPopView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RecomendVideoActivity extends BaseActivity{
	
	private WebView webView;
	private RecommendInfo info;
	private PopupWindow popupWindow;
	private Title mTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets a default result so that backing out reports 0 rather than a download.
		setResult(0);
		// A translucent status bar lets content draw under it, which is why the title gets a top
		// margin further down.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		setContentView(R.layout.recomend_video);
		
		info = ((ApplicaionEx)getApplication()).info;
		// Returns before initTitle and initView, because both of them dereference info.
		if(info == null){
			finish();
			return;
		}
		
		initTitle();
		initView();
		View view = findViewById(R.id.title);
		// Gives the title the dp50 height and a top margin equal to the status bar height, so it
		// sits just under the bar.
		int statuHeight = Utils.getStatusViewHeight(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.height = this.getResources().getDimensionPixelOffset(R.dimen.dp50);
		params.setMargins(0, statuHeight, 0, 0);
		view.setLayoutParams(params);
	}
	
	private void initTitle(){
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setTitleName(info.title);
		mTitle.setBackOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitle.setSelectText(getResources().getString(R.string.download));
		mTitle.setSelectOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The download button goes through checkWifi rather than straight to
				// downloadRecomend.
				checkWifi();
			}
		});
	}
	
	private void initView(){
		String urlStr = null;
		try {
			// Decodes show_url as UTF-8, so a value such as "a%2Fb" becomes "a/b". Nothing loads
			// when the decoded string is empty, and webView then stays null.
			urlStr = URLDecoder.decode(info.show_url, "UTF-8");
			if(Utils.isNotEmpty(urlStr) && urlStr.length() > 0){
				showURL(urlStr);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void showURL(String urlStr){
		webView = (WebView) findViewById(R.id.webView);
		// Keeps the view hidden until onPageFinished, so a blank or half-drawn page is never
		// shown.
		webView.setVisibility(View.GONE);
		webView.setWebViewClient(new WebViewClient(){
			@Override
		    public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
		});
		WebSettings webSetting = webView.getSettings();
		// Uses a single-column layout with pinch zoom enabled but the on-screen zoom buttons
		// hidden.
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSetting.setSupportZoom(true);
		//设置支持缩放
		webSetting.setBuiltInZoomControls(true);
		//是否显示缩放工具按钮
		webSetting.setDisplayZoomControls(false);//不显示webView缩放按钮
		webView.loadUrl(urlStr);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // The WebView pauses and resumes with the activity. webView is null when no URL was
        // loaded, hence the checks.
        if(webView != null){
        	webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView != null){
        	webView.onPause();
        }
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title and goes full screen. Portrait clears full screen and restores
		// the translucent status flag set in onCreate.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			mTitle.setVisibility(View.GONE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}else{
			mTitle.setVisibility(View.VISIBLE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * Shows a full-screen, focusable popup; the back key or a touch on its content dismisses it.
	 * If the anchor lookup throws, the exception is ignored and no popup appears.
	 */
	public void showDownloadPopupWindow() {
		DownloadPopView pop = new DownloadPopView(this);
		pop.setFocusable(true);
		pop.setFocusableInTouchMode(true);
		pop.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissPopUpWindow();
					return true;
				}
				return false;
			}
		});
		
		popupWindow = new PopupWindow(pop, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				dismissPopUpWindow();
				return true;
			}
		});
		try {
			ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
			View layout = rootView.getChildAt(0);
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}
	
	public void dismissPopUpWindow(){
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	public void checkWifi(){
		// On Wi-Fi the download is accepted at once; otherwise the popup is shown first.
		if(Utils.isWifi(RecomendVideoActivity.this)){
			downloadRecomend();
		}else{
			showDownloadPopupWindow();
		}
	}
	
	public void downloadRecomend(){
		// Sets 200 as the result the caller reads as a download request; finish delivers it.
		setResult(200);
		finish();
	}
	
}
