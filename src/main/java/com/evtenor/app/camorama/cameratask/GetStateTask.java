/*
 * Sends a GetState command on the short camera connection and returns the reply text to the
 * activity. doInBackground holds the mutex from the send until WaitCmd returns, then stores the
 * outcome in state and objResult. onPostExecute forwards both to the activity's taskResult, tagged
 * "GetStateTask".
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取相机状态任务
 */
public class GetStateTask extends BaseTask
{

    public GetStateTask(Activity mActivity)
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
            // Any path that does not reach the success branch leaves this ERROR value in place.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.GetState(CameraConnection.shortConn);
            if (commandState)
            {
                String resultGetState = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // Released once the reply is read; if GetState returns false, the else branch
                // releases it.
                mutex.unlock();
                if (!isUsbMode(resultGetState))
                {
                    if (resultGetState != null)
                    {
                        // Newlines are removed throughout, so "a\nb" becomes "ab".
                        resultGetState = resultGetState.replaceAll("\n", "");
                        objResult = resultGetState;
                        state = CameraConnection.SUCCESS;
                        return true;
                    }
                }
                else
                {
                    // objResult becomes the string "-254", while state stays ERROR.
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
        // BaseFragmentActivity takes precedence over BaseActivity when choosing where to report.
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
