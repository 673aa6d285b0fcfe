/*
 * Sends a GetRecordingTime command on the short camera connection and passes the reply text to the
 * activity. doInBackground holds the mutex across the send and WaitCmd, then records the outcome
 * in state and objResult. onPostExecute forwards both to the activity's taskResult, tagged
 * "GetRecordingTimeTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取录制时间任务
 */
public class GetRecordingTimeTask extends BaseTask
{

    public GetRecordingTimeTask(Activity mActivity)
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
            // ERROR is set before the exchange, so a false send, a null reply or an isUsbMode
            // reply all report failure.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.GetRecordingTime(CameraConnection.shortConn);
            if (commandState)
            {
                String resultGetOTG = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // Released straight after the reply is read; when the send fails, the else branch
                // below releases it instead.
                mutex.unlock();
                if (!isUsbMode(resultGetOTG))
                {
                    if (resultGetOTG != null)
                    {
                        // All newlines are stripped, so "12\n" is reported as "12".
                        resultGetOTG = resultGetOTG.replaceAll("\n", "");
                        objResult = resultGetOTG;
                        state = CameraConnection.SUCCESS;
                        return true;
                    }
                }
                else
                {
                    // Reported as the string "-254", with state still ERROR.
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
        // BaseFragmentActivity is tested first, and activities of neither type get no callback.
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
