package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;

/**
 * Asks how the camera was mounted: where the lens and where the button point. The values are the
 * ones SettingsView stores, given here by position: lens down, up, forward, backward; button
 * forward, backward, left, right, up, down. The context must be an EditorActivity.
 */
public class CameraLensDirectionPopView extends RelativeLayout {

	private static final int[] LENS_IDS = {R.id.lens_down, R.id.lens_up, R.id.lens_forward, R.id.lens_backward};
	private static final int[] BUTTON_IDS = {R.id.button_forward, R.id.button_backward, R.id.button_left,
			R.id.button_right, R.id.button_up, R.id.button_down};

	private EditorActivity activity;

	public CameraLensDirectionPopView(Context context) {
		super(context);
		activity = (EditorActivity) context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.camera_lens_direction_pop_view, this);

		final Configs configs = activity.configs;
		final RadioGroup lensGroup = (RadioGroup) findViewById(R.id.lens_group);
		final RadioGroup buttonGroup = (RadioGroup) findViewById(R.id.button_group);
		// Stored values out of range show the same defaults as SettingsView: lens down, button
		// backward.
		lensGroup.check(idOf(LENS_IDS, configs.getLensInstallationDir(), 0));
		buttonGroup.check(idOf(BUTTON_IDS, configs.getButtonInstallationDir(), 1));

		findViewById(R.id.sure_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int lens = indexOf(LENS_IDS, lensGroup.getCheckedRadioButtonId());
				int button = indexOf(BUTTON_IDS, buttonGroup.getCheckedRadioButtonId());
				// As SettingsView: lens down/up takes no up/down button, lens forward/backward no
				// forward/backward button.
				if (lens <= 1 && button >= 4) {
					button = 1;
				} else if (lens >= 2 && button <= 1) {
					button = 4;
				}
				configs.setLensInstallationDir(lens);
				configs.setButtonInstallationDir(button);
				activity.updateCameraInstallation();
				activity.dismissPopupWindow();
			}
		});
		findViewById(R.id.cancel_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.dismissPopupWindow();
			}
		});
	}

	private static int idOf(int[] ids, int value, int defaultIndex) {
		return ids[value >= 0 && value < ids.length ? value : defaultIndex];
	}

	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return 0;
	}
}
