/*
 * Downloads the patch named in Configs over HTTP into Constants.PATH_TMP. It returns early when
 * there is no SD card, version or URL. Otherwise it streams the response into
 * "patch_<version>.zip.tmp" and renames it to the final name only when the byte count matches the
 * content length or the length is unknown. state is set to SUCCESS in the constructor and not
 * changed afterwards, and objResult stays null.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadPatchTask extends BaseTask {

    private Configs mConfigs;

    public DownloadPatchTask(Activity mActivity, Configs mConfigs) {
        super();
        this.mActivity = mActivity;
        this.mConfigs = mConfigs;
        state = CameraConnection.SUCCESS;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if (!Utils.hasSDCard())
            return false;

        String version = mConfigs.getPatchVer();
        if (!Utils.isNotEmpty(version))
            return false;

        String url = mConfigs.getPatchURL();
        if (!Utils.isNotEmpty(url))
            return false;

        String name = "patch_" + version + ".zip";
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Only the connect timeout is set here; reads use the connection's default read
            // timeout.
            conn.setConnectTimeout(5000);
            // getContentLength returns -1 when the server sends no length, and the check below
            // accepts that case.
            int max = conn.getContentLength();
            InputStream is = conn.getInputStream();

            File file = new File(Constants.PATH_TMP, name + ".tmp");
            // A leftover .tmp file with the same name is removed before writing.
            if (file.exists() && file.isFile()) {
                file.delete();
            }

            fos = new FileOutputStream(file);
            bis = new BufferedInputStream(is);
            int count = 0;
            int rd = 0;
            byte[] cs = new byte[1024];
            // The body is copied in chunks of up to 1024 bytes. rd totals the bytes written so it
            // can be compared with max.
            while ((count = bis.read(cs)) != -1) {
                fos.write(cs, 0, count);
                rd += count;
            }
            fos.flush();
            fos.close();
            bis.close();
            is.close();

            // Only keep the download when the full content arrived or the length is unknown
            if (max < 0 || rd == max) {
                file.renameTo(new File(Constants.PATH_TMP, name));
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions thrown before the explicit closes above;
            // the connection is disconnected last.
            Utils.closeQuietly(fos);
            Utils.closeQuietly(bis);
            if (conn != null)
                conn.disconnect();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (mActivity instanceof BaseFragmentActivity)
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        else if (mActivity instanceof BaseActivity)
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
    }
}
