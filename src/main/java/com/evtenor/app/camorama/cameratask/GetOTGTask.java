/*
 * Sends a QueryOTG command on the short camera connection and returns the reply text to the
 * activity. doInBackground does the send/wait exchange under the mutex and records the outcome in
 * state and objResult. onPostExecute forwards both to the activity's taskResult, tagged
 * "GetOTGTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 查询OTG状态任务
 */
public class GetOTGTask extends BaseTask
{

    public GetOTGTask(Activity mActivity)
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
            // Preset to ERROR so that any path that does not reach the success branch reports
            // failure.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.QueryOTG(CameraConnection.shortConn);
            if (commandState)
            {
                String resultGetOTG = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // The lock covers only the send and WaitCmd pair; the else branch below releases
                // it when the send returns false.
                mutex.unlock();
                if (!isUsbMode(resultGetOTG))
                {
                    if (resultGetOTG != null)
                    {
                        // Every newline is removed, so a reply "1\n" reaches the activity as "1".
                        resultGetOTG = resultGetOTG.replaceAll("\n", "");
                        objResult = resultGetOTG;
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
        // Only a BaseFragmentActivity or BaseActivity receives the result; any other Activity gets
        // nothing.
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
