/*
 * Guides the user to join the camera's Wi-Fi by opening the system Wi-Fi settings screen, with a
 * button that opens the FAQ screen. Skipping ends the activity with result 10002, and so does
 * returning from system settings. ConnectPowerActivity hands that code further up. Only the back
 * actions leave the default RESULT_CANCELED.
 */
package com.evtenor.app.camorama.connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.settings.OftenQuestionActivity;

/**
 * @ClassName: ConnectWifiActivity
 * Connect to the wifi of the camera
 */
public class ConnectWifiActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays the result if the user backs out before skipping or before opening system
		// settings.
		setResult(RESULT_CANCELED); //Default is cancel
		setContentView(R.layout.connect_wifi);
		Utils.setColor(this,R.color.red);
		initTitle();
		initView();
	}

	private void initTitle() {
		Title t = (Title) findViewById(R.id.title);
		t.setTitleName(getResources().getString(R.string.wifi_settings));
		t.setBtnRightText(getResources().getString(R.string.skip));
		t.setBtnRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectWifiActivity.this.setResult(10002);
				ConnectWifiActivity.this.finish();
			}
		});
		t.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void initView() {
		View bs_faq = findViewById(R.id.btn_faq);
		bs_faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoOftenQuestionActivity();
			}
		});
		View bs_ok = findViewById(R.id.btn_next);
		bs_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoWifiSettingActivity();
			}
		});
	}

	/*
	* start the OftenQuestionActivity to check the faq
	*/
	public void gotoOftenQuestionActivity() {
		Intent intent = new Intent();
		intent.setClass(this, OftenQuestionActivity.class);
		// Started without a result, so coming back from the FAQ leaves this screen open and its
		// result unchanged.
		startActivity(intent);
	}

	/*
	* the REQUESTCODE jump to WIFI connect setting page
	*/
	public void gotoWifiSettingActivity() {
		Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		// Request code 10001 is what onActivityResult checks to recognise the return from system
		// settings.
		startActivityForResult(intent, 10001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is checked, so any return from the settings screen, including a
		// plain back press there, counts as finished and yields 10002.
		if(requestCode == 10001) {
			setResult(10002);
			finish();
		}
	}
}
