/*
 * Drives an image-adjustment panel over a GL-rendered picture, where six menu buttons choose which
 * renderer parameter one shared seek bar edits. Choosing a menu reads that parameter from the
 * GLRenderer and puts it on the seek bar scaled by 1000. Every seek-bar change is scaled back,
 * written to the renderer and followed by a render request on the activity's view. currentIndex
 * and isPress keep the selection across clicks, and clean() repaints the menu highlights from
 * them. The host calls enter() to show the panel, which also fetches the renderer from the
 * activity, exit() to hide it, and isSave() to learn what the save button currently means.
 */
package com.evtenor.app.camorama.playback;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.EditorStateInfo;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.renderview.GLRenderer;

/**
 * the image filter view on editor
 */
public class ImageFilterView extends RelativeLayout {

	private Context mContext;
	/**
	 * Set only by the two-argument constructor; enter() and requestRender() reach the render view
	 * through it.
	 */
	private PlayBaseActivity mPlayBaseActivity;

	/**
	 * Can be set through setRenderer, but enter() replaces it with the activity view's renderer
	 * each time the panel is shown.
	 */
	private GLRenderer mGLRenderer;

	private RelativeLayout editor_top;
	private RelativeLayout editor_seekbar;
	private LinearLayout editor_bottom;
	/**
	 * Shared by all six menus; its progress is the selected parameter multiplied by 1000.
	 */
	public SeekBar seekbar;
	private LinearLayout btn_brightness;
	private LinearLayout btn_saturation;
	private LinearLayout btn_contrast;
	private LinearLayout btn_color_tone;
	private LinearLayout btn_beautify;
	private LinearLayout btn_sharpen;
	private ImageView img_brightness;
	private ImageView img_saturation;
	private ImageView img_contrast;
	private ImageView img_color_tone;
	private ImageView img_beautify;
	private ImageView img_sharpen;
	private TextViewEx txt_brightness;
	private TextViewEx txt_saturation;
	private TextViewEx txt_contrast;
	private TextViewEx txt_color_tone;
	private TextViewEx txt_beautify;
	private TextViewEx txt_sharpen;
	private TextViewEx txt_cancel;
	private TextViewEx txt_save;
	private Animation animTopEnter;
	private Animation animTopExit;
	private Animation animBottomEnter;
	private Animation animBottomExit;
	/**
	 * Label colour of unselected menus; text_color_p is used for the selected one.
	 */
	private int text_color_n;
	private int text_color_p;

	public static final int BRIGHTNESS = 10;// brightness
	public static final int SATURATION = 11;// saturation
	public static final int CONTRAST = 12;// contrast
	public static final int COLOR_TONE = 13;// color tone
	public static final int BEAUTIFY = 14;// beautify
	public static final int SHARPEN = 15;// sharpen
	/**
	 * The menu whose parameter the seek bar edits, one of the six constants, or -1 when none has
	 * been chosen since initEditor.
	 */
	private int currentIndex = -1;
	/**
	 * True while currentIndex is highlighted with its seek bar shown; a second click on the same
	 * menu clears it.
	 */
	private boolean isPress = false;// is the menu selected
	/**
	 * The save button's text switches between these two labels, and isSave compares it against
	 * name_save.
	 */
	private String name_save;
	private String name_revert;

	public ImageFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPlayBaseActivity = (PlayBaseActivity) context;
		init();
	}

	public ImageFilterView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * image renderer for filter
	 * 
	 * @param glr
	 */
	public void setRenderer(GLRenderer glr) {
		mGLRenderer = glr;
	}

	/**
	 * initialize the view
	 */
	private void init() {
		animTopEnter = AnimationUtils.loadAnimation(getContext(),
				R.anim.view_top_enter);
		animTopExit = AnimationUtils.loadAnimation(getContext(),
				R.anim.view_top_exit);
		animBottomEnter = AnimationUtils.loadAnimation(getContext(),
				R.anim.view_bottom_enter);
		animBottomExit = AnimationUtils.loadAnimation(getContext(),
				R.anim.view_bottom_exit);
		text_color_n = ContextCompat.getColor(mContext, R.drawable.menu_text_red);
		text_color_p = ContextCompat.getColor(mContext, R.color.red);

		LayoutInflater mLayoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation must come before the findViewById calls below, which look up children of this
		// layout.
		mLayoutInflater.inflate(R.layout.image_filter, this);
		name_save = mContext.getResources().getString(R.string.save);
		name_revert = mContext.getResources().getString(R.string.revert);
		editor_top = (RelativeLayout) findViewById(R.id.editor_top);
		editor_seekbar = (RelativeLayout) findViewById(R.id.editor_seekbar);
		editor_bottom = (LinearLayout) findViewById(R.id.editor_bottom);

		seekbar = (SeekBar) findViewById(R.id.seekbar);
		// Progress is reset before the listener is attached, so this reset writes nothing to the
		// renderer.
		seekbar.setProgress(0);
		seekbar.setOnSeekBarChangeListener(osbcl);

		img_brightness = (ImageView) findViewById(R.id.img_brightness);
		img_saturation = (ImageView) findViewById(R.id.img_saturation);
		img_contrast = (ImageView) findViewById(R.id.img_contrast);
		img_color_tone = (ImageView) findViewById(R.id.img_color_tone);
		img_beautify = (ImageView) findViewById(R.id.img_beautify);
		img_sharpen = (ImageView) findViewById(R.id.img_sharpen);

		txt_brightness = (TextViewEx) findViewById(R.id.txt_brightness);
		txt_saturation = (TextViewEx) findViewById(R.id.txt_saturation);
		txt_contrast = (TextViewEx) findViewById(R.id.txt_contrast);
		txt_color_tone = (TextViewEx) findViewById(R.id.txt_color_tone);
		txt_beautify = (TextViewEx) findViewById(R.id.txt_beautify);
		txt_sharpen = (TextViewEx) findViewById(R.id.txt_sharpen);

		// Each menu button only forwards its constant to clickMenu, which decides between
		// selecting, toggling off and switching.
		btn_brightness = (LinearLayout) findViewById(R.id.btn_brightness);
		btn_brightness.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickMenu(BRIGHTNESS);
			}
		});

		btn_saturation = (LinearLayout) findViewById(R.id.btn_saturation);
		btn_saturation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickMenu(SATURATION);
			}
		});

		btn_contrast = (LinearLayout) findViewById(R.id.btn_contrast);
		btn_contrast.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickMenu(CONTRAST);
			}
		});

		btn_color_tone = (LinearLayout) findViewById(R.id.btn_color_tone);
		btn_color_tone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickMenu(COLOR_TONE);
			}
		});

		btn_beautify = (LinearLayout) findViewById(R.id.btn_beautify);
		btn_beautify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickMenu(BEAUTIFY);
			}
		});

		btn_sharpen = (LinearLayout) findViewById(R.id.btn_sharpen);
		btn_sharpen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickMenu(SHARPEN);
			}
		});

		txt_cancel = (TextViewEx) findViewById(R.id.txt_cancel);
		txt_save = (TextViewEx) findViewById(R.id.txt_save);
	}

	/**
	 * setting exit button listener
	 * 
	 * @param l
	 */
	public void setCancelOnClickListener(OnClickListener l) {
		txt_cancel.setOnClickListener(l);
	}

	/**
	 * setting save button listener
	 * 
	 * @param l
	 */
	public void setSaveOnClickListener(OnClickListener l) {
		txt_save.setOnClickListener(l);
	}

	/**
	 * is it needs to save
	 * @return 
	 */
	public boolean isSave() {
		// The save button doubles as a revert button; it counts as save only while its text equals
		// the save label, set by onStopTrackingTouch or initEditoerState.
		if (txt_save.getText().equals(name_save)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * is it showing
	 * @return 
	 */
	public boolean isShow() {
		// The top bar's visibility stands for the whole panel, since enter and exit change the top
		// and bottom bars together.
		if (editor_top.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * showing effect view
	 */
	public void enter() {
		// Selection is reset first, so the panel always opens with no menu highlighted.
		initEditor();
		editor_top.setVisibility(View.VISIBLE);
		editor_bottom.setVisibility(View.VISIBLE);
		editor_top.startAnimation(animTopEnter);
		editor_bottom.startAnimation(animBottomEnter);
		// The renderer is taken from the activity's render view on every entry, replacing any
		// value given to setRenderer.
		mGLRenderer = mPlayBaseActivity.usview.glRenderer;
	}

	/**
	 * close the effect view
	 */
	public void exit() {
		// The exit animations are started before the views are set GONE, and the seek bar is
		// hidden too, so the next enter starts without it.
		editor_top.startAnimation(animTopExit);
		editor_bottom.startAnimation(animBottomExit);
		editor_top.setVisibility(View.GONE);
		editor_bottom.setVisibility(View.GONE);
		seekBarExit();
	}

	/**
	 * showing seekbar
	 */
	public void seekBarEnter() {
		// The visibility check keeps a repeated call from replaying the enter animation on a bar
		// that is already showing.
		if (editor_seekbar.getVisibility() != View.VISIBLE) {
			editor_seekbar.setVisibility(View.VISIBLE);
			editor_seekbar.startAnimation(animBottomEnter);
		}
	}

	/**
	 * close seekbar
	 */
	public void seekBarExit() {
		if (editor_seekbar.getVisibility() != View.GONE) {
			editor_seekbar.startAnimation(animBottomExit);
			editor_seekbar.setVisibility(View.GONE);
		}
	}

	/**
	 * event for menu clicked
	 * @param chooseMenu
	 */
	public void clickMenu(int chooseMenu) {
		// There are three cases: the same menu while pressed hides the seek bar and deselects; the
		// same menu while not pressed reloads its value and reselects; a different menu becomes
		// current and loads its value. For example, clicking CONTRAST twice hides the bar, and a
		// third click shows it again.
		if (currentIndex == chooseMenu) {
			if (isPress) {
				seekBarExit();
				isPress = false;
			} else {
				initSeek(chooseMenu);
				isPress = true;
			}
		} else {
			currentIndex = chooseMenu;
			isPress = true;
			initSeek(chooseMenu);

		}
		// Highlights are repainted after every click from the updated currentIndex and isPress.
		clean();
	}

	private void initSeek(int chooseMenu) {
		// Without a renderer there is no value to show, so an error toast appears and the seek bar
		// is left untouched.
		if(mGLRenderer == null){
			Toast.makeText(getContext(),
					R.string.error,
					Toast.LENGTH_LONG).show();
			return;
		}
		float value = 0;
		switch (chooseMenu) {
		case BRIGHTNESS:
			value = mGLRenderer.getBrightness();
			break;
		case SATURATION:
			value = mGLRenderer.getSaturation();
			break;
		case CONTRAST:
			value = mGLRenderer.getContrast();
			break;
		case COLOR_TONE:
			value = mGLRenderer.getHue();
			break;
		case BEAUTIFY:
			value = mGLRenderer.getBeautify();
			break;
		case SHARPEN:
			value = mGLRenderer.getSharpen();
			break;
		default:
			break;
		}
		// seekTo moves the bar before it is shown; if the progress changes, the listener writes
		// the value back to the renderer through setGLParameter.
		seekTo(value);
		seekBarEnter();
	}

	private void requestRender() {
		mPlayBaseActivity.usview.requestRender();
	}

	/**
	 * setting seekbar init value
	 * @param value
	 */
	private void seekTo(float value) {
		if (seekbar != null) {
			// Parameters map onto integer progress at 1000 steps per unit, with truncation: a
			// brightness of 0.2507 becomes progress 250, which the listener then writes back as
			// 0.25.
			seekbar.setProgress((int) (value * 1000));
		}
	}

	/**
	 * setting image filter parameter
	 * @param progress
	 */
	private void setGLParameter(int progress) {
		// Inverse of seekTo, so progress 750 gives 0.75. With currentIndex at -1 no parameter is
		// set, but a render is still requested.
		float value = Float.valueOf(progress) / 1000;
		switch (currentIndex) {
		case BRIGHTNESS:
			mGLRenderer.setBrightness(value);
			break;
		case SATURATION:
			mGLRenderer.setSaturation(value);
			break;
		case CONTRAST:
			mGLRenderer.setContrast(value);
			break;
		case COLOR_TONE:
			mGLRenderer.setHue(value);
			break;
		case BEAUTIFY:
			mGLRenderer.setBeautify(value);
			break;
		case SHARPEN:
			mGLRenderer.setSharpen(value);
			break;
		default:
			break;
		}
		requestRender();
	}

	/**
	 * initialize editor menu
	 */
	public void initEditor() {
		// -1 matches none of the menu constants, so clean() leaves every item unhighlighted.
		currentIndex = -1;
		isPress = false;
		clean();
	}

	/**
	 * recovery menu
	 */
	public void clean() {
		// Every item is first reset to its normal icon and colour, then at most the current one is
		// switched to its pressed icon and colour.
		img_brightness.setBackgroundResource(R.drawable.btn_brightness);
		img_saturation.setBackgroundResource(R.drawable.btn_saturation);
		img_contrast.setBackgroundResource(R.drawable.btn_contrast);
		img_color_tone.setBackgroundResource(R.drawable.btn_color_tone);
		img_beautify.setBackgroundResource(R.drawable.btn_beautify);
		img_sharpen.setBackgroundResource(R.drawable.btn_sharpen);
		txt_brightness.setTextColor(text_color_n);
		txt_saturation.setTextColor(text_color_n);
		txt_contrast.setTextColor(text_color_n);
		txt_color_tone.setTextColor(text_color_n);
		txt_beautify.setTextColor(text_color_n);
		txt_sharpen.setTextColor(text_color_n);
		if (isPress && currentIndex != -1) {
			switch (currentIndex) {
			case BRIGHTNESS:
				img_brightness.setBackgroundResource(R.mipmap.brightness_p);
				txt_brightness.setTextColor(text_color_p);
				break;
			case SATURATION:
				img_saturation.setBackgroundResource(R.mipmap.saturation_p);
				txt_saturation.setTextColor(text_color_p);
				break;
			case CONTRAST:
				img_contrast.setBackgroundResource(R.mipmap.contrast_p);
				txt_contrast.setTextColor(text_color_p);
				break;
			case COLOR_TONE:
				img_color_tone.setBackgroundResource(R.mipmap.color_tone_p);
				txt_color_tone.setTextColor(text_color_p);
				break;
			case BEAUTIFY:
				img_beautify.setBackgroundResource(R.mipmap.beautify_p);
				txt_beautify.setTextColor(text_color_p);
				break;
			case SHARPEN:
				img_sharpen.setBackgroundResource(R.mipmap.sharpen_p);
				txt_sharpen.setTextColor(text_color_p);
				break;
			}
		}
	}

	/**
	 * Every progress change, whether from the user or from seekTo, goes to setGLParameter; only
	 * releasing the thumb relabels the save button as save.
	 */
	private SeekBar.OnSeekBarChangeListener osbcl = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			txt_save.setText(name_save);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			setGLParameter(progress);
		}
	};

	/**
	 * Returns the top bar's visibility constant, the same signal isShow tests.
	 */
	public int getVisi() {
		return editor_top.getVisibility();
	}

	/**
	 * set save button status
	 * 
	 * @param st
	 */
	public void initEditoerState(EditorStateInfo st) {
		// A changed editor state turns the button into revert; otherwise it shows save, which
		// isSave then reports as true.
		if (st.isChange()) {
			txt_save.setText(name_revert);
		} else {
			txt_save.setText(name_save);
		}
	}

}
