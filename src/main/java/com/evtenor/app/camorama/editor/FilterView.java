/*
 * A panel of six seek bars that edits the renderer's brightness, saturation, contrast, hue,
 * beautify and sharpen values, with seek bar progress mapping to a float by dividing by 1000 and
 * back by multiplying by 1000 and truncating. When VideoTemplate reports picture-in-picture mode,
 * a change is written into the selected sub-viewport's state and the whole viewport array is
 * pushed back to the renderer; otherwise the renderer's global setters are used. setRenderer or
 * resetSeekbar must supply a non-null renderer before any progress changes, because every progress
 * change dereferences it. FilterInfo values move into the bars through refresh, and getCurrentInfo
 * reads them back from the renderer.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.entity.FilterInfo;
import com.evtenor.app.camorama.general.Mylog;
import com.evtenor.app.camorama.renderview.GLRenderer;
import com.evtenor.app.wipet.player3D.SubViewPortInfo;

public class FilterView extends RelativeLayout {

	private GLRenderer mGLRenderer;
	/**
	 * Index i here is index i in seekbars, and refresh and resetSeekbar rely on this order: 0
	 * brightness, 1 saturation, 2 contrast, 3 hue, 4 beautify, 5 sharpen.
	 */
	private int[] seekIds = new int[] { R.id.seekbar0, R.id.seekbar1,
			R.id.seekbar2, R.id.seekbar3, R.id.seekbar4, R.id.seekbar5, };
	private SeekBar[] seekbars;
	private FilterInfo lvjingInfo;
	private EditorActivity mActivity;
	private Configs mConfigs;
	public FilterView(Context context) {
		super(context);
		// The context must be an EditorActivity or this cast throws, and it has to be assigned
		// before init, which reads its configs.
		mActivity = (EditorActivity) context;
		lvjingInfo = new FilterInfo();
		init();
	}

	public FilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (EditorActivity) context;
		lvjingInfo = new FilterInfo();
		init();
	}

	private void init() {
		mConfigs = mActivity.configs;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's children here, so the
		// findViewById calls below find the bars and buttons.
		inflater.inflate(R.layout.filter_view, this);
		seekbars = new SeekBar[seekIds.length];
		for (int i = 0; i < seekIds.length; i++) {
			seekbars[i] = (SeekBar) findViewById(seekIds[i]);
			// The listener ignores fromUser, so setProgress calls made in code also write the
			// value through to the renderer.
			seekbars[i].setOnSeekBarChangeListener(osbcl);
		}
		findViewById(R.id.btn_hidden).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHidden();
			}
		});
		findViewById(R.id.left_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						viewHidden();
					}
				});
		findViewById(R.id.btn_reset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
	}

	private void viewHidden() {
		mActivity.showButtons();
	}

	public void setRenderer(GLRenderer mGLRenderer) {
		this.mGLRenderer = mGLRenderer;
		// On null an error toast is shown and the bars are left untouched, while mGLRenderer stays
		// null.
		if (mGLRenderer == null) {
			Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG)
					.show();
			return;
		}
		// The activity's stored filter replaces the local one, and refresh then moves it into the
		// bars and, through the listener, into the renderer.
		lvjingInfo = mActivity.getLocalFilter();
		refresh();
	}

	private SeekBar.OnSeekBarChangeListener osbcl = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			setGLParameter(seekBar, progress);
		}

	};

	private void setGLParameter(SeekBar seekBar, int progress) {
        float value = Float.valueOf(progress);
		// For example, progress 500 becomes 0.5f.
		value = value / 1000;
		if (VideoTemplate.isPIP()) {
			SubViewPortInfo[] vp = VideoTemplate.getVP(mConfigs,
					mGLRenderer.getLensDir());
			// The index check keeps subViewIdx inside the array; if it fails, nothing is written
			// but the render request below still runs.
			if (VideoTemplate.subViewIdx < vp.length && vp.length > 0) {
				VideoTemplate.updateVPRect(vp);
				// The current state of the selected sub view is read first, so the five fields
				// this bar doesn't own keep their values and only the matching one is overwritten.
				vp[VideoTemplate.subViewIdx] = mGLRenderer.getPIPState(
						vp[VideoTemplate.subViewIdx], VideoTemplate.subViewIdx);
				switch (seekBar.getId()) {
				case R.id.seekbar0:
					vp[VideoTemplate.subViewIdx].brightness = value;
					break;
				case R.id.seekbar1:
					vp[VideoTemplate.subViewIdx].saturation = value;
					break;
				case R.id.seekbar2:
					vp[VideoTemplate.subViewIdx].contrast = value;
					break;
				case R.id.seekbar3:
					vp[VideoTemplate.subViewIdx].hue = value;
					break;
				case R.id.seekbar4:
					vp[VideoTemplate.subViewIdx].beautify = value;
					break;
				case R.id.seekbar5:
					vp[VideoTemplate.subViewIdx].sharpen = value;
					break;
				}
				mGLRenderer.setVP(true, vp);
			}
		} else {
			switch (seekBar.getId()) {
			case R.id.seekbar0:
				mGLRenderer.setBrightness(value);
				break;
			case R.id.seekbar1:
				mGLRenderer.setSaturation(value);
				break;
			case R.id.seekbar2:
				mGLRenderer.setContrast(value);
				break;
			case R.id.seekbar3:
				mGLRenderer.setHue(value);
				break;
			case R.id.seekbar4:
				mGLRenderer.setBeautify(value);
				break;
			case R.id.seekbar5:
				mGLRenderer.setSharpen(value);
				break;
			}
		}
		mActivity.requestRender();
		Mylog.e(" setGLParameter      sendEmptyMessage(EditorActivity.MSG_GET_STATE); ");
		mActivity.sendEmptyMessage(910);
	}

	public FilterInfo getCurrentInfo() {
		Mylog.e("getCurrentInfo 33333333333333333333333333");
		// These are the renderer's global values even in picture-in-picture mode, copied into the
		// same FilterInfo instance that is returned.
		lvjingInfo.setBrightness(mGLRenderer.getBrightness());
		lvjingInfo.setContrast(mGLRenderer.getContrast());
		lvjingInfo.setHue(mGLRenderer.getHue());
		lvjingInfo.setSaturation(mGLRenderer.getSaturation());
		lvjingInfo.setBeautify(mGLRenderer.getBeautify());
		lvjingInfo.setSharpen(mGLRenderer.getSharpen());
		return lvjingInfo;
	}

	public void refresh() {
		Mylog.e("refresh 22222222222222222222222222");
		// A bar whose progress changes fires the listener, which pushes the value to the renderer;
		// a bar already at that progress fires nothing.
		seekbars[0].setProgress(getValue(lvjingInfo.getBrightness()));
		seekbars[1].setProgress(getValue(lvjingInfo.getSaturation()));
		seekbars[2].setProgress(getValue(lvjingInfo.getContrast()));
		seekbars[3].setProgress(getValue(lvjingInfo.getHue()));
		seekbars[4].setProgress(getValue(lvjingInfo.getBeautify()));
		seekbars[5].setProgress(getValue(lvjingInfo.getSharpen()));
		mActivity.sendEmptyMessage(910);
	}

	public void resetSeekbar(GLRenderer mGLRenderer) {
		this.mGLRenderer = mGLRenderer;
		if (mGLRenderer == null) {
			Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (VideoTemplate.isPIP()) {
			SubViewPortInfo tmp = new SubViewPortInfo();
			// In picture-in-picture mode the bars show the selected sub view's state, read into a
			// fresh SubViewPortInfo.
			tmp = this.mGLRenderer.getPIPState(tmp, VideoTemplate.subViewIdx);
			seekbars[0].setProgress(getValue(tmp.brightness));
			seekbars[1].setProgress(getValue(tmp.saturation));
			seekbars[2].setProgress(getValue(tmp.contrast));
			seekbars[3].setProgress(getValue(tmp.hue));
			seekbars[4].setProgress(getValue(tmp.beautify));
			seekbars[5].setProgress(getValue(tmp.sharpen));
		} else {
			// These writes also go back through the listener, so each value makes a round trip
			// through the truncation in getValue.
			seekbars[0].setProgress(getValue(this.mGLRenderer.getBrightness()));
			seekbars[1].setProgress(getValue(this.mGLRenderer.getSaturation()));
			seekbars[2].setProgress(getValue(this.mGLRenderer.getContrast()));
			seekbars[3].setProgress(getValue(this.mGLRenderer.getHue()));
			seekbars[4].setProgress(getValue(this.mGLRenderer.getBeautify()));
			seekbars[5].setProgress(getValue(this.mGLRenderer.getSharpen()));
		}

	}

	public void reset() {
		// A freshly built FilterInfo supplies the default values, which refresh then applies to
		// both the bars and the renderer.
		lvjingInfo = new FilterInfo();
		refresh();
	}

	private int getValue(float f) {
		// The cast truncates toward zero, so 0.4567f becomes 456 and the fraction of a step is
		// lost.
		f = f * 1000;
		return (int) f;
	}
}
