/*
 * Sends a QueryBTH command on the short camera connection and returns the reply text to the
 * activity. doInBackground holds the mutex across the send and WaitCmd, then records the outcome
 * in state and objResult. onPostExecute forwards both to the activity's taskResult, tagged
 * "QueryBTHTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 查询BTH指令任务
 */
public class QueryBTHTask extends BaseTask
{
    public QueryBTHTask(Activity mActivity)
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
            // Set up front, so a false send, a null reply or an isUsbMode reply all end as ERROR.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.QueryBTH(CameraConnection.shortConn);
            if (commandState)
            {
                String resultQueryStaTask = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // The lock covers only the send and the wait; when QueryBTH returns false, the
                // else branch releases it.
                mutex.unlock();
                if (!isUsbMode(resultQueryStaTask))
                {
                    if (resultQueryStaTask != null)
                    {
                        // Newlines are stripped everywhere in the reply, so "a\nb" becomes "ab".
                        resultQueryStaTask = resultQueryStaTask.replaceAll("\n", "");
                        objResult = resultQueryStaTask;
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
