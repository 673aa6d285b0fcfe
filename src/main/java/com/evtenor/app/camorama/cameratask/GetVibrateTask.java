/*
 * Sends a GetVibrate command on the short camera connection and passes the reply text to the
 * activity. The send and WaitCmd run under the mutex, and the outcome is recorded in state and
 * objResult. onPostExecute forwards both to the activity's taskResult, tagged "GetVibrateTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取振动设置任务
 */
public class GetVibrateTask extends BaseTask
{

    public GetVibrateTask(Activity mActivity)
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
            // Set before the exchange, so a failed send, a null reply or an isUsbMode reply each
            // report ERROR.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.GetVibrate(CameraConnection.shortConn);
            if (commandState)
            {
                String resultVibrate = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // The lock spans only the send and the wait; the else branch below releases it
                // when the send fails.
                mutex.unlock();
                if (!isUsbMode(resultVibrate))
                {
                    if (resultVibrate != null)
                    {
                        // All newlines are removed, so "1\n" is reported as "1".
                        resultVibrate = resultVibrate.replaceAll("\n", "");
                        objResult = resultVibrate;
                        state = CameraConnection.SUCCESS;
                        return true;
                    }
                }
                else
                {
                    // The activity receives the string "-254" with the ERROR state.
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
        // Only BaseFragmentActivity or BaseActivity hosts receive the result.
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
