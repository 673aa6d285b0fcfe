package com.evtenor.app.camorama.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;

/**
 * Launcher. Shows the privacy prompt; agreeing asks for the four permissions the other screens
 * check in onResume, then sets up the application and opens MainActivity. Disagreeing leaves the
 * app.
 */
public class WelcomeActivity extends BaseActivity {

	private final int REQUEST_PERMISSION = 1;
	private final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO};

	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before super.onCreate: this screen runs before the permissions exist.
		isCheckPermisson = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		Utils.setColor(this, R.color.red);

		// Sets the server addresses the prompt links to.
		((ApplicaionEx) getApplication()).initLanguage();

		// The popup needs the window token, which exists once the content is attached.
		final View rootView = findViewById(R.id.welcome_main_layout);
		rootView.post(new Runnable() {
			@Override
			public void run() {
				showPrivacyPolicyPopupWindow(rootView);
			}
		});
	}

	/**
	 * Not focusable, so back reaches the activity and counts as disagreeing.
	 */
	private void showPrivacyPolicyPopupWindow(View rootView) {
		View popView = new PrivacyPolicyPopView(this);
		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}

	public void dismissPrivacyPolicyPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void requetPermission() {
		ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
	}

	/**
	 * Without every permission the app cannot run, so a refusal leaves it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_PERMISSION)
			return;
		if (grantResults.length == 0) {
			exitApp();
			return;
		}
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				exitApp();
				return;
			}
		}
		startMain();
	}

	private void startMain() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Constants.IMEI = telephonyManager.getDeviceId();

		((ApplicaionEx) getApplication()).initApplication();

		startActivity(new Intent().setClass(this, MainActivity.class));
		finish();
	}

	public void exitApp() {
		dismissPrivacyPolicyPopupWindow();
		finish();
	}

	@Override
	public void onBackPressed() {
		exitApp();
	}
}
