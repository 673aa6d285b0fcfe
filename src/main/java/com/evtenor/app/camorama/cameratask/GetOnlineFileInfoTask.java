/*
 * Reads the width and size of a video file on the camera and reports them to the activity as three
 * lines of text. Unlike the command tasks, it calls GetMP4Info with Constants.IP and the file name
 * instead of going through shortConn. It then reads fields from the returned handle under the
 * mutex. onPostExecute forwards state and objResult to taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.FileSizeUtil;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取在线文件信息任务
 */
public class GetOnlineFileInfoTask extends BaseTask
{

    /**
     * Passed to GetMP4Info, and to Utils.getOnLineName for the first line of the result.
     */
    private String mFileName;

    public GetOnlineFileInfoTask(Activity mActivity, String mFileName)
    {
        this.mActivity = mActivity;
        this.mFileName = mFileName;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        XW mCamoNativeBridge = XW.getInst();
        boolean connectState = CameraConnection.connectShort();
        if (connectState)
        {
            state = CameraConnection.ERROR;
            mutex.lock();
            // A return of 0 is treated as failure and leaves state at ERROR with no result set.
            long nativeVideoInfo = mCamoNativeBridge.GetMP4Info(Constants.IP, mFileName);
            mutex.unlock();
            if (nativeVideoInfo != 0)
            {
                mutex.lock();
                // Width and file size are both read from the handle in one locked section.
                String videoWidth = "" + mCamoNativeBridge.MP4GetWidth(nativeVideoInfo);
                long fileSize = mCamoNativeBridge.MP4GetFileSize(nativeVideoInfo);
                String videoSize = FileSizeUtil.FormetFileSize(fileSize);
                mutex.unlock();
                // The result is the getOnLineName text, the width and the FormetFileSize text,
                // each on its own line; a width of 1920 gives a middle line of "1920".
                objResult = Utils.getOnLineName(mFileName) + "\n" + videoWidth + "\n"
                        + videoSize;
                state = CameraConnection.SUCCESS;
            }
        }
        // Returns false even after success, so callers learn the outcome from state and not from
        // this value.
        return false;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);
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
