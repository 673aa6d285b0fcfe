/*
 * Only opens the short camera connection and tells the activity whether that worked. state becomes
 * SUCCESS when CameraConnection.connectShort returns true and is otherwise left unchanged;
 * onPostExecute always reports an empty string as the result.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获取短连接任务
 *
 */
public class GetShortConnectTask extends BaseTask {

    public GetShortConnectTask(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    protected Object doInBackground(Object... params) {
        XW.getInst();
        boolean connectState = CameraConnection.connectShort();
        if (connectState) {
            state = CameraConnection.SUCCESS;
        }
        // Returns true whatever the connection outcome; the activity relies on state.
        return true;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // No objResult is sent; the result argument is always "".
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state,
                    "");
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, "");
        }
    }
}
