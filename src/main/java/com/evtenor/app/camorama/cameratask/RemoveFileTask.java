/*
 * Deletes the files selected in a camera album screen by sending RemoveFile commands over the
 * short camera connection. initCheckList collects the checked entries from the launching activity
 * and expands entries of type 11 or 13 into their children. initDeleteList turns those entries
 * into path strings grouped ten at a time. doInBackground then sends one command per group and
 * stops at the first group that fails. On success, the collected entries go back to the activity
 * through objResult.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.cameraalbum.CameraAlbumFolderActivity;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

import java.util.ArrayList;
import java.util.List;

/**
 * 删除文件任务
 */
public class RemoveFileTask extends BaseTask
{
    // 每次删除的文件数
    private final int onePageCount = 10;
    /** 选中的文件列表 */
    private List<CamoramaEntity> checkList = new ArrayList<CamoramaEntity>();
    /** 删除的文件列表(实际使用) */
    private List<String> deleteList = new ArrayList<String>();

    public RemoveFileTask(Activity mActivity)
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
            // ERROR is preset, so any group that fails leaves this value as the reported state.
            state = CameraConnection.ERROR;
            // The check list must be filled before the delete list, because initDeleteList reads
            // it.
            initCheckList();
            initDeleteList();
            // Stays true only if every group's command is sent, gets a non-null reply, and that
            // reply is not flagged by isUsbMode.
            boolean allSuccess = true;
            // 删除选中的文件
            for (int i = 0; i < deleteList.size(); i++)
            {
                // The lock is held for one group's send and reply, and each branch below releases
                // it before the iteration ends.
                mutex.lock();
                // One call deletes a whole group, passing up to ten space-separated paths in a
                // single string.
                boolean commandResult = mCamoNativeBridge.RemoveFile(CameraConnection.shortConn,
                        deleteList.get(i));
                if (commandResult)
                {
                    String resultDelete = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                    mutex.unlock();
                    // A missing reply stops the loop at once; no further groups are sent.
                    if (resultDelete == null)
                    {
                        allSuccess = false;
                        break;
                    }
                    // A normal reply moves on to the next group, so the lines below run only for a
                    // failed send or an isUsbMode reply.
                    if (!isUsbMode(resultDelete))
                    {
                        continue;
                    }
                    // Stores "-254" as the result, then falls through so the loop still ends as a
                    // failure.
                    objResult = -254 + "";
                }
                else
                {
                    mutex.unlock();
                }
                // Groups handled before this one are not re-sent or reverted by this code.
                allSuccess = false;
                break;
            }
            // When nothing deletable was selected, deleteList is empty, the loop never runs, and
            // the task reports SUCCESS with the check list as collected.
            if (allSuccess)
            {
                objResult = checkList;
                state = CameraConnection.SUCCESS;
            }
        }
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

    /**
     * Builds space-separated path groups of at most onePageCount (10) files each. Only types 10
     * and 12 produce paths, under "image/" and "video/". Other types are skipped and do not count
     * toward a group. With 23 such files, the groups hold 10, 10 and 3 paths.
     */
    private void initDeleteList()
    {
        int count = 0;
        String deleteFileName = "";
        for (int i = 0; i < checkList.size(); i++)
        {
            CamoramaEntity entity = checkList.get(i);
            String folder = null;
            if (entity.getType() == 10)
            {
                folder = "image/";
            }
            else if (entity.getType() == 12)
            {
                folder = "video/";
            }
            if (folder != null)
            {
                // A count of 0 starts a new group with no leading space; each path has the form
                // prefix + entity folder + "/" + name.
                if (count == 0)
                {
                    deleteFileName = folder + entity.getFolder() + "/" + entity.getName();
                }
                else
                {
                    deleteFileName += " " + folder + entity.getFolder() + "/" + entity.getName();
                }
                // The tenth path (count 9) closes the group; setting count to -1 lets the
                // increment below bring it back to 0 for the next group.
                if (count >= onePageCount - 1)
                {
                    deleteList.add(deleteFileName);
                    deleteFileName = "";
                    count = -1;
                }
                count++;
            }
        }
        // Adds the last, partly filled group; an empty string here means the final group was
        // already closed at ten.
        if (Utils.isNotEmpty(deleteFileName))
        {
            deleteList.add(deleteFileName);
        }
    }

    /**
     * Reads entries from whichever album activity launched the task; for CameraAlbumActivity it
     * uses the fileLists element at index curViewID. Any other activity leaves checkList empty.
     */
    private void initCheckList()
    {
        if (mActivity instanceof CameraAlbumActivity)
        {
            final int curIndex = ((CameraAlbumActivity) mActivity).curViewID;
            addCheckList(((CameraAlbumActivity) mActivity).fileLists[curIndex]);
        }
        else if (mActivity instanceof CameraAlbumFolderActivity)
        {
            addCheckList(((CameraAlbumFolderActivity) mActivity).getFileListShow());
        }
    }

    /**
     * Copies the checked entries into checkList, and null input adds nothing. For a checked entry
     * of type 11 or 13, every child is added whether or not it is checked, and the parent itself
     * is not added.
     */
    private void addCheckList(List<CamoramaEntity> entityList)
    {
        if (entityList == null)
        {
            return;
        }
        for (int i = 0; i < entityList.size(); i++)
        {
            CamoramaEntity entity = entityList.get(i);
            if (entity.isCheck())
            {
                // 11、13 为文件夹类型，展开其子文件
                if (entity.getType() == 11
                        || entity.getType() == 13)
                {
                    // A raw List, so children are added through an unchecked cast without checking
                    // their type.
                    List childList = entity.getChildList();
                    if (childList != null)
                    {
                        for (int j = 0; j < childList.size(); j++)
                        {
                            ((List) checkList).add(childList.get(j));
                        }
                    }
                }
                else
                {
                    checkList.add(entity);
                }
            }
        }
    }
}
