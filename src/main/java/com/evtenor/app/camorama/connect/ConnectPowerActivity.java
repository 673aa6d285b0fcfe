/*
 * Shows the camera power-up step of the connection flow and leads on to the Wi-Fi step. The screen
 * reports RESULT_CANCELED unless one of two things happens. The user can tap skip, which returns
 * 10002. Or the Wi-Fi screen it starts with request code 10001 can come back with 10002. In that
 * case this screen passes 10002 up and closes, so the whole chain of screens unwinds together.
 */
package com.evtenor.app.camorama.connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

public class ConnectPowerActivity extends BaseActivity {

    private Title mTitle;
    private TextViewEx txt1, btn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by the system back button or the title back arrow reports a
        // cancel; only skip and a finished Wi-Fi step replace it with 10002.
        setResult(RESULT_CANCELED); // Default  cancel
        setContentView(R.layout.connect_power);
        Utils.setColor(this, R.color.red);
        initTitle();
        initView();
    }

    private void initTitle() {
        mTitle = (Title) findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.power_up));
        mTitle.setBtnRightText(getResources().getString(R.string.skip));
        mTitle.setBtnRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same code onActivityResult forwards, so whoever started this screen
                // sees skip and completion the same way.
                ConnectPowerActivity.this.setResult(10002);
                ConnectPowerActivity.this.finish();
            }
        });
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        btn_next = (TextViewEx) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ConnectPowerActivity.this, ConnectWifiActivity.class);
                // Started for a result so the Wi-Fi screen's 10002 arrives in onActivityResult
                // under request code 10001.
                startActivityForResult(intent, 10001);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel from the Wi-Fi screen, leaves this screen open so the
        // user can try again.
        if (requestCode == 10001 && resultCode == 10002) {
            setResult(10002);
            finish();
        }
    }
}
