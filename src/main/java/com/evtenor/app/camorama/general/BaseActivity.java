/*
 * Routes messages through a Handler, shows a progress HUD, runs BaseTask objects one at a time
 * from three priority queues, and polls camera notifications on a background thread. bQuit gates
 * the handler, the HUD and the task queue: while it is set, messages are dropped and nothing new
 * starts. On resume, a missing permission posts MSG_NO_PERMISSION, which tears the activity down
 * and ends the process. Subclasses hook in through PreMsg, OnMsg, callbackNotify and taskResult.
 */
package com.evtenor.app.camorama.general;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.BaseTask;
import com.evtenor.app.camorama.cameratask.CameraConnection;
import com.evtenor.app.camorama.cameratask.EnableBTHTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.wipet.jni.XW;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {
	public PowerManager.WakeLock wakeLock;

	public boolean isCheckPermisson = true;

	private boolean bQuit = false;
	private final int MSG_CLOSE_PROGRESS_DIALOG = 8801;
	private final int MSG_NO_PERMISSION = 8802;

    public Handler handler = new Handler() {
    	@Override
		public void handleMessage(android.os.Message msg) {
    		// A message that arrives while bQuit is set is consumed and discarded, not kept for
    		// later.
    		if (bQuit)
    			return;
			if (msg.what == MSG_NO_PERMISSION) {
				closeProgressDialog();
				Destory();

				((ApplicaionEx)getApplication()).removeActivity();

				// Ends the app's own process, after this activity has been removed from the
				// application's list.
				android.os.Process.killProcess(android.os.Process.myPid());

				return;
			}
			// Closing the dialog does not consume the message; it still goes on to PreMsg and
			// OnMsg.
			if (msg.what == MSG_CLOSE_PROGRESS_DIALOG) {
				BaseActivity.this.closeProgressDialog();
			}

			if (PreMsg(msg))
				return;

			if (OnMsg(msg))
				return;
    	}
	};
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Nulling handler turns sendEmptyMessage, sendEmptyMessageDelayed and removeMessages into
	 * no-ops, and getHandler then returns null.
	 */
	protected void Destory() {
		bQuit = true;
		handler = null;
	}

	protected void handlerOnPause() {
		bQuit = true;
	}

	protected void handlerOnResume() {
		bQuit = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only activities with isCheckPermisson set are registered with the application and
		// permission-checked in onResume.
		if (isCheckPermisson) {
			((ApplicaionEx)getApplication()).addActivity(this);
		}
	}

	protected boolean OnMsg(android.os.Message msg)
	{
		return false;
	}


	protected boolean PreMsg(android.os.Message msg)
	{
		return false;
	}

	public void sendEmptyMessage(int what)
	{
		if (handler != null)
			handler.sendEmptyMessage(what);
	}

	public void sendEmptyMessageDelayed(int what, long delayMillis)
	{
		if (handler != null)
			handler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public void removeMessages(int msg)
	{
		if (handler != null)
			handler.removeMessages(msg);
	}

	ProgressHUD mProgressHUD;
	/**
	 * Does nothing once bQuit is set. A message id of 0 shows the HUD without text, and a child
	 * activity shows it through its parent. Cancel events go to onCancel, which is empty.
	 */
	private final void showWaiting(int message, boolean bCancelable) {
		if (bQuit)
			return;

        String strMessage = null;
        if (message != 0)
            strMessage = getResources().getString(message);

        if (getParent() != null)
        	mProgressHUD = ProgressHUD.show(getParent(), strMessage, true, bCancelable, this);
        else
        	mProgressHUD = ProgressHUD.show(this, strMessage, true, bCancelable, this);
	}

	private void dismiss()
	{
		if (bQuit)
			return;

		if (mProgressHUD != null && mProgressHUD.isShowing()) {
			mProgressHUD.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	private final void hideWaiting() {
		dismiss();
	}

	public void closeProgressDialog() {
		hideWaiting();
	}




	public void showProgressDialog(int message, boolean canCancel) {
		showWaiting(message, canCancel);
	}
	
	public void showProgressDialog() {
		showWaiting(0, true);
	}
	
	public void showProgressDialog(boolean canCancel) {
		showWaiting(0, canCancel);
	}
	
	
	@Override
	public void startActivity(Intent intent) {
			super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int reqid) {
			super.startActivityForResult(intent, reqid);
	}

	@Override
	public void finish() {
		// The HUD is dismissed directly here because dismiss() would skip it whenever bQuit is
		// already set, as after handlerOnPause.
		if (mProgressHUD != null && mProgressHUD.isShowing()) {
			mProgressHUD.dismiss();
		}
		Destory();
		cleanTaskList();
		super.finish();
	}
	
	public void registerWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK
			|PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
		// The lock is acquired without a timeout, so it stays held until unregisterWakeLock
		// releases it.
		wakeLock.acquire();
	}
	
	public void unregisterWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public boolean checkShow(int key) {
		return ((ApplicaionEx)getApplication()).checkShow(key);
	}

	public void addShow(int key)
	{
		((ApplicaionEx)getApplication()).addShow(key);
	}

	private List<BaseTask> highTask = new ArrayList<>();
	private List<BaseTask> middleTask = new ArrayList<>();
	private List<BaseTask> lowTask = new ArrayList<>();

	/**
	 * Set when a task starts and not cleared in this class. Until it is set false and doTaskList
	 * is called again, added tasks are only queued.
	 */
	public boolean taskdoing = false;
	public void addHighTask(BaseTask task) {

		highTask.add(task);
		doTaskList();
	}

	public void addMiddleTask(BaseTask task) {
		String taskName = task.getClass().getSimpleName();
		middleTask.add(task);
		doTaskList();
	}

	public void addLowTask(BaseTask task) {
		lowTask.add(task);
		doTaskList();
	}

	/**
	 * Starts at most one task per call: the head of highTask, else of middleTask, else of lowTask,
	 * removing it from its list first. With one middle and two low tasks queued, the middle one
	 * runs and the low ones wait for later calls.
	 */
	public void doTaskList() {
		if (bQuit)
			return;

		if (taskdoing) {
			return;
		}

		if (highTask.size() > 0) {
			taskdoing = true;
			BaseTask task = highTask.get(0);
			highTask.remove(0);
			executeTask(task);
		} else if (middleTask.size() > 0) {
			taskdoing = true;
			BaseTask task = middleTask.get(0);
			middleTask.remove(0);
			executeTask(task);
		} else if (lowTask.size() > 0) {
			taskdoing = true;
			BaseTask task = lowTask.get(0);
			lowTask.remove(0);
			executeTask(task);
		}
	}
	/**
	 * Picks the HUD text from the task's simple class name, so renaming one of those classes
	 * switches it to the HUD without text. Every HUD shown here is non-cancelable.
	 */
	private void executeTask(BaseTask task) {
		String taskName = task.getClass().getSimpleName();
		if(task.isShowProgress()){
			if ("BLESearchTask".equals(taskName)) {
				showProgressDialog(R.string.setting_bluetooth_search, false);
			}else if ("BLEConnectTask".equals(taskName)) {
				showProgressDialog(R.string.setting_bluetooth_connect, false);
			}else if ("BLECloseConnectionTask".equals(taskName)) {
				showProgressDialog(R.string.setting_activity_bluetooth_disconnect, false);
			}else if ("EnableBTHTask".equals(taskName)) {
				if (((EnableBTHTask)task).enable)
					showProgressDialog(R.string.setting_bluetooth_on, false);
				else
					showProgressDialog(R.string.setting_bluetooth_off, false);
			} else {
				showProgressDialog(false);
			}
		}
		task.execute();
	}


	/**
	 * Replaces the lists with new ones rather than clearing them; a task already started is
	 * unaffected.
	 */
	public void cleanTaskList() {
		highTask = new ArrayList<BaseTask>();
		middleTask = new ArrayList<BaseTask>();
		lowTask = new ArrayList<BaseTask>();
	}

	public void cleanLowTaskList() {
		lowTask = new ArrayList<BaseTask>();
	}

	/**
	 * Only schedules closing the HUD; it does not start the next task.
	 */
	public void taskResult(String taskName, int resultCode, Object result)
	{
		sendEmptyMessage(MSG_CLOSE_PROGRESS_DIALOG);
	}

	private Thread mThreadNotify;
	private volatile boolean stopThread;
	private XW libCamo = XW.getInst();

	/**
	 * Blocks the caller until the polling loop next checks stopThread and exits.
	 */
	protected void stopNotity()
	{
		stopThread = true;
		if (mThreadNotify != null)
		{
			try {
				mThreadNotify.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThreadNotify = null;
		}
	}

	
	
	protected void startNotify()
	{
		stopThread = false;
		
		mThreadNotify = new Thread( new Runnable() { 
            public void run() { 
				// After a handled notification, the loop polls again at once; otherwise it checks
				// the connection and sleeps 1 ms. A failed connection check ends the thread
				// without any callback.
				while(! stopThread) { 
					if( Thread.interrupted() ) { 
						break; 
					}
					
					if (CheckNotify() == false) {
						mutex.lock();
						boolean connected = libCamo.IsCamoConnected(CameraConnection.longConn);
						if (connected) {
							mutex.unlock();
						}
						else {
							// stop polling once the camera is disconnected
							mutex.unlock();
							break;
						}
						
						// if no notify, do sleep
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
        }); 
		
		mThreadNotify.start();
	}

	public void callbackNotify(String str)
	{
	}

	/**
	 * Holds the shared mutex only around the library call, so callbackNotify runs on the polling
	 * thread without the lock held. A null or empty string counts as no notification.
	 */
	protected boolean CheckNotify()
	{
		mutex.lock();
		String str = libCamo.WaitNotify(CameraConnection.longConn);
		if (str != null && str.length() > 0) {
			mutex.unlock();
			// notify proc
			callbackNotify(str);

			return true;
		}
		mutex.unlock();

		return false;
	}

	/**
	 * Same Mutex object as CameraConnection.mutex, so polling here is serialized with any other
	 * code that locks it.
	 */
	private Mutex mutex = CameraConnection.mutex;

	public void connectError() {
		Toast.makeText(getApplicationContext(), R.string.disconnect_camorama, Toast.LENGTH_LONG).show();
		finish();
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (isCheckPermisson) {
			// Clearing the queues first leaves doTaskList nothing to start while the message is
			// pending. The message is acted on only if bQuit is clear when it arrives.
			if (!checkPermission()) {
				cleanTaskList();
				sendEmptyMessage(MSG_NO_PERMISSION);
			}
		}
	}

	/**
	 * All four permissions must be granted; any single one missing returns false.
	 */
	private boolean checkPermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		else {
			return true;
		}
	}
}
