/*
 * Shows the audio choice panel: a horizontal list whose taps pick a track or act on it, plus a
 * label naming the saved track. Position 0 opens LocalAudioActivity, positions 1 to 3 pass a
 * built-in clip setting to the activity's clickAudio, and position 4 deletes the saved audio and
 * clears the current setting. refresh shows or hides the label based on the saved setting and
 * wires its tap to apply that setting again.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.adapter.AudioAdapter;
import com.evtenor.app.camorama.entity.AudioSetting;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.HorizontalListView;
import com.evtenor.app.camorama.general.TextViewEx;

public class AudioView extends RelativeLayout{
	/**
	 * Label prefix, read from resources before init so that refresh can build the text.
	 */
	private String audio_current;
	private EditorActivity mActivity;
	private HorizontalListView mListView;
	private TextViewEx audio_local;
	private RelativeLayout top_layout, bottom_layout;
	
	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (EditorActivity)context;
		audio_current = context.getResources().getString(R.string.audio_current);
		init();
	}
	
	public AudioView(Context context){
		super(context);
		mActivity = (EditorActivity)context;
		audio_current = context.getResources().getString(R.string.audio_current);
		init();
	}
	
	private void init(){
		LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(R.layout.audio_list_view, this);
		top_layout = (RelativeLayout)findViewById(R.id.top_layout);
		top_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHidden();
			}
		});
		bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
		// The empty listener makes the panel clickable, so taps on it are consumed here.
		bottom_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mListView = (HorizontalListView)findViewById(R.id.mListView);
		mListView.setAdapter(new AudioAdapter(mActivity));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				itemClick(position);
			}
		});
		
		audio_local = (TextViewEx)findViewById(R.id.audio_local);
		// Stays hidden and empty until refresh finds a saved setting.
		audio_local.setVisibility(INVISIBLE);
		audio_local.setText("");
	}
	
	public void refresh(){
		AudioSetting asgDb = mActivity.getDBAudioSetting();
		if(asgDb!=null){
			audio_local.setVisibility(VISIBLE);
			audio_local.setText(audio_current+" "+asgDb.getAudioname()+" "+">");
		}else{
			audio_local.setVisibility(INVISIBLE);
			audio_local.setText("");
		}
		
		audio_local.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reads the saved setting on each tap instead of capturing the one read above,
				// so the tap applies whatever is stored at that moment.
				AudioSetting asgDb = mActivity.getDBAudioSetting();
				mActivity.setAudioSetting(asgDb);
				clickAudio(asgDb);
			}
		});
	}
	
	private void viewHidden(){
		mActivity.showButtons();
	}
	
	private void itemClick(int position){
		// The defaults describe the first built-in clip; cases 1 to 3 overwrite the resource and
		// the name, where the name is the resource plus the AUDIO_WAV suffix. Case 0, case 4 and
		// unknown positions leave asg unused.
		AudioSetting asg = new AudioSetting();
		asg.setFromcamorama(true);
		asg.setVideopath(mActivity.mFilePath);
		asg.setAudioresource(Constants.AUDIO_WAV1);
		asg.setAudioname(Constants.AUDIO_WAV1+Constants.AUDIO_WAV);
		asg.setAudiodir(Constants.PATH_TMP);
		switch (position) {
		case 0:
			gotoLocalAudioActivity();
			break;
		case 1:
			asg.setAudioresource(Constants.AUDIO_WAV1);
			asg.setAudioname(Constants.AUDIO_WAV1+Constants.AUDIO_WAV);
			clickAudio(asg);
			break;
		case 2:
			asg.setAudioresource(Constants.AUDIO_WAV2);
			asg.setAudioname(Constants.AUDIO_WAV2+Constants.AUDIO_WAV);
			clickAudio(asg);
			break;
		case 3:
			asg.setAudioresource(Constants.AUDIO_WAV3);
			asg.setAudioname(Constants.AUDIO_WAV3+Constants.AUDIO_WAV);
			clickAudio(asg);
			break;
		case 4:
			// Removes the saved audio first, then clears the current setting, then returns to the
			// button bar.
			mActivity.deleteDBAudio();
			mActivity.setAudioSetting(null);
			btn_show();
			break;
		default:
			break;
		}
	}
	
	private void btn_show(){
		mActivity.showButtons();
	}
	
	private void gotoLocalAudioActivity(){
		Intent intent = new Intent();
		intent.setClass(mActivity, LocalAudioActivity.class);
		// Launched from the activity, so the result for request code 10010 is delivered to
		// EditorActivity, not to this view.
		mActivity.startActivityForResult(intent, 10010);
	}
	
	private void clickAudio(AudioSetting asg){
		mActivity.clickAudio(asg);
	}
}
