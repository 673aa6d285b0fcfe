/*
 * Fetches a photo's thumbnail from the camera and stores it as the entity's local thumbnail file.
 * doInBackground opens the photo info by IP and download name, reads the thumbnail bytes and frees
 * the info handle, with each native step under the shared mutex. It then writes the bytes to disk,
 * decodes the file with compressImageFromFile and re-encodes the bitmap as JPEG over the same
 * file. onPostExecute reports state to the activity; objResult is never set here.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 获取图片缩略图并保存到本地缩略图文件，保存成功时状态为501
 */

public class GetImageThumbTask extends BaseTask {

	private CamoramaEntity entity;
	
	public GetImageThumbTask(Activity activity, CamoramaEntity entity){
		this.mActivity = activity;
		this.entity = entity;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW camo = XW.getInst();
		if(CameraConnection.connectShort()){
			// State is SUCCESS as soon as the connection opens, so a missing info handle, an empty
			// thumbnail or a failed file step still reports SUCCESS; only a completed save reaches
			// SUCCESS_THUMB.
			state = CameraConnection.SUCCESS;
			mutex.lock();
			long file = camo.GetJPGInfo(Constants.IP, entity.getDowanloadName());
			mutex.unlock();
			if(file == 0){
				return false;
			}
			mutex.lock();
			byte[] buf = camo.JPGGetThumbnail(file);
			// The handle is freed right after the thumbnail is read, before the lock is dropped,
			// and is not used after this point.
			camo.FreeJPGInfo(file);
			mutex.unlock();
			
			if(buf == null){
				return false;
			}
			
			File f = new File(entity.getCameraThumbFile());
			FileOutputStream outStream;
			try {
				outStream = new FileOutputStream(f);
				try {
					outStream.write(buf, 0, buf.length-10); 
					outStream.flush();
				} finally {
					outStream.close();
				}
				Bitmap bitMap = Utils.compressImageFromFile(entity.getCameraThumbFile());
				
				if(null == bitMap){
					return false;
				}
				BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f), 16384);
				try {
					bitMap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					outputStream.flush();
				} finally {
					bitMap.recycle();
					outputStream.close();
				}
				state = CameraConnection.SUCCESS_THUMB;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(mActivity instanceof BaseFragmentActivity){
			((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(),state, objResult);
		}else if(mActivity instanceof BaseActivity){
			((BaseActivity) mActivity).taskResult(getClass().getSimpleName(),state, objResult);
		}
	}

}
