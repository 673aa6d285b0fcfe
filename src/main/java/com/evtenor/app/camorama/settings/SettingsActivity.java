/*
 * Shows the settings screen: a title bar whose back button acts like the system back key, three
 * rows that each open a separate information activity, a row that clears the cache, and a switch
 * bound to the auto-next value stored in Configs. Clearing starts CacheClearTask with this
 * activity passed in. result_cacheClear then sends MSG_CACHE_CLEAR, and OnMsg turns that message
 * into closing the progress dialog and showing a success toast. Every message, whether handled
 * here or not, still goes on to BaseActivity.OnMsg.
 */
package com.evtenor.app.camorama.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.CompoundButtonEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.CacheClearTask;

public class SettingsActivity extends BaseActivity{
    /**
     * The what value of the cache-clear message: result_cacheClear sends it and OnMsg matches on
     * it.
     */
    private final int MSG_CACHE_CLEAR = 100;
    private CompoundButtonEx autoNext;
    private Configs configs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        Utils.setColor(this, R.color.red);
        initTitle();
        initView();
    }

    private void initTitle() {
        Title title = (Title) findViewById(R.id.title);
        title.setTitleName(getResources().getString(R.string.settings));
        title.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView(){
        // Configs must exist before the switch reads its stored value further down, so it is
        // created first.
        configs = new Configs(this);
        RelativeLayout btn_instructions = (RelativeLayout) findViewById(R.id.btn_instructions);
        RelativeLayout btn_faq = (RelativeLayout) findViewById(R.id.btn_faq);
        RelativeLayout btn_about = (RelativeLayout) findViewById(R.id.btn_about);
        RelativeLayout btn_clear = (RelativeLayout) findViewById(R.id.btn_clear);
        btn_instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, IntroductionActivity.class);
                startActivity(intent);
            }
        });
        btn_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, OftenQuestionActivity.class);
                startActivity(intent);
            }
        });
        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the task starts; only the MSG_CACHE_CLEAR branch of OnMsg closes it
                // again.
                showProgressDialog(false);
                new CacheClearTask(SettingsActivity.this).execute();;
            }
        });
        autoNext = (CompoundButtonEx) findViewById(R.id.autoNext);
        // The switch starts from the stored value, and each click writes its current checked state
        // back, so the screen and the stored setting match.
        autoNext.setChecked(configs.getAutoNext());
        autoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configs.setAutoNext(autoNext.isChecked());
            }
        });
    }

    /**
     * Does no UI work itself; it only sends MSG_CACHE_CLEAR and leaves the dialog and toast to
     * OnMsg.
     */
    public void result_cacheClear() {
        sendEmptyMessage(MSG_CACHE_CLEAR);
    }

    @Override
    protected boolean OnMsg(Message msg) {
        if (msg.what == MSG_CACHE_CLEAR) {
            closeProgressDialog();
            Toast.makeText(this, R.string.clear_success, Toast.LENGTH_LONG).show();
        }
        return super.OnMsg(msg);
    }
}
