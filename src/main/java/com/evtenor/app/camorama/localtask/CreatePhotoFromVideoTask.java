/*
 * Saves a square screenshot of a USPlayBackView as a JPEG in the album folder. The worker thread
 * checks free space, brackets the screenshot call with the activity's beforeCreate and
 * afterCreate, and writes the file; onPostExecute then calls savePhotoFromVideoResult. Each
 * callback dispatches on whether the activity is a LocalPlayerActivity, OnlinePlayerActivity or
 * EditorActivity, and other activities get none.
 */
package com.evtenor.app.camorama.localtask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.playback.OnlinePlayerActivity;
import com.evtenor.app.camorama.renderview.USPlayBackView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CreatePhotoFromVideoTask  extends BaseTask{
	
	private USPlayBackView usview;
	private Activity activity;
	/**
	 * Side length in pixels of the square image, parsed from the constructor string; a non-numeric
	 * string throws NumberFormatException in the constructor.
	 */
	private int dp_zie;
	
	public CreatePhotoFromVideoTask(Activity activity, USPlayBackView usview, String dp_zie) {
		this.activity = activity;
		this.usview = usview;
		this.dp_zie = Integer.parseInt(dp_zie);
	}

	@Override
	protected Object doInBackground(Object... params) {
		long size = Utils.getPhoneSDcard();
		// The value times ten must reach 104857600, so anything below 10485760 aborts with message
		// 16 and writes no file.
		if(size*10l < 100*1024*1024l)
		{
			Boolean result = true;
			if(activity instanceof LocalPlayerActivity)
				((LocalPlayerActivity)activity).sendEmptyMessage(16);
			else if(activity instanceof OnlinePlayerActivity)
				((OnlinePlayerActivity)activity).sendEmptyMessage(16);
			else if(activity instanceof EditorActivity)
				((EditorActivity)activity).sendEmptyMessage(16);
			return result;
		}
		// The name comes from the current time in milliseconds, so each save normally gets a fresh
		// file.
		String fileName = Environment.getExternalStorageDirectory() + Constants.CAMORAMA_ALBUM+"/"+ System.currentTimeMillis() + ".jpg";
		File file = new File(fileName);
		if(file.exists() && file.isFile()) file.delete();
		if(usview == null) return true;
		beforeCreate();
		// A null view returns before beforeCreate; null data returns after afterCreate, with no
		// file written.
		byte[] data = usview.getScreenShotImage(dp_zie);
		afterCreate();
		if(data == null) return true;
		// The buffer must hold dp_zie*dp_zie*4 bytes; for 512 that is 1048576 bytes.
		Bitmap bitmap = Bitmap.createBitmap(dp_zie,dp_zie, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			bitmap.recycle();
			Utils.updateSDCard(activity,fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the stream and recycles the bitmap even when compress or
			// the write throws.
			Utils.closeQuietly(fos);
			if (!bitmap.isRecycled()) bitmap.recycle();
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on every path, including the low-space and null-data returns.
		if(activity instanceof LocalPlayerActivity)
			((LocalPlayerActivity)activity).savePhotoFromVideoResult();
		else if(activity instanceof OnlinePlayerActivity)
			((OnlinePlayerActivity)activity).savePhotoFromVideoResult();
		else if(activity instanceof EditorActivity)
			((EditorActivity)activity).savePhotoFromVideoResult();
		super.onPostExecute(result);
	}
	
	private void beforeCreate(){
		if(activity instanceof LocalPlayerActivity)
			((LocalPlayerActivity)activity).beforeCreate();
		else if(activity instanceof OnlinePlayerActivity)
			((OnlinePlayerActivity)activity).beforeCreate();
		else if(activity instanceof EditorActivity)
			((EditorActivity)activity).beforeCreate();
	}
	
	private void afterCreate(){
		if(activity instanceof LocalPlayerActivity)
			((LocalPlayerActivity)activity).afterCreate();
		else if(activity instanceof OnlinePlayerActivity)
			((OnlinePlayerActivity)activity).afterCreate();
		else if(activity instanceof EditorActivity)
			((EditorActivity)activity).afterCreate();
	}
	
}
