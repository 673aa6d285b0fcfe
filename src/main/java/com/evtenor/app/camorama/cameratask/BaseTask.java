/*
 * Shared base for the camera tasks. The constructor stores XW.getInst() in libCamo and takes the
 * CameraConnection mutex. Subclasses fill in state, objResult and mActivity, then report them from
 * onPostExecute.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;
import android.os.AsyncTask;

import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.wipet.jni.XW;

public class BaseTask extends AsyncTask {

    public XW libCamo;

    public Mutex mutex;
    /**
     * Stays UNCONNECT in subclasses whose connectShort call fails, because they overwrite it only
     * inside the connected branch.
     */
    public int state = CameraConnection.UNCONNECT;
    public Activity mActivity;
    public Object objResult;
    private boolean showProgress;

    public BaseTask() {
        libCamo = XW.getInst();
        mutex = CameraConnection.mutex;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress() {
        showProgress = true;
    }

    /**
     * Only a null or empty command reply triggers a GetErrorcode query on the short connection.
     * Codes -2 or 254 then count as USB mode; any other code, or a non-empty reply, returns false.
     */
    public boolean isUsbMode(String result) {
        if ((result == null || result.equals(""))) {
            int state = libCamo.GetErrorcode(CameraConnection.shortConn);
            if (state == -2 || state == 254)
                return true;
        }
        return false;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return null;
    }
}
