/*
 * Downloads a firmware file on a worker thread and reports to a caller-supplied Handler. setInfo
 * must run before startThread, because downloadApk reads the save path, URL and hash from the
 * CameraVersionInfo. While the worker polls the transfer, it writes byte counts into lcurrent and
 * ltotal. The mH handler reads those counts every 300 ms to post progress message 15. The worker
 * ends with message 16 on success or 17 on failure, and stopThread only sets a flag that the
 * polling loop checks.
 */
package com.evtenor.app.camorama.firmwareupdate;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

import java.io.File;

public class GetFirmwareThread
{
	private XW libCamo;
	private long	task = 0;
	private Handler mHandler;
	private Thread	mThread;
	private volatile boolean mStop;
	private CameraVersionInfo mInfo;

	final private int MSG_STOP_DOWNLOAD = 11;
	final private int MSG_CHECK_DOWNLOAD = 12;
	final private int MSG_DOWNLOAD_PROCESS = 13;
	long lcurrent;
	long ltotal;

	public void setInfo(Handler handler, CameraVersionInfo info)
	{
		mHandler = handler;
		mInfo = info;
	}

	public void startThread()
	{
		// This flag is reset even when a worker is already running, so a stopThread issued just
		// before this call is dropped.
		mStop = false;
		if (mThread == null)
		{
			mThread = new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					if (downloadApk())
					{
						// Removing the pending tick ends mH's 300 ms self-rescheduling chain
						// before the final result is posted.
						mH.removeMessages(MSG_DOWNLOAD_PROCESS);
						sendEmptyMessage(16);
					} else
					{
						mH.removeMessages(MSG_DOWNLOAD_PROCESS);
						sendEmptyMessage(17);
					}
					// Clearing the reference lets a later startThread create a new worker, and it
					// makes mH stop posting progress.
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

	private Handler mH = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			// Dropping queued copies of the same code keeps a single progress chain even if the
			// tick is sent more than once.
			mH.removeMessages(what);

			switch (what)
			{
			case MSG_DOWNLOAD_PROCESS:
			{
				if (mThread != null)
				{
					// This is the percentage of bytes received; for example, 512 of 2048 gives
					// 25.0.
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

	private boolean downloadApk()
	{
		boolean result = false;
		libCamo = XW.getInst();
		task = libCamo.InitDownload(Utils.getIP());
		String path = mInfo.getSavePath();
		File f = new File(path);

		// The current file length is passed as the start offset so that a partial file continues;
		// File.length is 0 when the file does not exist.
		result = libCamo.StartDownload(task, mInfo.getUrl(), f.length(), path);

		mH.sendEmptyMessage(MSG_DOWNLOAD_PROCESS);
		if (result)
		{
			while (libCamo.IsDownloading(task))
			{
				if (mStop)
				{
					libCamo.UnInitDownload(task);
					task = 0;
					return false;
				}

				lcurrent = libCamo.GetDownloadSize(task);
				ltotal = libCamo.GetTotalSizeDownload(task);


				try
				{
					Thread.sleep(1);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// The hash is checked only after polling ends. A mismatching file is deleted, so the
			// next attempt starts from offset 0.
			result = Utils.checkMD5(mInfo.getHash(), f);
			if (!result)
			{
				f.delete();
			}
		}
		libCamo.UnInitDownload(task);
		task = 0;
		return result;
	}

	private long getOffset()
	{
		long offset = 0;
		String path = mInfo.getSavePath();
		File f = new File(path);
		if (f.exists() && f.isFile())
			offset = f.length();

		return offset;
	}
}
