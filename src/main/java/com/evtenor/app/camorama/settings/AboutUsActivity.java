/*
 * Shows the app's about screen: the installed version name, a link that opens a web address taken
 * from a string resource in an external viewer, and a link to the service terms screen. onCreate
 * reads the fromcamorama extra before it builds the views. The back handler later uses that flag
 * to decide whether to start the camera settings screen before this activity finishes. The title
 * bar's back button goes through the same back handler.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

public class AboutUsActivity extends BaseActivity {
	private Title mTitle;
	private TextViewEx evtenor_url;
	private TextViewEx fwtk_url;
    private TextViewEx   txt_versionText;
	/**
	 * Set once in onCreate from the launching intent and read only by onBackPressed.
	 */
	private boolean bFromCamorama; 
	private PackageInfo pi;
	@Override
 	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_activity);
		Utils.setColor(this, R.color.red);
		Intent i = this.getIntent();
		// Defaults to false when the extra is absent, so back then just finishes this screen.
		bFromCamorama = i.getBooleanExtra("fromcamorama",false);
		initTitle();
		initView();
		initAppVersion();
	}
	private void  initTitle()
	{
		mTitle = (Title) findViewById(R.id.title);
		mTitle.setBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutUsActivity.this.onBackPressed();
			}
		});
	}
    
    /**
     * Asks the package manager for this app's own package with no flags. If the lookup throws, pi
     * stays null and the label is cleared instead of showing a version.
     */
    private void initAppVersion() {
        txt_versionText = (TextViewEx) findViewById(R.id.app_version_text);
        String pkName = this.getApplicationContext().getPackageName();
        try {
            pi = getPackageManager().getPackageInfo(pkName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            txt_versionText.setText("");
        } else {
            txt_versionText.setText(pi.versionName);
        }
    }
    
	private void  initView()
	{
		evtenor_url = (TextViewEx)findViewById(R.id.evtenor_url);
		evtenor_url.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Prefixes the http scheme to the string resource so that Uri.parse gives an
				// absolute URI, which ACTION_VIEW can hand to a browser.
				Uri uri = Uri.parse("http://"+  getResources().getString(R.string.internet_address_info));
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});

		fwtk_url= (TextViewEx)findViewById(R.id.fwtk_url);
		fwtk_url.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Opens the service terms detail screen on top of this one, so back returns here.
				intent.setClass(AboutUsActivity.this, ServiceTermsDetailActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only when the screen was opened with the fromcamorama flag is the camera settings screen
        // started explicitly. On either path this activity then finishes.
        if(bFromCamorama == true)
        {
        	 Intent i;
             i = new Intent();
             i.setClass(this, SettingsCameraActivity.class);
             startActivity(i);
        }
        this.finish();
	}
}
