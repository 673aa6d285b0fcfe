/*
 * Sends a reboot command on the short camera connection and reports whether a reply came back.
 * doInBackground holds the mutex across the send and WaitCmd and records the outcome in state. On
 * success it does not set objResult, so onPostExecute passes whatever objResult already held to
 * the activity's taskResult, tagged "SendRebootTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 发送重启指令任务
 */
public class SendRebootTask extends BaseTask
{
    public SendRebootTask(Activity mActivity)
    {
        this.mActivity = mActivity;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        XW mCamoNativeBridge = XW.getInst();
        boolean connectState = CameraConnection.connectShort();
        if (connectState)
        {
            // Preset to ERROR so that only a non-null reply that isUsbMode does not flag counts as
            // success.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.SendReboot(CameraConnection.shortConn);
            if (commandState)
            {
                String resultReboot = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // Released after the reply is read; when SendReboot returns false, the else branch
                // releases it instead.
                mutex.unlock();
                if (!isUsbMode(resultReboot))
                {
                    if (resultReboot != null)
                    {
                        // The reply's content is not inspected, and any non-null reply that passes
                        // isUsbMode counts as success.
                        state = CameraConnection.SUCCESS;
                        return true;
                    }
                }
                else
                {
                    // The activity receives the string "-254", while state stays ERROR.
                    objResult = -254 + "";
                }
            }
            else
            {
                mutex.unlock();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // BaseFragmentActivity is tested first, and other activity types get no callback.
        if (mActivity instanceof BaseFragmentActivity)
        {
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state,
                    objResult);
        }
        else if (mActivity instanceof BaseActivity)
        {
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        }
    }
}
