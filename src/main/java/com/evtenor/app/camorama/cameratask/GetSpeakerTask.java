/*
 * Sends a QueryMute command on the short camera connection and passes the reply text to the
 * activity. The send and WaitCmd run under the mutex, and the outcome is kept in state and
 * objResult. onPostExecute forwards both to the activity's taskResult, tagged "GetSpeakerTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 查询静音状态任务
 */
public class GetSpeakerTask extends BaseTask
{

    public GetSpeakerTask(Activity mActivity)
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
            // Preset to ERROR so that only the success branch below changes the reported outcome.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.QueryMute(CameraConnection.shortConn);
            if (commandState)
            {
                String resultGetSpeaker = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // The lock is freed once the reply is in; the else branch further down frees it
                // when QueryMute returns false.
                mutex.unlock();
                if (!isUsbMode(resultGetSpeaker))
                {
                    if (resultGetSpeaker != null)
                    {
                        // Every newline is removed, so "0\n" is reported as "0".
                        resultGetSpeaker = resultGetSpeaker.replaceAll("\n", "");
                        objResult = resultGetSpeaker;
                        state = CameraConnection.SUCCESS;
                        return true;
                    }
                }
                else
                {
                    // The activity receives "-254" as the result, with the ERROR state.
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
        // An activity that is neither BaseFragmentActivity nor BaseActivity gets no callback.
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
