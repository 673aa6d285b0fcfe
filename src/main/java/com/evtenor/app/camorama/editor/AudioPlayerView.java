/*
 * Shows the audio trimming panel: a horizontally scrolled grid with one cell per second of the
 * track, under a selection bar of fixed width, so the scroll offset picks the begin second and the
 * bar length fixes the end. start attaches a Visualizer to the player, reads the duration and lays
 * out the grid. Scroll callbacks update offset under mutex and recompute the times, and when
 * scrolling completes they post message 502 to the activity. refresh loads the volume, the
 * original-sound flag and the range from the saved setting or from the configs, and the confirm
 * button stores the chosen range.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.AudioSetting;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.CompoundButtonEx;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.VisualizerView;

public class AudioPlayerView extends RelativeLayout{
	private EditorActivity editorActivity;
	private ObservableScrollView grid_parent;
	private GridView grid_view;
	private RelativeLayout time_choose;
	private TextViewEx time_start,time_end;
	private SeekBar seekbar_volume;
	private CompoundButtonEx switch_original ; 
	private VisualizerView visualizerView;
	/**
	 * Horizontal scroll x of grid_parent in pixels; the scroll callback writes it and getTime
	 * reads it, both under mutex.
	 */
	private int offset;
	/**
	 * Track length in whole seconds, which is also the grid's column count and the adapter's cell
	 * count.
	 */
	private int videoDuration;
	private int max_time;
	/**
	 * Pixels per second: the selection bar width divided by max_time.
	 */
	private int single_width;
	private Visualizer visualizer;
	private int beginTime;
	private int endTime;
	private RelativeLayout bottom_layout;
	/**
	 * Set once a captured waveform shows samples that vary; until then visualizerView stays
	 * hidden.
	 */
	private boolean supportWave = false;
	Mutex mutex = new Mutex();
	
	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		editorActivity = (EditorActivity)context;
		init();
	}
	
	public AudioPlayerView(Context context){
		super(context);
		editorActivity = (EditorActivity)context;
		init();
	}
	
	public void viewHidden(){
		editorActivity.hideAudioPlayerView();
	}
	
	private void init(){
		LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(R.layout.audio_player_view, this);
		grid_parent = (ObservableScrollView)this.findViewById(R.id.grid_parent);
		grid_view = (GridView)this.findViewById(R.id.grid_view);
		time_choose = (RelativeLayout)this.findViewById(R.id.time_choose);
		time_start = (TextViewEx)this.findViewById(R.id.time_start);
		time_end = (TextViewEx)this.findViewById(R.id.time_end);
		seekbar_volume = (SeekBar)findViewById(R.id.seekbar_volume);
		switch_original = (CompoundButtonEx)this.findViewById(R.id.switch_original);
		visualizerView = (VisualizerView)findViewById(R.id.visualizerView);
		bottom_layout = (RelativeLayout)this.findViewById(R.id.bottom_layout);
		this.findViewById(R.id.top_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHidden();
			}
		});
		
		// The empty listener makes the panel clickable, so taps on it are consumed by the panel
		// itself.
		bottom_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		this.findViewById(R.id.btn_sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editorActivity.saveDBAudio(beginTime,endTime);
				editorActivity.showButtons();
			}
		});
		this.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHidden();
			}
		});
		
		seekbar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Forwards every change, including the programmatic setProgress in refresh,
				// because fromUser is not checked.
				editorActivity.audioVolume(progress);
			}
		});
		
		switch_original.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked already reflects the state after this click toggled it.
				editorActivity.audioOriginal(switch_original.isChecked());
			}
		});
		
		this.grid_parent.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX,int oldY) {
				mutex.lock();
				offset = x;
				mutex.unlock();
				changeTime();
			}
			@Override
			public void onScrollComplete(){
				sendHandler();
			}
		});
	}
	
	/**
	 * Clears any pending 502 before sending, so a burst of scroll completions queues only one.
	 */
	private void sendHandler(){
		editorActivity.removeMessages(502);
		editorActivity.sendEmptyMessage(502);
	}
	
	public void start(MediaPlayer mediaPlayer){
		// Releasing first drops any visualizer from an earlier track and resets the layout and the
		// wave flag before the new session is attached.
		release();
		visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
		visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);  
		// Captures the waveform only, not FFT, at half the maximum capture rate, using the largest
		// capture size allowed.
		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
			@Override
			public void onWaveFormDataCapture(Visualizer visualizer,
					byte[] bytes, int samplingRate) {
				if (supportWave)
					visualizerView.updateVisualizer(bytes);
				else
				{
					if(bytes!=null && bytes.length > 0){
						// A buffer whose bytes all equal the first is treated as having no
						// waveform data; a single differing byte turns the view on until the next
						// release.
						byte last = bytes[0];
						int num = 0;
						for (int i = 0; i < bytes.length; i++) {
							if(last == bytes[i])
								num ++;
							
						}
						if (num != bytes.length) {// 支持频谱显示
							supportWave = true;
							visualizerView.setVisibility(View.VISIBLE);//支持

						}
					}
				}
			}
			@Override
			public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
					int samplingRate) {
			}
		}, Visualizer.getMaxCaptureRate() / 2, true, false); 
		visualizer.setEnabled(true); 
		// Integer division truncates, so 45500 ms gives 45 columns.
		videoDuration = mediaPlayer.getDuration()/1000;
		// Last, so the saved begin time that initData restores is what its 502 scrolls to.
		changeTime();
		initData();
	}

	public void release(){
		if (visualizer != null) {
			visualizer.release();
			visualizer = null;
		}
		// initData runs with the videoDuration left by the previous start, or 0 before any start.
		initData();
		visualizerView.setVisibility(GONE);
		supportWave = false;
	}
	
	private Configs getConfigs(){
		return editorActivity.configs;
	}
	
	private AudioSetting getAudioSetting(){
		return editorActivity.getAudioSetting();
	}
	
	private AudioSetting getDBAudioSetting(){
		return editorActivity.getDBAudioSetting();
	}
	
	public void refresh(){
		AudioSetting mAsg = getAudioSetting();
		AudioSetting mDbAsg = getDBAudioSetting();
		// A fresh choice (no saved setting, or a different file) starts from the config defaults
		// with range 0 to max_time; otherwise the saved volume, flag and range are reused.
		if(mDbAsg == null || !mAsg.getPath().equals(mDbAsg.getPath())){
		max_time = Integer.valueOf(getConfigs().getMaxTime());
		seekbar_volume.setProgress(getConfigs().getAudioVolume());
		switch_original.setChecked(getConfigs().getAudioOriginalBoolean());
		editorActivity.audioOriginal(getConfigs().getAudioOriginalBoolean());
		mAsg.setOriginal(getConfigs().getAudioOriginal());
		mAsg.setVolume(getConfigs().getAudioVolume());
		mAsg.setBegin(0);
		mAsg.setEnd(max_time);
		editorActivity.setAudioSetting(mAsg);
		}else{
			seekbar_volume.setProgress(mDbAsg.getVolume());
			switch_original.setChecked(mDbAsg.getOriginalBoolean());
			editorActivity.audioOriginal(mDbAsg.getOriginalBoolean());
			mAsg.setOriginal(mDbAsg.getOriginal());
			mAsg.setVolume(mDbAsg.getVolume());
			mAsg.setBegin(mDbAsg.getBegin());
			mAsg.setEnd(mDbAsg.getEnd());
			editorActivity.setAudioSetting(mAsg);	
		}
	}
	
	public void initData(){
		// The configured max time must parse to a positive integer, because it divides the bar
		// width below.
		max_time = Integer.valueOf(getConfigs().getMaxTime());
		WindowManager wm = (WindowManager)editorActivity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(dm); 
		int screenWidth = dm.widthPixels;
		// Example: a 900 px bar with max_time 10 gives 90 px per second; on a 1080 px screen the
		// padding is 90, and a 45 s track makes the grid 90 * 45 + 180 = 4230 px wide.
		int choose_length = getResources().getDimensionPixelOffset(R.dimen.dp300);
		// gridview单个item宽度
		single_width = choose_length / max_time;
		// 计算居中的padding
		int padding = (screenWidth - choose_length) / 2;
		//设置gridview宽度
		grid_view.getLayoutParams().width = single_width
				* videoDuration + padding *2;
		// 添加列宽度
		grid_view.setColumnWidth(single_width);
		grid_view.setHorizontalSpacing(0);
		grid_view.setStretchMode(GridView.NO_STRETCH);
		grid_view.setNumColumns(videoDuration);
		// Equal left and right padding lets the first and last seconds scroll under the centered
		// bar.
		grid_view.setPadding(padding, 0, padding, 0);
		AudioPlayAdapter adapter = new AudioPlayAdapter(editorActivity, max_time,videoDuration,single_width,grid_parent.getLayoutParams().height);
		grid_view.setAdapter(adapter);
		//选中条长度
		time_choose.getLayoutParams().width = choose_length;
		// With a zero duration or no music set, the begin time is not restored and no 502 is sent.
		if (videoDuration != 0 && getAudioSetting() != null) {
			beginTime = getAudioSetting().getBegin();
			sendHandler();
		}
	}
	
	public void surfaceChanged(){
		WindowManager wm = (WindowManager)editorActivity.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(dm); 
		// Uses bottom_layout's measured width instead of the screen width, so it needs a completed
		// layout; getWidth returns 0 before that.
		int layoutWidth = bottom_layout.getWidth();
		int choose_length = getResources().getDimensionPixelOffset(R.dimen.dp300);
		// 计算居中的padding
		int padding = (layoutWidth - choose_length) / 2;
		grid_view.setPadding(padding, 0, padding, 0);
		//设置gridview宽度
		grid_view.getLayoutParams().width = single_width
				* videoDuration + padding *2;
		// 添加列宽度
		grid_view.setColumnWidth(single_width);
		grid_view.setHorizontalSpacing(0);
		grid_view.setStretchMode(GridView.NO_STRETCH);
		grid_view.setNumColumns(videoDuration);
		grid_view.setPadding(padding, 0, padding, 0);
		AudioPlayAdapter adapter = new AudioPlayAdapter(editorActivity, max_time,videoDuration,single_width,grid_parent.getLayoutParams().height);
		grid_view.setAdapter(adapter);
		// Replacing the adapter rebuilds the grid, so the view scrolls back to the current
		// beginTime and the player seeks to it again.
		scroollToTime();
	}
	
	public void changeTime(){
		int gridLeft = grid_view.getLeft();
		// Truncating division: offset 275 with grid left 0 and 90 px cells gives begin 3 s, and
		// end 13 s for a 10 s bar.
		beginTime = getTime(gridLeft);
		endTime = beginTime + max_time;
		time_start.setText(beginTime+"s");
		time_end.setText(endTime+"s");
	}
	
	public void scroollToTime(){
		// The target is beginTime * single_width, for example 3 * 90 = 270 px, an offset at which
		// changeTime yields that same begin second.
		grid_parent.smoothScrollTo(beginTime * single_width, 0);
		if(editorActivity.audioPlayer!=null)
			editorActivity.audioPlayer.seekTo(getAudioBeginTime());
	}

	private int getTime(int gridLeft){
		mutex.lock();
		int time = (offset + gridLeft) / single_width;
		mutex.unlock();
		return time;
	}
	
	/**
	 * Converts seconds to milliseconds, the unit MediaPlayer.seekTo takes.
	 */
	public int getAudioBeginTime(){
		return beginTime * 1000;
	}
	
	public int getAudioEndTime(){
		return endTime * 1000;
	}
	
}
