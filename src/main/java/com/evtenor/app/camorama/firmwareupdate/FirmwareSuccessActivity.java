/*
 * Shows a countdown after a successful firmware update and closes itself when the count runs out.
 * onCreate sets time to 75 and posts MSG_COUNT_TIME one second later. Each tick lowers the count
 * and reposts, so the screen shows 75 down to 0 and finishes on the tick after 0, about 76 seconds
 * in. Back is ignored, and a wake lock is held while the activity is resumed.
 */
package com.evtenor.app.camorama.firmwareupdate;

import android.os.Bundle;
import android.os.Message;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;

public class FirmwareSuccessActivity extends BaseActivity {

	private Title mTitle;
	private TextViewEx text_info;
	private int time;
	private String show;
	
	private final int MSG_COUNT_TIME = 121;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.firmware_success_activity);
	        Utils.setColor(this, R.color.red); 
	        
	        mTitle = (Title) findViewById(R.id.title_layout);
	        mTitle.setTitleName(getResources().getString(R.string.firmware_update_success));
	        
	        time=75;
	        text_info=(TextViewEx)findViewById(R.id.text_info);
	        setTime();
	        sendEmptyMessageDelayed(MSG_COUNT_TIME, 1*1000);
	         
	    }
	 
	 private void setTime(){
  	    text_info.setText(String.valueOf(time));
      }
	 
	 /**
	  * Empty override: the back key cannot leave this screen before the countdown ends.
	  */
	 @Override
	 public void onBackPressed() {
	     
	 }
	 
	 @Override
	 protected boolean OnMsg(Message msg) {
	        int i = msg.what;
	        if(i == MSG_COUNT_TIME){
	            if(time > 0){
	                time -- ;
	                setTime();
	                sendEmptyMessageDelayed(MSG_COUNT_TIME, 1*1000);
	            }else{
	                finish();
	            }
	            return true;
	        }
	        return super.OnMsg(msg);
	  }
	 
	 @Override
	    protected void onResume() {
	        registerWakeLock();
	        super.onResume();
	    }  
	    
	    @Override
	    protected void onPause() {
	        unregisterWakeLock();
	        super.onPause();
	    }
	
}
