/*
 * Static wrapper around a native camera library that keeps one connection handle and one
 * notification thread. Each command method first calls connect, which opens the connection lazily,
 * checks that it is alive and retries or frees it, then forwards the call with the handle and
 * returns the library's boolean. A successful connect or retry starts a thread that polls
 * WaitNotify under the mutex and passes non-empty results to the registered listener. Retry and
 * release stop that thread first by joining it, and the thread itself skips that step when it
 * retries.
 */
package com.evtenor.app.camorama.command;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.wipet.jni.XW;

public class CameraCommand 
{
	/**
	 * Zero means no open connection; connect fills it, and release, clean or a failed retry set it
	 * back to zero.
	 */
	public static long connectionHandle = 0;
	public static XW libCamo = null;
	/**
	 * Guards native calls on the handle: connecting, liveness checks, notification polling, error
	 * code lookup and release.
	 */
	private static Mutex mutex = new Mutex(); 
	public static Mutex mutexTask = new Mutex();
	/**
	 * Thread started by OnConnected; null when none has been started or after StopThread has
	 * joined it.
	 */
	private static Thread mThreadNotify = null;
	/**
	 * Volatile so the polling thread sees a stop request set from another thread.
	 */
	private static volatile boolean stopThread = false;
	
	
	/**
	 * Returns true when a usable connection exists: with no handle it connects to Constants.IP,
	 * otherwise it checks liveness and falls back to Retry.
	 */
	public static boolean connect(boolean getWajing)
	{
		//初始是断开的
		if (null == libCamo) 
		{
			 libCamo = XW.getInst();
		}
		
		if (0 == connectionHandle)
		{
			// Both outcomes unlock the mutex before returning; a new handle also starts the
			// notification thread while the lock is held.
			mutex.lock();
			connectionHandle = libCamo.CamoConnect(Constants.IP); 
			if (0 != connectionHandle)
			{
				OnConnected();
			}
			else
			{
				mutex.unlock();
				return false;
			}
			mutex.unlock();
			return true;
		}
		
		mutex.lock();
		boolean connected = libCamo.IsCamoConnected(connectionHandle);
		mutex.unlock();
		
		if (connected)
		{
			return true;
		}
		
		// Retry runs without the mutex; when it fails the handle is freed and zeroed so the next
		// call opens a fresh connection.
		if(!Retry())
		{
			mutex.lock();
			//重连失败，释放连接
			libCamo.CamoFree(connectionHandle);
			connectionHandle = 0;
			mutex.unlock();
			return false;
		}
		
		return true;
	}
	
	//阻塞接口，注意要在事件线程中使用
	public static String WaitCmd()
	{
		// Blocks in the native library and makes no connect check, so the handle is expected to be
		// open already.
		String ret = libCamo.WaitCmd(connectionHandle);
		//结果为空且错误码为254时返回"-254"
		if ((null == ret || ret.equals("")) && 254 == libCamo.GetErrorcode(connectionHandle))
		{
			// A null or empty result with error code 254 becomes "-254", so the caller can tell
			// this error apart from an empty reply.
			ret = "-254";
		}		
		
		return ret;
	}
	
	public static boolean GetDeviceName()
	{
		// Like each command method below, this returns false without touching the library when no
		// connection can be made.
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetDeviceName(connectionHandle);
	}

	public static boolean GetDevicePasswd()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return  libCamo.GetDevicePasswd(connectionHandle);
	}
	
	public static boolean GetDeviceSpace()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetDeviceSpace(connectionHandle);
	}
	
	public static boolean IsCharging()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.IsCharging(connectionHandle);
	}	
	
	public static boolean GetBattery()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetBattery(connectionHandle);
	}
	
	public static boolean GetDeviceTime()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetDeviceTime(connectionHandle);
	}
	
	public static boolean GetRecordingTime()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetRecordingTime(connectionHandle);
	}
	
	public static boolean GetImageCounts()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetImageCounts(connectionHandle);
	}	
	
	public static boolean GetState()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetState(connectionHandle);
	}
	
	public static boolean GetMenu()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetMenu(connectionHandle);	
	}
	
	public static boolean GetVibrate()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetVibrate(connectionHandle);
	}
	
	public static boolean GetWifi5G()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetWifi5G(connectionHandle);
	}	
	
	public static boolean SetWifi5G(boolean open)
	{
		if (!connect(false))
		{
			return false;
		}
		
		boolean ret = libCamo.SetWifi5G(connectionHandle, open);
		// The Wi-Fi reset is sent only after the setting is accepted; the result is false if
		// either step fails.
		if (ret)
		{
			ret = libCamo.WifiReset(connectionHandle);
		}
		return ret;
	}		
	
	public static boolean GetIndexList()
	{
		if (!connect(false))
		{
			return false;
		}		
		
		return libCamo.GetIndexList(connectionHandle);
	}
	
	public static boolean GetImageFolders()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetImageFolders(connectionHandle);
	}
	
	public static boolean GetImageFiles(String folderName)
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetImageFiles(connectionHandle, folderName);
	}
	
	public static boolean GetVideoFolders()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetVideoFolders(connectionHandle);
		
	}
	
	public static boolean GetVideoFiles(String folderName)
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.GetVideoFiles(connectionHandle, folderName);
		
	}
	
	public static boolean RemoveFile(String fullname)
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.RemoveFile(connectionHandle, fullname);
		
	}
	
	public static boolean SetDeviceName(String deviceName)
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.SetDeviceName(connectionHandle, deviceName);
	}
	
	public static boolean SetDevicePasswd(String passwd)
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.SetDevicePasswd(connectionHandle, passwd);	
	}	

	public static boolean SetDeviceTime(String deviceTime)
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.SetDeviceTime(connectionHandle, deviceTime);
	}	
		
	public static boolean SetMode(int mode)
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.SetMode(connectionHandle, mode);
	}
	
	public static boolean Action()
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.Action(connectionHandle);
	}
	
	public static boolean SendReboot()
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.SendReboot(connectionHandle);
	}
	
	public static boolean SendShutdown()
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.SendShutdown(connectionHandle);
	}
	
	public static boolean SetVibrate(boolean open)
	{
		if (!connect(false))
		{
			return false;
		}
		return libCamo.SetVibrate(connectionHandle, open);
	}	
	
	public static boolean Format()
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.Format(connectionHandle);
	}
	
	public static boolean InstallPatch(String json)
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.InstallPatch(connectionHandle, json);		
	}
	
	public static boolean QueryPatch(String version)
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.QueryPatch(connectionHandle, version);
	}
	
	public static boolean StartUpgrade(String filename)
	{
		if (!connect(false))
		{
			return false;
		}
		
		return libCamo.StartUpgrade(connectionHandle, filename);
	}
	
	
	public static boolean getAp()
	{
		if (!connect(false))
		{
			return false;
		}
		
		boolean ret = libCamo.QuerySta(connectionHandle);
		
		return ret;
	}
	
	public static boolean SetAp(boolean show)
	{
		if (!connect(false))
		{
			return false;
		}
		
		boolean ret = libCamo.EnableSta(connectionHandle, show);
		// As with SetWifi5G, the reset follows only a successful change.
		if (ret)
		{
			ret = libCamo.WifiReset(connectionHandle);
		}			
		
		return ret;
	}
	
	public static void release()
	{
		// The notify thread takes the mutex on every poll, so it is stopped before the lock is held.
		StopThread();
		mutex.lock();
		// libCamo is still null if connect was never called, so both values are checked before
		// freeing.
		if (0 != connectionHandle && null != libCamo)
		{
			 libCamo.CamoFree(connectionHandle);
		}
		// Clearing the library reference makes the next connect fetch the instance again.
		libCamo = null;
		connectionHandle = 0;
		mutex.unlock();
	}
	
	public static int GetErrorcode()
	{
		mutex.lock();
		int error = 0;
		// Returns 0 when no connection is open.
		if (0 != connectionHandle)
		{
			error = libCamo.GetErrorcode(connectionHandle);
		}
		mutex.unlock();
		
		return error;
	}
	
	protected static boolean Retry()
	{
		// The notify thread retries for itself: stopping it here would join itself.
		if (Thread.currentThread() == mThreadNotify)
		{
			return libCamo.CamoRetry(connectionHandle);
		}
		//retry前停止通知线程
		StopThread();
		boolean ret = libCamo.CamoRetry(connectionHandle);
		if (ret)
		{
			// A successful retry starts a new notification thread to replace the one stopped
			// above.
			OnConnected();
		}
		
		return ret;
	}
	
	protected static void StopThread()
	{
		// The flag is set before the join so the loop can see it and exit; the join waits until
		// the current poll returns.
		stopThread = true;
		if (null != mThreadNotify)
		{
			try {
				mThreadNotify.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clearing the reference lets Retry and OnConnected work from a clean state.
			mThreadNotify = null;
		}
	}
	
	protected static void OnConnected()
	{
		
		stopThread = false;
		// Overwrites any earlier reference; Retry stops the previous thread before it gets here.
		mThreadNotify = new Thread(new Runnable() {

			public void run() { 
			
				while (!stopThread) 
				{
					if (Thread.interrupted())
					{
						break;
					}
					
					// After a delivered notification the loop polls again at once without
					// sleeping.
					if (CheckNotify())
					{
						continue;
					}
					mutex.lock();
					// With nothing pending, the thread ends as soon as the library reports the
					// connection lost.
					if(libCamo.IsCamoConnected(connectionHandle))
					{
						mutex.unlock();
					}
					else
					{
						mutex.unlock();
						break;
					}
					
					try {
						// Sleeps 1 ms between empty polls.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}			
				
			}
			
		});
		mThreadNotify.start();		
	}
	
	protected static boolean CheckNotify() 
	{	
		// Runs on the notification thread, so a retry inside connect happens on that thread, which
		// is why Retry skips StopThread there.
		if (!connect(false))
		{
			return false;
		}
		
		mutex.lock();
		String result = libCamo.WaitNotify(connectionHandle);
		if (null != result && result.length() > 0)
		{	
			// The listener is called while the mutex is still held.
			callBack(result);
			mutex.unlock();
			return true;
		}
		else
		{
			mutex.unlock();
			return false;
		}
	}		
	
	/**
	 * Single listener; setting another replaces it, and null turns delivery off.
	 */
	public static OnCallBackListener callBackListener;
	public interface OnCallBackListener {
		void callBack(String result);
	}

	public static void setOnCallBackListener(OnCallBackListener monitor) {
		callBackListener = monitor;
	}	
	
	private static void callBack(String result)
	{
		if(null != callBackListener)
		{
			callBackListener.callBack(result);
		}
	}	
	
	/**
	 * Frees the handle like release but does not stop the notification thread, take the mutex or
	 * clear libCamo.
	 */
	public static void clean() 
	{
		if( (0 != connectionHandle) && null != libCamo)
		{		
			libCamo.CamoFree(connectionHandle);
		}
		
		if (0 != connectionHandle)
		{
			connectionHandle = 0;
		}	
		
	}	
	
}
