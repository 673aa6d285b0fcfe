/*
 * Copies a bundled firmware zip to local storage and uploads it on a worker thread, reporting
 * through a caller-supplied Handler. The worker runs checkFile and then uploadFile. It sends
 * message 18 if the check fails, 16 when the upload succeeds and 17 otherwise. The upload loop
 * writes lcurrent and ltotal, and mH reads them to post progress message 15 every 300 ms while the
 * worker exists. setInfo must run first, because the upload path and Context come from it.
 */
package com.evtenor.app.camorama.firmwareupdate;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtenor.app.camorama.command.CameraCommand;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

import java.io.File;

public class UploadFirmwareThread
{
	private XW libCamo;
	private Handler			mHandler;
	private Thread			mThread;
	private volatile boolean	mStop;
	private String			localPath, uploadPath;
	private Context			context;
	final private int		MSG_STOP_DOWNLOAD			= 11;
	final private int		MSG_CHECK_DOWNLOAD			= 12;
	final private int		MSG_DOWNLOAD_PROCESS		= 13;
	long					lcurrent;
	long					ltotal;

	public void setInfo(Handler handler, String local, String upload, Context c)
	{
		mHandler = handler;
		localPath = local;
		uploadPath = upload;
		context = c;
	}

	public void startThread()
	{
		mStop = false;
		if (mThread == null)
		{
			mThread = new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					
					if(!checkFile())
					{
						mH.removeMessages(MSG_DOWNLOAD_PROCESS);
						sendEmptyMessage(18);
					}
					else if (uploadFile())
					{
						mH.removeMessages(MSG_DOWNLOAD_PROCESS);
						sendEmptyMessage(16);
					}
					else
					{
						mH.removeMessages(MSG_DOWNLOAD_PROCESS);
						sendEmptyMessage(17);
					}
					
					
					mThread = null;
				}
			});

			mThread.start();
		}
	}

	public void stopThread()
	{
		mStop = true;
	}

	private void sendEmptyMessage(int whatMsg)
	{
		if (mHandler != null)
			mHandler.sendEmptyMessage(whatMsg);
	}

	private Handler	mH	= new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{
								int what = msg.what;
								mH.removeMessages(what);

								switch (what)
								{
								case MSG_DOWNLOAD_PROCESS:
								{
									if (mThread != null)
									{
										float progress = ((float) lcurrent * 100 / ltotal);

										Message m = new Message();
										m.what = 15;
										Bundle bundle = new Bundle();
										bundle.putFloat("progressFloat", progress);
										bundle.putLong("progressCurrent", lcurrent);
										bundle.putLong("progressTotal", ltotal);
										m.setData(bundle);
										if (mHandler != null)
											mHandler.sendMessage(m);
									}
									mH.sendEmptyMessageDelayed(MSG_DOWNLOAD_PROCESS, 300);

								}
									break;
								default:
									break;
								}

							}
						};

	private boolean checkFile()
	{
		// The local path given to setInfo is replaced here, so the upload always uses this copied
		// asset.
		localPath = Constants.PATH_TMP + "/firmware0916.zip";
		File f = new File(localPath);
		if(f.exists() && f.isFile())
		{
			// The old copy is deleted first, so no stale file is left behind even when the space
			// check below fails.
			f.delete();
		}
		// If Utils.getPhoneSDcard reports 100*1024*1024 = 104,857,600 or less, the copy is skipped
		// and the worker sends 18.
		if(Utils.getPhoneSDcard() <= 100*1024*1024)
		{
			return false;
		}
		
		Utils.CopyAssets(context,"firmware0916.zip", localPath);
		
		return true;
	}
	
	private boolean uploadFile()
	{
		boolean result = false;
		libCamo = XW.getInst();
		long task = libCamo.InitUpload(Constants.IP);
		// A zero handle skips StartUpload and leaves result false, but the cleanup at the end
		// still receives that handle.
		if(task != 0)
			result = libCamo.StartUpload(task, uploadPath, 0, localPath);
		
		if (result)
		{
			// Progress ticks start only once the upload has started, whereas the download thread
			// starts them whatever StartDownload returns.
			mH.sendEmptyMessage(MSG_DOWNLOAD_PROCESS);
			while (libCamo.IsUploading(task))
			{
				if (mStop)
				{
					// On stop the task is released here, and the upgrade command below is never
					// sent.
					libCamo.UnInitUpload(task);
					return false;
				}
				lcurrent = libCamo.GetUploadSize(task);
				ltotal = libCamo.GetTotalSizeUpload(task);

				try
				{
					Thread.sleep(1);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
		}
		// The upgrade command is sent only when the uploaded size equals the reported total. If
		// the sizes differ, result stays true but no upgrade starts.
		if(result && libCamo.GetTotalSizeUpload(task) == libCamo.GetUploadSize(task))
		{
			CameraCommand.StartUpgrade(uploadPath);
		}
		libCamo.UnInitUpload(task);
		return result;
	}

	
}
