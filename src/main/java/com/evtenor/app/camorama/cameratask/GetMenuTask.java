/*
 * Fetches the camera menu and image settings in two request/reply rounds over
 * CameraConnection.shortConn, and hands a filled Menu to the calling activity. doInBackground
 * opens the short connection and sends GetMenu, then sends GetImageSetting on the same connection.
 * Each round holds the mutex from the send until its reply is read. The outcome is kept in the
 * state and objResult fields until onPostExecute passes both to the activity's taskResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.Menu;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.wipet.jni.XW;

/**
 * 获得菜单参数任务
 */
public class GetMenuTask extends BaseTask
{

    public GetMenuTask(Activity mActivity)
    {
        this.mActivity = mActivity;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        XW mCamoNativeBridge = XW.getInst();
        Menu menu = null;
        boolean connectState = CameraConnection.connectShort();
        if (connectState)
        {
            // Set to ERROR first so that every exit short of the full success path reports
            // failure; if connectShort returns false, state keeps whatever value it already had.
            state = CameraConnection.ERROR;
            mutex.lock();
            boolean commandState = mCamoNativeBridge.GetMenu(CameraConnection.shortConn);
            if (commandState)
            {
                String resultGetMenu = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                // The lock is released as soon as the reply is read, so parsing runs without it;
                // the else branch at the end releases it when the send itself returns false.
                mutex.unlock();
                if (!isUsbMode(resultGetMenu))
                {
                    if (resultGetMenu != null)
                    {
                        // Removes every newline before parsing, so a reply such as "a\nb" becomes
                        // "ab".
                        resultGetMenu = resultGetMenu.replaceAll("\n", "");
                        menu = new Menu();
                        menu.hydrateFromJsonForMenu(resultGetMenu);
                        mutex.lock();
                        boolean imageSettingState = mCamoNativeBridge
                                .GetImageSetting(CameraConnection.shortConn);
                        if (imageSettingState)
                        {
                            String resultGetImageSetting = mCamoNativeBridge
                                    .WaitCmd(CameraConnection.shortConn);
                            mutex.unlock();
                            if (resultGetImageSetting != null)
                            {
                                // The second reply is parsed with its newlines kept; only the
                                // first reply is stripped.
                                menu.hydrateFromJsonForImageSetting(resultGetImageSetting);
                                // objResult gets the Menu only after both replies are parsed, so a
                                // failed second round leaves objResult unchanged by this method.
                                objResult = menu;
                                state = CameraConnection.SUCCESS;
                                return true;
                            }
                        }
                        else
                        {
                            mutex.unlock();
                        }
                    }
                }
                else
                {
                    // When isUsbMode accepts the reply, the activity receives the string "-254"
                    // together with the ERROR state.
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
        // BaseFragmentActivity is checked first, and an activity of neither type gets no callback;
        // the tag passed is the simple class name, "GetMenuTask".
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
