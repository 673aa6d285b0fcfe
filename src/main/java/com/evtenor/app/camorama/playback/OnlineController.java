/*
 * Android overlay view that loads one of two playback control layouts and connects its buttons to
 * a USPlayBackView (viewing direction, display model, VR, gyroscope, VR zoom) and to an
 * OnlinePlayer (play/pause, seeking). setUSView must run before the other view methods, because it
 * picks the layout, inflates it, looks up every child view and attaches the listeners. setPlayer
 * can come later, since each player-dependent method except afterCreate returns early while the
 * player is null. The VR and gyroscope flags live on the USPlayBackView and are read and written
 * here, with the button images kept in step. enter and exit slide the control bars in and out, and
 * the vertical zoom bar follows them.
 */
package com.evtenor.app.camorama.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.general.VerticalSeekBar;
import com.evtenor.app.camorama.player.OnlinePlayer;
import com.evtenor.app.camorama.renderview.USPlayBackView;

public class OnlineController extends RelativeLayout{
	private Context mContext;
    private USPlayBackView usview;
    /**
     * Set by setUSView before init inflates it, so it must hold a layout id by the time init runs.
     */
    private int layoutRes;
    
    private RelativeLayout status,controller_top,controller_bottom;
	private LinearLayout controller_right,controller_file_info;
	private TextViewEx txt_filename,txt_dp_size,txt_file_size,title_name,txt_share,txt_edit;
	
	private RelativeLayout back,btn_model,btn_direction,btn_gyroscope,btn_vr,showblack;
	
	private RelativeLayout btn_play;
	private ImageView img_play;
	private TextViewEx video_start_time,video_end_time;
	private SeekBar seekbar;
	
	private RelativeLayout help_div,div3,div4;
	
	private Animation animTopEnter,animTopExit,animBottomEnter,animBottomExit,animLeftEnter,animLeftExit,animRightEnter,animRightExit,adnimDivExit;
	
	private LinearLayout layout_guide;
	
	/**
	 * Progress is restored from Configs and written back on every change, so the VR zoom level
	 * carries over between uses.
	 */
	public VerticalSeekBar mVerticalSeekBar;
	
	private Configs configs;
	
	private RelativeLayout video_previous,video_next;
	
	/**
	 * Stays null until setPlayer is called; the play, pause and seek paths check for that and then
	 * do nothing.
	 */
	private OnlinePlayer onlinePlayer;
	
	public OnlineController(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
    }
	
	public OnlineController(Context context) {
		super(context);
		this.mContext = context;
		
	}
	
	/**
	 * When has is true the play_controller_next layout is used, otherwise play_controller. The
	 * order of the four calls matters: initClick sets a listener on help_div, which is only looked
	 * up in initDiv, and initDirection reads btn_direction, which is found in init.
	 */
	public void setUSView(USPlayBackView usview,boolean has) {
		this.usview = usview;
		if(has){
			layoutRes = R.layout.play_controller_next;
		}else{
			layoutRes = R.layout.play_controller;
		}
		
		init();
		initDiv();
		initClick();
		initDirection();
	}
	private void initDirection() {
		// The index picks the direction button background from WATCH_TYPE_BACK, the same table the
		// direction click handler uses, so the icon matches the current watch type.
		int index = Utils.getCurrentWatchType(usview.watchType, usview.currentModel);
		btn_direction.setBackgroundResource(Utils.WATCH_TYPE_BACK[index]);
	}
	
	public void setPlayer(OnlinePlayer player){
		onlinePlayer = player;
	}
	
	private void init() {
		configs = new Configs(mContext);
		animTopEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_top_enter);
		animTopExit = AnimationUtils.loadAnimation(mContext, R.anim.view_top_exit);
		animBottomEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_bottom_enter);
		animBottomExit= AnimationUtils.loadAnimation(mContext, R.anim.view_bottom_exit);
		animRightEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_right_enter);
		animRightExit= AnimationUtils.loadAnimation(mContext, R.anim.view_right_exit);
		animLeftEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_left_enter);
		animLeftExit = AnimationUtils.loadAnimation(mContext, R.anim.view_left_exit);
		adnimDivExit = AnimationUtils.loadAnimation(getContext(),R.anim.div_exit);
		
		// Inflating with this view as the root attaches the layout as its children, so every
		// findViewById below depends on this step coming first.
		LayoutInflater factory = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(layoutRes, this);
		
		status = (RelativeLayout) findViewById(R.id.status);
		controller_top = (RelativeLayout) findViewById(R.id.controller_top);
		controller_bottom = (RelativeLayout) findViewById(R.id.controller_bottom);
		controller_right = (LinearLayout) findViewById(R.id.controller_right);
		controller_file_info = (LinearLayout) findViewById(R.id.file_info_layout);
		
		txt_filename = (TextViewEx) findViewById(R.id.txt_filename);
		txt_dp_size = (TextViewEx) findViewById(R.id.txt_dp_size);
		txt_file_size = (TextViewEx) findViewById(R.id.txt_file_size);
		
		back = (RelativeLayout) findViewById(R.id.back);
		title_name = (TextViewEx) findViewById(R.id.title_name);
		txt_share = (TextViewEx) findViewById(R.id.txt_share);
		txt_edit = (TextViewEx) findViewById(R.id.txt_edit);
		
		// The share view is shown with the edit label, and the edit view starts hidden with the
		// download label; setEditVisibility can reveal it later.
		txt_share.setVisibility(View.VISIBLE);
		txt_share.setText(R.string.edit);
		txt_edit.setVisibility(View.GONE);
		txt_edit.setText(R.string.download);
		
		btn_play = (RelativeLayout) findViewById(R.id.btn_play);
		img_play = (ImageView) findViewById(R.id.img_play);
		video_start_time = (TextViewEx) findViewById(R.id.video_start_time);
		video_end_time = (TextViewEx) findViewById(R.id.video_end_time);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		
		btn_direction = (RelativeLayout) findViewById(R.id.btn_direction);
		btn_model = (RelativeLayout) findViewById(R.id.btn_model);
		btn_gyroscope = (RelativeLayout) findViewById(R.id.btn_gyroscope);
		btn_vr = (RelativeLayout) findViewById(R.id.btn_vr);
		
		if(Utils.hiddenVRButton()){
			btn_vr.setVisibility(View.GONE);
		}
		
		layout_guide = (LinearLayout) findViewById(R.id.layout_guide);
		showblack = (RelativeLayout) findViewById(R.id.show_black);
		
		mVerticalSeekBar = (VerticalSeekBar) findViewById(R.id.seekbar_vr);
		// The stored progress is applied before the listener is attached, so restoring it does not
		// push a zoom offset to the view here.
		mVerticalSeekBar.setProgress(configs.getVerticalSeekBarProgress());
		mVerticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The bar runs opposite to the offset: progress 30 sends an offset of 100 - 30 =
				// 70.
				setZoomVROffset(100 - seekBar.getProgress());
				configs.setVerticalSeekBarProgress(progress);
			}
		});
		
		video_previous = (RelativeLayout) findViewById(R.id.video_previous);
		video_next = (RelativeLayout) findViewById(R.id.video_next);
		// mContext is cast to OnlinePlayerActivity, so these buttons only work when the view lives
		// in that activity. false asks for the previous video and true for the next.
		video_previous.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((OnlinePlayerActivity)mContext).sendNextVideo(false);
				
			}
		});
		
		video_next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((OnlinePlayerActivity)mContext).sendNextVideo(true);
				
			}
		});
		
	}

	private void initClick() {
		seekbar.setOnSeekBarChangeListener(seekbarListener);
		btn_direction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One index sets both the new watch type and its background, so they cannot get
				// out of step. The choice is then applied to the view and saved through Configs as
				// the lens direction.
				int index = Utils.getNextWatchType(usview.watchType, usview.currentModel,usview.pageType);
				usview.watchType = Utils.WATCH_TYPE[index];
				btn_direction.setBackgroundResource(Utils.WATCH_TYPE_BACK[index]);
				usview.setWatchType();
				configs.setLensDir(usview.watchType);
			}
		});
		btn_model.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While VR is on, this button switches VR off (which also turns off the gyroscope)
				// instead of changing the display model.
				if (usview.isVROn) {
					OnlineController.this.changeVR();
				} else {
					usview.changeModel();
				}
			}
		});
		btn_gyroscope.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeGyroscope();
			}

		});
		btn_vr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeVR();
			}
		});
		
		layout_guide.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layout_guide.setVisibility(View.GONE);
			}
		});
		
		// Any screen change reported by the view hides the VR guide.
		usview.setOnScreenChangeListener(new USPlayBackView.OnScreenChangeListener() {
			
			@Override
			public void screenChange() {
				layout_guide.setVisibility(View.GONE);
				
			}
		});
		
		btn_play.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePlayState();
			}
		});
		
		help_div.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDiv();
				
				if(!isDivShow()){
					divShow();
				}
			}
		});
	}

	/**
	 * Turning the gyroscope on also forces VR on and refreshes the VR display; turning it off
	 * leaves VR as it is. Example: with VR and gyroscope both off, one click leaves both on and
	 * registers the sensor.
	 */
	private void changeGyroscope() {
		if (usview.isGyroscopeOn) {
			usview.isGyroscopeOn = false;
		} else {
			usview.isGyroscopeOn = true;
		}
		if (usview.isGyroscopeOn) {
			usview.isVROn = true;
			changeVRBtn();
			startVRShow();
		}
		changeGyroscopeBtn();
		startGyroscopeShow();
	}

	// VR

	private void changeVR() {
		// Toggles VR. When VR turns on in landscape (not vertical), the zoom info is reset and the
		// zoom bar is shown. The gyroscope then follows the new VR state either way, so leaving VR
		// also unregisters the sensor.
		if (usview.isVROn) {
			usview.isVROn = false;
			showVerticalSeekbar(false);
		} else {
			usview.isVROn = true;
			if(!usview.isVertical){
				usview.glRenderer.initZoomVRInfo();
				showVerticalSeekbar(true);
			}
		}
		changeVRBtn();
		startVRShow();
		if (usview.isVROn) {
			usview.isGyroscopeOn = true;
		} else {
			usview.isGyroscopeOn = false;
		}
		changeGyroscopeBtn();
		startGyroscopeShow();
	}

	private void startVRShow() {
		usview.changeVR();
	}

	private void changeVRBtn() {
		if (usview.isVROn) {
			btn_vr.setBackgroundResource(R.drawable.playback_vr_on);
			// The guide is shown only when VR is on in vertical orientation; every other case
			// hides it.
			if (usview.isVertical) {
				layout_guide.setVisibility(View.VISIBLE);
			} else {
				layout_guide.setVisibility(View.GONE);
			}
		} else {
			btn_vr.setBackgroundResource(R.drawable.playback_vr_off);
			layout_guide.setVisibility(View.GONE);
		}
	}

	/**
	 * Callers set isGyroscopeOn first; this only matches the sensor registration to that flag.
	 */
	private void startGyroscopeShow() {
		if (usview.isGyroscopeOn) {
			usview.registerSensor();
		} else {
			usview.unregisterSensor();
		}
	}

	private void changeGyroscopeBtn() {
		if (usview.isGyroscopeOn) {
			btn_gyroscope.setBackgroundResource(R.drawable.playback_gyroscope_on);
		} else {
			btn_gyroscope.setBackgroundResource(R.drawable.playback_gyroscope_off);
		}
	}

	public void enter() {
		// The visibility check keeps repeated calls from restarting the enter animations. The zoom
		// bar request below runs after the top bar is visible, which showVerticalSeekbar requires.
		if(controller_top.getVisibility()!=VISIBLE){
			controller_top.setVisibility(VISIBLE);
			controller_right.setVisibility(VISIBLE);
			controller_top.startAnimation(animTopEnter);
			controller_right.startAnimation(animRightEnter);
			controller_bottom.setVisibility(VISIBLE);
			controller_bottom.startAnimation(animBottomEnter);
			controller_file_info.setVisibility(VISIBLE);
			controller_file_info.startAnimation(animLeftEnter);
			
			help_div.setVisibility(VISIBLE);
			help_div.startAnimation(animLeftEnter);
		}
		if(usview.isVROn && !usview.isVertical){
			showVerticalSeekbar(true);
		}
		
	}

	public void exit() {
		// Skipped when the bars are already gone, but the zoom bar is hidden on every call.
		if(controller_top.getVisibility()!=GONE){
			controller_top.startAnimation(animTopExit);
			controller_right.startAnimation(animRightExit);
			controller_top.setVisibility(GONE);
			controller_right.setVisibility(GONE);
			controller_bottom.startAnimation(animBottomExit);
			controller_bottom.setVisibility(GONE);
			controller_file_info.startAnimation(animLeftExit);
			controller_file_info.setVisibility(GONE);
			
			help_div.startAnimation(animLeftExit);
			help_div.setVisibility(GONE);
		}
		
		showVerticalSeekbar(false);
		
	}
	
	public void setTitleName(String str){
		title_name.setText(str);
		title_name.setVisibility(VISIBLE);
	}
	public void setBackOnClickListener(OnClickListener listener){
		back.setOnClickListener(listener);
	}
	public void setShareOnClickListener(OnClickListener listener){
		txt_share.setOnClickListener(listener);
	}
	public void setEditOnClickListener(OnClickListener listener){
		txt_edit.setOnClickListener(listener);
	}
	
	public void setEditVisibility(int visi){
		txt_edit.setVisibility(visi);
	}
	
	/**
	 * Returns the top bar's visibility, which enter and exit set, so callers can tell whether the
	 * controls are showing.
	 */
	public int getVisi(){
		return controller_top.getVisibility();
	}
	
	private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(onlinePlayer!=null){
				int progress = seekBar.getProgress();
				// The bar counts milliseconds and seek takes microseconds, so 75000 becomes 75000000.
				// Seeking happens only when a drag ends, not while it moves.
				onlinePlayer.seek((long) progress * 1000);
				// The duration is cast to int and formatted the same way as the bar progress, and
				// both time labels are refreshed after the seek.
				setVideoTime(Utils.converStringTimeMMSS(progress),Utils.converStringTimeMMSS((int) onlinePlayer.getDuration()));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}
	};
	
	/**
	 * Setting progress from code does not seek, because the listener only acts when a touch drag
	 * ends.
	 */
	public void setProgress(int progress){
		seekbar.setProgress(progress);
	}
	public void setMax(int max){
		seekbar.setMax(max);
	}
	
	public void setVideoTime(String start,String end){
		video_start_time.setText(start);
		video_end_time.setText(end);
	}
	/**
	 * Only acts while playing: the icon switches to the play image and the player pauses; an
	 * already paused player is left alone.
	 */
	public void onPausePlayer(){
		if(onlinePlayer==null)return;
		
		if(!onlinePlayer.mPause){
			img_play.setBackgroundResource(R.mipmap.btn_play);
			onlinePlayer.pause();
		}
	}
	/**
	 * The icon shows the action the next tap will take: pause while playing, play while paused.
	 */
	private void changePlayState() {
		if(onlinePlayer==null)return;
		
		if(onlinePlayer.mPause){
			img_play.setBackgroundResource(R.mipmap.btn_pause);
			onlinePlayer.resume();
		}else{
			img_play.setBackgroundResource(R.mipmap.btn_play);
			onlinePlayer.pause();
		}
	}
	/**
	 * Resyncs the icon with the player's pause flag without changing playback.
	 */
	public void checkPlayBtn(){
		if(onlinePlayer==null)return;
		
		if(onlinePlayer.mPause){
			img_play.setBackgroundResource(R.mipmap.btn_play);
		}else{
			img_play.setBackgroundResource(R.mipmap.btn_pause);
		}
	}
	public void setFileInfo(String filename,String dpsize,String filesize){
		txt_filename.setVisibility(View.VISIBLE);
		txt_filename.setText(filename);
		txt_dp_size.setText(dpsize);
		txt_file_size.setText(filesize);
	}
	/**
	 * Shows the overlay, plays the div_exit animation on it, and hides it again when the animation
	 * ends. Each call installs a new listener on the shared animation.
	 */
	public void showBlack(){
		showblack.setVisibility(View.VISIBLE);
		showblack.startAnimation(adnimDivExit);
		adnimDivExit.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				showblack.setVisibility(View.GONE);
			}
		});
		
	}
	
	public void showHelpBtn(){
		help_div.setVisibility(View.VISIBLE);
	}
	
	public void hiddenHelpBtn(){
		help_div.setVisibility(View.GONE);
	}
	
	private void initDiv(){
		div3 = (RelativeLayout) findViewById(R.id.div3);
		div4 = (RelativeLayout) findViewById(R.id.div4);
		// The help flow has two steps: help_div shows div3, div3 swaps to div4 and reports 10001
		// to the hosting BaseActivity, and div4 closes everything.
		div3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDiv();
				div4.setVisibility(View.VISIBLE);
				((BaseActivity)mContext).addShow(10001);
			}
		});
		div4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDiv();
			}
		});
		
		help_div = (RelativeLayout) findViewById(R.id.help_div);
		help_div.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDiv();
				// clearDiv has just hidden both panels, so isDivShow is false here and div3 always
				// opens.
				if(!isDivShow()){
					divShow();
				}
			}
		});
	}
	
	public void clearDiv(){
		div3.setVisibility(View.GONE);
		div4.setVisibility(View.GONE);
	}
	public boolean isDivShow(){
		// Any state other than GONE, including INVISIBLE, counts as shown.
		return div3.getVisibility()!=View.GONE || div4.getVisibility()!=View.GONE;
	}
	public void divShow(){
		div3.setVisibility(View.VISIBLE);
	}
	
	
	private boolean isPause;
	/**
	 * beforeCreate and afterCreate must be used as a pair in that order. A paused player is
	 * resumed here, and afterCreate pauses it again. isPause starts false, so afterCreate alone
	 * does nothing; afterCreate does not check the player for null.
	 */
	public void beforeCreate(){
		if(onlinePlayer==null)return;
		isPause = onlinePlayer.mPause;
		if(isPause){
			onlinePlayer.resume();
		}
	}
	public void afterCreate(){
		if(isPause){
			onlinePlayer.pause();
		}
	}
	
	public void showVerticalSeekbar(boolean isShow){
		if(isShow){
			// The zoom bar appears only while the controls are on screen; otherwise the request is
			// dropped, and enter asks again when the bars come back.
			if(controller_top.getVisibility()==View.VISIBLE){
				mVerticalSeekBar.setVisibility(View.VISIBLE);
				mVerticalSeekBar.startAnimation(animLeftEnter);
			}
		}else{
			mVerticalSeekBar.setVisibility(View.GONE);
		}
	}
	private void setZoomVROffset(int offset) {
		usview.setZoomVROffset(offset);
	}
	/**
	 * Shows the status view when show is true and removes it from the layout otherwise.
	 */
	public void showStatus(boolean show){
		if(show){
			status.setVisibility(View.VISIBLE);
		}else{
			status.setVisibility(View.GONE);
		}
	}
	
}
