/*
 * Extracts a firmware zip in the background into the update folder under Constants.PATH_TMP on
 * external storage. The outcome goes to FirmwareResultActivity.unzipFileResult on the UI thread.
 */
package com.evtenor.app.camorama.firmwareupdate;

import android.os.AsyncTask;
import android.os.Environment;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.zip.CZipUtil;

import java.io.File;
import java.io.IOException;

public class UnzipFirmwareTask extends AsyncTask<Object, Integer, Object>
{
	private boolean			result	= false;
	private FirmwareResultActivity mActivity;
	private String			html5Path;
	@Override
	protected Object doInBackground(Object... params)
	{
		// The activity must come first and the zip path second. A missing or non-regular file
		// leaves result false and nothing is extracted.
		mActivity = (FirmwareResultActivity) params[0];
		String zipPath = (String) params[1];
		
		File zip = new File(zipPath);
		if(zip.exists() && zip.isFile())
		{
			try
			{
				CZipUtil.UnZip(zip, Environment.getExternalStorageDirectory() + Constants.PATH_TMP +"/update");
				result = true;
			} catch (IOException e)
			{
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		mActivity.unzipFileResult(this.result);

		super.onPostExecute(result);
	}

}
