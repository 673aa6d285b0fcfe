/*
 * Shows a local picture in a GL render view with a playback controller and an image filter panel.
 * onCreate checks that mFilePath names an existing, decodable image before building any UI. It
 * then locks portrait while the render surface is created, and surfaceCreateComplete later
 * restores the last state and hands orientation back to the sensor. Rotations switch between
 * full-screen landscape and portrait chrome. Sharing runs an upload task under a progress dialog,
 * and each result method at the end closes that dialog before opening the share screen or showing
 * an error toast.
 */
package com.evtenor.app.camorama.playback;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.FileSizeUtil;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.UploadPicToHtml5Task;
import com.evtenor.app.camorama.renderview.USPlayBackView;
import com.evtenor.app.camorama.share.SharePhotoActivity;

import java.io.File;

public class ImagePlayerActivity extends PlayBaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each failed check calls playError and returns before setContentView, so none of the
		// views below are set up.
		if (mFilePath == null)
		{
			playError();
			return;
		}

		File file = new File(mFilePath);
		if (!file.isFile())
		{
			playError();
			return;
		}

		// The full decode serves only as a validity test; the bitmap is recycled at once, and the
		// renderer is given the path instead.
		Bitmap bmp = BitmapFactory.decodeFile(mFilePath);
		if (bmp == null)
		{
			playError();
			return;
		}
		else
		{
			bmp.recycle();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);		
		// Portrait stays locked until the render surface exists; surfaceCreateComplete then hands
		// orientation to the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.playback_image);
		// The render view is set up before the controller because setType receives usview.
		initRenderView();		
		initImageFilterView();
		initPlayController();
	}
	private void initRenderView(){
		usview = (USPlayBackView)findViewById(R.id.usview);
		usview.init(true, handler, 10);
		int aspectRatioType = Utils.getAspectRatioType(mFilePath, 10);
		usview.glRenderer.setMediaAspect(aspectRatioType);					
		usview.glRenderer.setPicPath(mFilePath);				
		usview.watchType = lensDir;
		usview.setWatchType();
		usview.setVisibility(View.VISIBLE);		
	}
	/**
	 * init bottom controller
	 */
	private void initPlayController() {
		playController = (PlayController) findViewById(R.id.gl_controller);
		playController.setType(10, usview, false);
		playController.setTitleName(getResources().getString(R.string.title_photo_local));

		playController.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});


		playController.setEditOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendEmptyMessage(202);
			}
		});

		playController.setShareOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoSharePhotoActivity();				
			}
		});
		
		// The file-info button gets a listener only for pictures opened from the cloud.
		if(isFromCloud){
			playController.setFileInfoOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showCloudInfoPopUpWindow();
				}
			});		
		}
		
		// Dimensions and size are read from the file on disk for the controller's info line.
		String width_height = Utils.getImageDpSize(mFilePath);
		String file_size = FileSizeUtil.getAutoFileOrFilesSize(mFilePath);
		playController.setFileInfo(width_height, file_size);
        if (checkShow(10000)) {
        	playController.divShow();
        }
	}

	@Override
	public void loadBmpError()
	{
		Toast.makeText(ImagePlayerActivity.this, R.string.playback_image_load_error, Toast.LENGTH_LONG).show();
		ImagePlayerActivity.this.finish();
	}

	@Override
	public void surfaceCreateComplete()
	{
		super.surfaceCreateComplete();
		showLastState();
		sendEmptyMessageDelayed(200, 400L);
		//let the activity judge the direction by sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		sendEmptyMessage(205);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Skips the layout switch when onCreate stopped early and the render view was never set
		// up.
		if(usview==null)
			return;
		// Landscape hides the status bar and the controller extras for a full-screen picture, and
		// portrait restores them; both paths end in changeScreen so the view can react to the new
		// isVertical.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			playController.showStatus(false);
			playController.hiddenHelpBtn();
			playController.clearDiv();
			//set the view state, to control the differ render.
			usview.isVertical = false;
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			playController.showStatus(true);
			playController.showHelpBtn();
			usview.isVertical = true;
		}	
		usview.changeScreen();
		
	}

	public void gotoSharePhotoActivity() {
		// Closing first keeps at most one progress dialog open when share is tapped again.
		closeProgressDialog();
		showProgressDialog(false);
		// The task is given the activity itself, and each result method below closes the dialog
		// shown here.
		UploadPicToHtml5Task task = new UploadPicToHtml5Task();
		task.execute(this);
	}
	
	public void get_html5_success(String filePath) {
		closeProgressDialog();	
		Intent intent = new Intent().setClass(ImagePlayerActivity.this, SharePhotoActivity.class);
		intent.putExtra("filePath", filePath);
		// The share screen receives the current watch type along with the file path.
		intent.putExtra("currentWatchType", usview.watchType);
		startActivity(intent);
	}
	public void get_html5_failed() {
		closeProgressDialog();	
		// Error toasts use the application context, so they can outlive this activity.
		Toast.makeText(this.getApplicationContext(), R.string.get_html5_fail, Toast.LENGTH_LONG).show();
	}
	public void not_enough_size() {
		closeProgressDialog();	
		Toast.makeText(this.getApplicationContext(), R.string.share_cloud_nospace_fail, Toast.LENGTH_LONG).show();
	}
	public void create_file_pic_fail() {
		closeProgressDialog();	
		Toast.makeText(this.getApplicationContext(), R.string.share_change_pic_fail, Toast.LENGTH_LONG).show();
	}
	public void create_file_pic_nosapce() {
		closeProgressDialog();	
		Toast.makeText(this.getApplicationContext(), R.string.share_sd_nospace_fail, Toast.LENGTH_LONG).show();
	}
}
