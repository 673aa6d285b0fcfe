/*
 * Base activity that routes UI messages through one Handler, shows a progress HUD, can hold a
 * screen wake lock, and runs BaseTask jobs one at a time from three priority queues. The bQuit
 * flag gates both message handling and task dispatch. On each resume it checks four runtime
 * permissions. If any is missing, it empties the queues and posts a message whose handling closes
 * the HUD, shuts the handler, unregisters the activity from the application and kills the process.
 */
package com.evtenor.app.camorama.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.BaseTask;
import com.evtenor.app.camorama.main.ApplicaionEx;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends FragmentActivity implements DialogInterface.OnCancelListener {
    /**
     * Built from the runtime class, so each subclass gets "class " followed by its own full name.
     */
    public String TAG = getClass().toString();

    /**
     * Set by Destory or handlerOnPause and cleared by handlerOnResume; while it is set, handler
     * messages are dropped and doTaskList starts nothing.
     */
    private boolean bQuit = false;

    /**
     * The handler acts on 8801 and 8802 before the PreMsg/OnMsg hooks, so subclass message ids
     * must avoid these two values.
     */
    private final int MSG_CLOSE_PROGRESS_DIALOG = 8801;
    private final int MSG_NO_PERMISSION = 8802;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs on that thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            if (bQuit) {
                return;
            }
            // Returns without calling the hooks, because the process is killed right after.
            if (msg.what == MSG_NO_PERMISSION) {
                closeProgressDialog();
                Destory();
                ((ApplicaionEx) getApplication()).removeActivity();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            // There is no return here, so PreMsg and OnMsg still receive this message after the
            // HUD closes.
            if (msg.what == MSG_CLOSE_PROGRESS_DIALOG) {
                closeProgressDialog();
            }

            // A hook returns true to consume the message; OnMsg is called only when PreMsg
            // returned false.
            if (PreMsg(msg)) {
                return;
            }

            if (OnMsg(msg)) {
                return;
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * Nulling the handler turns the send and remove helpers into no-ops. handlerOnResume clears
     * bQuit but does not restore the handler, and getHandler then returns null.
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

    public void sendEmptyMessage(int id) {
        if (handler != null) {
            handler.sendEmptyMessage(id);
        }
    }

    protected void sendEmptyMessageDelayed(int id, long time) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(id, time);
        }
    }

    protected void removeMessages(int id) {
        if (handler != null) {
            handler.removeMessages(id);
        }
    }

    public PowerManager.WakeLock wakeLock;

    ProgressHUD mProgressHUD;

    /**
     * An id of 0 gives the HUD a null message. When the activity has a parent, the HUD is attached
     * to the parent. Only the latest HUD is kept for dismiss.
     */
    private final void showWaiting(int id, boolean cancelable) {
        String msg = null;
        if (id != 0) {
            msg = getResources().getString(id);
        }
        if (getParent() != null) {
            mProgressHUD = ProgressHUD.show(getParent(),
                    msg, true, cancelable, this);
        } else {
            mProgressHUD = ProgressHUD.show(this, msg,
                    true, cancelable, this);
        }
    }

    private void dismiss() {
        if (mProgressHUD != null) {
            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                mProgressHUD.dismiss();
            }
        }

    }

    private final void hideWaiting() {
        dismiss();
    }

    public void closeProgressDialog() {
        hideWaiting();
    }

    public void showProgressDialog(int id, boolean cancelable) {
        showWaiting(id, cancelable);
    }

    public void showProgressDialog() {
        showWaiting(0, true);
    }

    public void showProgressDialog(boolean cancelable) {
        showWaiting(0, cancelable);
    }

    public void registerWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen bright. ON_AFTER_RELEASE resets the user-activity timer
        // on release, so the screen stays on a while afterwards.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
        wakeLock.acquire();
    }

    /**
     * Releases the lock and clears the reference, so a second call does nothing.
     */
    public void unregisterWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    protected boolean PreMsg(Message msg) {
        return false;
    }

    protected boolean OnMsg(Message msg) {
        return false;
    }

    /**
     * Each list is a FIFO queue for one priority, and every add calls doTaskList.
     */
    private List<BaseTask> highTask = new ArrayList();
    private List<BaseTask> middleTask = new ArrayList();
    private List<BaseTask> lowTask = new ArrayList();

    /**
     * Set to true when a task starts. This class never resets it, so whatever handles a task's
     * completion must clear it and call doTaskList to start the next task.
     */
    public boolean taskdoing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ApplicaionEx) getApplication()).addActivity(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Only this overload fades; startActivityForResult keeps the default animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        // Stops the handler and task dispatch before dropping the queues, so no queued task starts
        // during finish.
        Destory();
        cleanTaskList();
        super.finish();
    }

    public void addHighTask(BaseTask task) {
        highTask.add(task);
        doTaskList();
    }

    public void addMiddleTask(BaseTask task) {
        middleTask.add(task);
        doTaskList();
    }

    public void addLowTask(BaseTask task) {
        lowTask.add(task);
        doTaskList();
    }

    public void doTaskList() {
        if (bQuit) {
            return;
        }
        if (taskdoing) {
            return;
        }
        BaseTask baseTask;
        // Takes the head of the highest non-empty queue. Example: A is running, then low B and
        // high C are added; once taskdoing is cleared and doTaskList is called, C runs before B.
        if (highTask.size() > 0) {
            taskdoing = true;
            baseTask = highTask.get(0);
            highTask.remove(0);
            executeTask(baseTask);
        } else if (middleTask.size() > 0) {
            taskdoing = true;
            baseTask = middleTask.get(0);
            middleTask.remove(0);
            executeTask(baseTask);

        } else if (lowTask.size() > 0) {
            taskdoing = true;
            baseTask = lowTask.get(0);
            lowTask.remove(0);
            executeTask(baseTask);
        }
    }

    private void executeTask(BaseTask task) {
        if (task.isShowProgress()) {
            // Matched by simple class name: that task gets the app_init text, and every other task
            // gets a HUD with no text. Both HUDs are non-cancelable.
            if (task.getClass().getSimpleName().equals("GetFirstShortConnectTask")) {
                showProgressDialog(R.string.app_init, false);
            } else {
                showProgressDialog(false);
            }
        }

        task.execute();
    }

    public void cleanTaskList() {
        // Replaces the lists rather than clearing them; a task already running and the taskdoing
        // flag are left unchanged.
        highTask = new ArrayList<>();
        middleTask = new ArrayList<>();
        lowTask = new ArrayList<>();
    }

    public void taskResult(String taskName, int resultCode, Object result) {
        // Ignores its arguments and only posts the close-HUD message.
        sendEmptyMessage(MSG_CLOSE_PROGRESS_DIALOG);
    }

    @Override
    public void onCancel(DialogInterface arg0) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message passes through the handler: it is dropped if bQuit is set when it arrives,
        // and it is never sent if the handler was already nulled.
        if (!checkPermission()) {
            cleanTaskList();
            sendEmptyMessage(MSG_NO_PERMISSION);
        }
    }

    private boolean checkPermission() {
        int phoneStatusPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
        int storagePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int audioPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);

        // Denial of any one of the four permissions fails the whole check.
        if (phoneStatusPermission != PackageManager.PERMISSION_GRANTED ||
                storagePermission != PackageManager.PERMISSION_GRANTED ||
                cameraPermission != PackageManager.PERMISSION_GRANTED ||
                audioPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }
}
