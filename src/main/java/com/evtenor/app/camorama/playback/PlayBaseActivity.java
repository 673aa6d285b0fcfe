/*
 * Adds a title controller and an image-filter panel on top of PlayerActivity, with OnMsg routing
 * their show and hide messages. Opening the editor hides the controller and shows the filter, and
 * closing it does the reverse. While editing, filter values live in the GL renderer, and they are
 * stored per file path through DatabaseHelper. showLastState loads them or defaults, setSave
 * copies the renderer's values back and stores them, and setRevert restores and stores them. The
 * saveForHtml5 methods write the current share image as a JPEG followed by the source file's last
 * 48 bytes.
 */
package com.evtenor.app.camorama.playback;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.entity.EditorStateInfo;
import com.evtenor.app.camorama.general.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class PlayBaseActivity extends PlayerActivity {

	public PlayController playController;
	public ImageFilterView imageFilter;

	public final int TITLE_ENTER = 200;
	public final int TITLE_EXIT = 201;
	public final int EDITOR_ENTER = 202;
	public final int EDITOR_EXIT = 203;
	public final int EDITOR_SAVE = 204;
	public final int MSG_REFRESH_FILTER = 205;
	/**
	 * Stays null until showLastState runs; setSave and setRevert use it without a check, so
	 * showLastState must come first.
	 */
	EditorStateInfo stateInfo = null;

	private static final int MSG_ERROR_WXNOTFOUND = 1;
	private static final int MSG_ERROR_WXNOTSUPPROT = 2;
	private static final int MSG_ERROR_FILENOTXIST = 3;
	private static final int MSG_ERROR_SAVEOK = 4;

	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case 9004:
			screenShotImage();
			return true;
		case 9003:
			// The title toggle is ignored while the filter panel is not GONE.
			if (imageFilter.getVisi() == View.GONE) {
				clearHandler();
				editorClick();
			}

			return true;

		case TITLE_ENTER:
			clearHandler();
			titleEnter();
			return true;
		case TITLE_EXIT:
			clearHandler();
			titleExit();
			return true;
		case EDITOR_ENTER:
			clearHandler();
			editorEnter();
			return true;
		case EDITOR_EXIT:
			clearHandler();
			editorExit();
			return true;
		case EDITOR_SAVE:
			clearHandler();
			// When isSave is true, the panel closes and the renderer's current values are stored;
			// otherwise the values are reverted and the panel stays open.
			if (imageFilter.isSave()) {
				editorExit();
				setSave();
			} else {
				setRevert();
			}
			return true;
		case MSG_REFRESH_FILTER:
			usview.glRenderer.setStyle(9);
			 return true;
		case 9020:
			refreshMode();
			return true;
		default:
			break;
		}
		return super.OnMsg(msg);
	}

	private void editorClick() {
		if (playController.getVisi() == 0) {
			sendEmptyMessage(TITLE_EXIT);
		} else {
			sendEmptyMessage(TITLE_ENTER);
		}
	}

	private void clearHandler() {
		handler.removeMessages(TITLE_EXIT);
		handler.removeMessages(TITLE_ENTER);
	}

	/**
	 * Must run after usview exists, because the panel is given its glRenderer.
	 */
	public void initImageFilterView() {
		imageFilter = (ImageFilterView) findViewById(R.id.image_filter);
		imageFilter.setRenderer(usview.glRenderer);
		imageFilter.setCancelOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmptyMessage(EDITOR_EXIT);
			}
		});

		imageFilter.setSaveOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmptyMessage(EDITOR_SAVE);
			}
		});
	}

	public void titleEnter() {
		if (playController.getVisi() == 8) {
			playController.enter(isFromCloud);
		}
	}

	public void titleExit() {
		if (playController.getVisi() == 0) {
			playController.exit(isFromCloud);
		}
	}

	public void editorEnter() {
		playController.exit(isFromCloud);
		imageFilter.enter();
	}

	public void editorExit() {
		imageFilter.exit();
		playController.enter(isFromCloud);
	}

	@Override
	protected void onResume() {
		usview.unregisterSensor();
		super.onResume();
	}

	private void screenShotImage() {
		playClickVoice();
		playController.showBlack();
		try {
			usview.glRenderer.screenShotWithOutShare();
			usview.requestRender();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		setResult(10086);
	}

	public String saveForHtml5() {
		// Below the 104857600 threshold the method returns "100" instead of a path, so callers
		// must tell this marker apart from a file name.
		if (Utils.getPhoneSDcard() < 104857600) {
			return "100";
		}

		File fileOrg = new File(mFilePath);
		String fileName = Utils.getSaveHtml5Path(fileOrg.getName(),
				usview.watchType);
		File file = new File(fileName);
		// Any earlier output with the same name is removed before writing.
		if (file.exists() && file.isFile()) {
			file.delete();
		}

		byte[] image = usview.getShareImage();
		// The share image is read as ARGB_8888 pixels, 4 bytes each, in a 2:1 frame, so its length
		// is 8·h². For example, 8388608 bytes gives 1048576, so h is 1024 and the bitmap is
		// 2048×1024.
		int height = (int) Math.sqrt(image.length / 8);

		final Bitmap bitmap = Bitmap
				.createBitmap(height * 2, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image));
		FileOutputStream stream = null;
		InputStream ins = null;
		try {
			stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			// append the last 48 bytes of the source file to the JPEG
			File fileOut = new File(mFilePath);
			ins = new FileInputStream(fileOut);
			long len = fileOut.length();
			// Skipping to 48 bytes before the end makes the JPEG end with the source file's
			// trailer.
			ins.skip(len - 48);
			byte[] temp = new byte[48];
			ins.read(temp, 0, 48);

			stream.write(temp, 0, 48);
			stream.flush();
			// These closes cover the success path; the finally block closes again through
			// closeQuietly for the failure paths.
			stream.close();
			ins.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(stream);
			Utils.closeQuietly(ins);
		}
		bitmap.recycle();
		return fileName;
	}

	/**
	 * Performs the same steps as saveForHtml5 and writes the same output; a change to one needs
	 * the same change in the other.
	 */
	public String saveForHtml52() {
		if (Utils.getPhoneSDcard() < 104857600) {
			return "100";
		}

		File fileOrg = new File(mFilePath);
		String fileName = Utils.getSaveHtml5Path(fileOrg.getName(),
				usview.watchType);
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			file.delete();
		}

		byte[] image = usview.getShareImage();
		int height = (int) Math.sqrt(image.length / 8);

		final Bitmap bitmap = Bitmap
				.createBitmap(height * 2, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image));
		FileOutputStream stream = null;
		InputStream ins = null;
		try {

			stream = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			File fileOut = new File(mFilePath);
			ins = new FileInputStream(fileOut);
			long len = fileOut.length();
			ins.skip(len - 48);
			byte[] temp = new byte[48];
			ins.read(temp, 0, 48);

			stream.write(temp, 0, 48);
			stream.flush();
			stream.close();
			ins.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(stream);
			Utils.closeQuietly(ins);
		}
		bitmap.recycle();
		return fileName;
	}

	@Override
	public void onBackPressed() {
		if (imageFilter.isShow()) {
			editorExit();
		} else if (playController.isDivShow()) {
			playController.clearDiv();
		} else {
			super.onBackPressed();
		}
	}

	private DatabaseHelper mDatabaseHelper;

	public void showLastState() {

		// The helper is fetched lazily here and in setSave and setRevert, whichever runs first.
		if (mDatabaseHelper == null)
			mDatabaseHelper = DatabaseHelper.getInstance(
					getApplicationContext(), "CAMORAMA_DATABASE",
					null);

		stateInfo = mDatabaseHelper.getImageEdit(mFilePath);
		// A file with no stored row gets a default state, so the renderer and panel always start
		// from a full set of values.
		if (stateInfo == null)
			stateInfo = new EditorStateInfo(mFilePath);
		refreshState(stateInfo);
		imageFilter.initEditoerState(stateInfo);
	}

	private void refreshState(EditorStateInfo stateInfo) {
		// All six values are applied before a single requestRender.
		usview.glRenderer.setBrightness(stateInfo.getBrightness());
		usview.glRenderer.setSaturation(stateInfo.getSaturation());
		usview.glRenderer.setContrast(stateInfo.getContrast());
		usview.glRenderer.setHue(stateInfo.getHue());
		usview.glRenderer.setBeautify(stateInfo.getBeautify());
		usview.glRenderer.setSharpen(stateInfo.getSharpen());
		usview.requestRender();
	}

	public void setSave() {
		if (mDatabaseHelper == null)
			mDatabaseHelper = DatabaseHelper.getInstance(
					getApplicationContext(), "CAMORAMA_DATABASE",
					null);

		// Copies the renderer's live values, so whatever the sliders changed is what gets stored.
		stateInfo.setBrightness(usview.glRenderer.getBrightness());
		stateInfo.setSaturation(usview.glRenderer.getSaturation());
		stateInfo.setContrast(usview.glRenderer.getContrast());
		stateInfo.setHue(usview.glRenderer.getHue());
		stateInfo.setBeautify(usview.glRenderer.getBeautify());
		stateInfo.setSharpen(usview.glRenderer.getSharpen());
		mDatabaseHelper.saveImageEdit(stateInfo);
		imageFilter.initEditoerState(stateInfo);
	}

	public void setRevert() {
		if (mDatabaseHelper == null)
			mDatabaseHelper = DatabaseHelper.getInstance(
					getApplicationContext(), "CAMORAMA_DATABASE",
					null);

		stateInfo.revert();
		mDatabaseHelper.saveImageEdit(stateInfo);
		refreshState(stateInfo);
		// Moves the seek bar to the middle of its range; a maximum of 200 gives 100.
		int default_progress = imageFilter.seekbar.getMax() / 2;
		imageFilter.seekbar.setProgress(default_progress);
		imageFilter.initEditoerState(stateInfo);
	}

	private void refreshMode(){
		// Reached through message 9020; hands the view's point and its two show coordinates to the
		// controller.
		playController.refreshMode(usview.getPoint(),usview.getShowXY0(), usview.getShowXY1());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (usview != null) {
			// Hidden on every orientation change, then shown only in landscape while VR is on.
			playController.showVerticalSeekbar(false);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(usview.isVROn)
					playController.showVerticalSeekbar(true);
			}
		}
	}
}
