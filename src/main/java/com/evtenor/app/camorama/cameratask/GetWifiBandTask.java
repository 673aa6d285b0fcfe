/*
 * Sends a GetWifi5G command on the short camera connection and passes the reply text to the
 * activity. doInBackground holds the mutex across the send and WaitCmd, then records the outcome
 * in state and objResult. onPostExecute forwards both to the activity's taskResult, tagged
 * "GetWifiBandTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取WiFi频段任务
 */
public class GetWifiBandTask extends BaseTask
{

    public GetWifiBandTask(Activity mActivity)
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
            // ERROR stays in place unless the success branch below is reached.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.GetWifi5G(CameraConnection.shortConn);
            if (commandState)
            {
                String resultWifiBand = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // The lock is released after the reply; when GetWifi5G returns false, the else
                // branch releases it instead.
                mutex.unlock();
                if (!isUsbMode(resultWifiBand))
                {
                    if (resultWifiBand != null)
                    {
                        // Every newline is stripped, so "5\n" reaches the activity as "5".
                        resultWifiBand = resultWifiBand.replaceAll("\n", "");
                        objResult = resultWifiBand;
                        state = CameraConnection.SUCCESS;
                        return true;
                    }
                }
                else
                {
                    // Reported as the string "-254", while state remains ERROR.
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
        // An activity of neither base type receives no callback.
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
