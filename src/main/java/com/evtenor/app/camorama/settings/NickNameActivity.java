/*
 * Lets the user edit their nickname. The field is prefilled from the application's current user,
 * and the title bar's right button starts an upload task with the device IMEI and the typed text.
 * The task reports back through do_nickname_result, which closes the progress dialog. Only a
 * successful callback stores the new nickname on the shared user, sets result 9999 and finishes.
 * Any other exit keeps the RESULT_CANCELED set in onCreate.
 */
package com.evtenor.app.camorama.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.EditTextEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetCloudUploadNickNameTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

public class NickNameActivity extends BaseActivity {
    public final String TAG = getClass().toString();

    private EditTextEx setting_personal_name_edit;
    private Title mTitle ;

    public UserInfo curuser;
    private String txt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nickname);
        Utils.setColor(this,R.color.red);
        // Leaving by the back button therefore tells the caller nothing changed; only a successful
        // upload replaces this result.
        setResult(RESULT_CANCELED);
        initTitle();
        initView();
    }
    private void initTitle() {
        mTitle = (Title)findViewById(R.id.title);
        mTitle.setTitleName(getResources().getString(R.string.change_name));

        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitle.setBtnRightText(getResources().getString(R.string.complete));
        mTitle.setBtnRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // txt is overwritten here and read again in do_nickname_result, so the nickname
                // stored locally is exactly the text that was sent.
                txt = setting_personal_name_edit.getText().toString();
                if (Utils.isNotEmpty(txt)) {
                    new WipetCloudUploadNickNameTask(NickNameActivity.this, Utils.getIMEI(), txt).execute();
                    // The dialog stays up until do_nickname_result closes it, on success or
                    // failure.
                    showProgressDialog(false);
                } else
                    Toast.makeText(NickNameActivity.this, R.string.enter_nickname, Toast.LENGTH_LONG).show();
            }
        });

    }
    private void  initView()
    {
        curuser = ((ApplicaionEx) getApplication()).getUser_2();
        if(curuser != null)
        {
            txt = curuser.user_nickname;
        }
        // With no user, or a user without a nickname, txt becomes "" so setText and setSelection
        // below always get a non-null string.
        if(txt == null)
            txt = "";
        setting_personal_name_edit =	(EditTextEx)findViewById(R.id.setting_personal_name_edit);
        setting_personal_name_edit.setText(txt);
        setting_personal_name_edit.setSelection(txt.length());//将光标移至文字末尾
        setting_personal_name_edit.setFocusable(true);  
        setting_personal_name_edit.setFocusableInTouchMode(true);  
        setting_personal_name_edit.requestFocus();
    }


    public void cancelChoosePopUpWindow()
    {
        // This screen shows no choose pop-up window, so there is nothing to dismiss.
    }

    /**
     * Success needs a true result, a non-null tips, tips[0] equal to "true" and tips[1] equal to
     * "0". For example, result true with tips {"true","1"} shows the error toast and keeps the
     * screen open.
     */
    public void do_nickname_result(boolean result, String[] tips) {
        closeProgressDialog();
        if (result && tips != null && tips[0].equals("true") && tips[1].equals("0")) {
            curuser.user_nickname = txt;
            ((ApplicaionEx) getApplication()).setUser(curuser);
            // PersonActivity passes this code on when it comes back from request 10011.
            setResult(9999);
            this.finish();
            Toast.makeText(NickNameActivity.this, R.string.change_ok, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(NickNameActivity.this, R.string.setting_error, Toast.LENGTH_LONG).show();
    }
}
