/*
 * Uploads and installs a firmware patch on the camera in a background task. The task first reads
 * hardware and software versions through a version handle, and acts only when both are 3. It then
 * asks the camera whether the patch is already present; if not, it uploads patch_<id>.zip from the
 * temporary directory. Once the whole file is sent, it requests installation. Progress messages go
 * to MainActivity, and onPostExecute reports state and objResult to the launching activity.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.wipet.jni.XW;

import java.io.File;

public class SetPatchTask extends BaseTask {
    /**
     * PATCH_ID is used both as the name queried on the camera and to build the zip file name.
     */
    private String PATCH_ID;

    public SetPatchTask(Activity mActivity, String patch_id) {
        this.mActivity = mActivity;
        this.PATCH_ID = patch_id;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        // No patch id means nothing to do. This is reported as SUCCESS without touching the
        // camera.
        if (PATCH_ID == null) {
            state = CameraConnection.SUCCESS;
            return false;
        }

        // For example, PATCH_ID "12" gives "patch_12.zip", and the query name "12".
        String filename = "patch_" + PATCH_ID + ".zip";
        String name = PATCH_ID;

        XW mCamoNativeBridge = XW.getInst();

        if (!CameraConnection.connectShort()) {
            return false;
        }

        mutex.lock();
        // WipetGetInfo returns a handle, and 0 means none was obtained. The same handle is used
        // for both version reads and is freed before the result is checked.
        long mIO = mCamoNativeBridge.WipetGetInfo(Constants.IP);
        mutex.unlock();
        if (mIO == 0) {
            return false;
        }

        mutex.lock();
        int hard_ver = mCamoNativeBridge.WipetHardVer(mIO);
        int soft_ver = mCamoNativeBridge.WipetSoftVer(mIO);
        mCamoNativeBridge.WipetVersionFree(mIO);
        mutex.unlock();
        if (hard_ver == 0) {
            return false;
        }

        try {
            // From here, every path that does not end in an install reports SUCCESS with objResult
            // unchanged. That includes a version other than 3/3, a failed query or a patch that is
            // already present. An exception also returns with this state.
            state = CameraConnection.SUCCESS;

            if (hard_ver == 3 && soft_ver == 3) {
                mutex.lock();
                if (mCamoNativeBridge.QueryPatch(CameraConnection.shortConn, name)) {

                    String result = mCamoNativeBridge.WaitCmd(CameraConnection.shortConn);
                    mutex.unlock();
                    // A null reply, or one that does not contain the patch name, is taken to mean
                    // the patch is not installed yet.
                    if (result == null || !result.contains(name)) {
                        showProcess(R.string.live_patch_1);

                        mutex.lock();
                        // mIO is reused for the upload handle, which is separate from the version
                        // handle freed above.
                        mIO = mCamoNativeBridge.InitUpload(Constants.IP);
                        mutex.unlock();

                        if (mIO != 0) {
                            File mFile = new File(Constants.PATH_TMP + "/"
                                    + filename);
                            // A missing local file, or a path that is not a regular file, ends the
                            // task after releasing the upload handle.
                            if (!mFile.exists() || !mFile.isFile()) {
                                mutex.lock();
                                mCamoNativeBridge.UnInitUpload(mIO);
                                mutex.unlock();
                                return false;
                            }

                            // The mutex stays held for the whole upload, including the polling
                            // loop and the install request.
                            mutex.lock();
                            if (mCamoNativeBridge.StartUpload(mIO, filename, 0,
                                    Constants.PATH_TMP + "/" + filename)) {
                                // The loop polls every 10 ms until the upload stops. An interrupt
                                // is printed and polling goes on.
                                while (mCamoNativeBridge.IsUploading(mIO)) {
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                long total = mCamoNativeBridge
                                        .GetTotalSizeUpload(mIO);
                                long sent = mCamoNativeBridge
                                        .GetUploadSize(mIO);

                                // The install is requested only when the sent size equals the
                                // total size. Otherwise the handle is released with no install and
                                // objResult left as it was.
                                if (total == sent) {
                                    showProcess(R.string.live_patch_2);
                                    mCamoNativeBridge.InstallPatch(
                                            CameraConnection.shortConn, filename);
                                    state = CameraConnection.SUCCESS;
                                    objResult = "201";
                                }

                                mCamoNativeBridge.UnInitUpload(mIO);
                                mutex.unlock();
                            } else {
                                mCamoNativeBridge.UnInitUpload(mIO);
                                mutex.unlock();
                            }
                        }
                    }

                } else {
                    mutex.unlock();
                }
            }
            // doInBackground returns false on every path here; the outcome reaches the activity
            // through state and objResult.
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass()
                    .getSimpleName(), state, objResult);
        }
    }

    /**
     * @param resId string resource shown in the progress dialog
     */
    private void showProcess(int resId) {
        // Progress text is shown only when the task was started from MainActivity; other
        // activities get no dialog.
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).showProgressDialog(resId);
        }
    }
}
