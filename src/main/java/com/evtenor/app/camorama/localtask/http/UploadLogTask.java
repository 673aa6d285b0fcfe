/*
 * Uploads the log files listed in the app database to the server one at a time. After each
 * confirmed upload it removes that database row and the file, and once every upload has succeeded
 * it deletes the log directory. It needs external storage and a token pair from getTokenInfo, and
 * it stops at the first failed upload. Without storage it shows a toast on the UI thread and
 * reports failure.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.entity.LogFile;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.MainActivity;

import java.io.File;
import java.util.List;

public class UploadLogTask extends AsyncTask<Object, Integer, Object> {
	private boolean result = true;
	DatabaseHelper mDatabaseHelper;
	private MainActivity mActivity;
	String path;
	
	public UploadLogTask(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		if (Utils.hasSDCard()) {
			path = Constants.PATH_LOG;
		
			mDatabaseHelper = DatabaseHelper.getInstance(mActivity.getApplicationContext(),"CAMORAMA_DATABASE",null);
			
			List<LogFile> logFileList = mDatabaseHelper.selectLogFile();
			if (logFileList == null) {
				// A null list counts as failure. An empty list leaves result true, so the
				// directory is still cleared.
				return result = false; 
			}
			
			WipetHttpConnection httpConnection = WipetHttpConnection.getInstance();
			WipetHttpService httpService = new WipetHttpService( httpConnection );
			try{
 				String[] tokenServer = httpService.getTokenInfo(Utils.getIMEI());
 				if(tokenServer[0] != null && !tokenServer[0].equals("null")){	
 					for (int i = 0; i < logFileList.size(); i++) {
 						LogFile logFile = logFileList.get(i);
 						if (logFile != null) {
 							result = doUpload(logFile, httpService, tokenServer);
 							// Stops at the first failure, so the remaining files stay on disk and
 							// in the database.
 							if (!result) {
 								return result;
 							}
 						}
 					}
 				} else {
 					result = false;
 				}
			}catch(Exception e) {
				result = false;
				e.printStackTrace();
			}
		}else {
			// Toasts must be shown from the UI thread
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), R.string.sdcard_null, Toast.LENGTH_LONG).show();
				}
			});
			result = false;
			return false;
		}

		return result;
	}
	
	private boolean doUpload(LogFile logFile,WipetHttpService httpService,String[] tokenServer) throws Exception{
		boolean result = false;
		
		// The file name comes from the database row and is resolved under path, which
		// doInBackground sets before any upload.
		File file = new File(path + "/" + logFile.getFilename());
		if (file.exists() && file.isFile()) {
			String[] returnTemp = httpService.UploadLog(tokenServer[0], 
					  tokenServer[1],
					  logFile.getDesc(),
					  logFile.getImei(),
					  logFile.getModel(),
					  logFile.getSysver(),
					  logFile.getAppver(),
					  file);
			// Success needs exactly three reply fields, with "true" first and "0" second. Only
			// then are the row and the file removed.
			if (returnTemp != null && returnTemp.length == 3 && "true".equals(returnTemp[0]) && "0".equals(returnTemp[1])) {
				mDatabaseHelper.deleteLogFile(logFile);
				file.delete();
				result = true;
			}
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(Object obj) {
		mDatabaseHelper = null;
		// The directory is deleted only when the result field is still true, meaning every listed
		// file was uploaded or none were listed.
		if (result) {
			Utils.deleteFileByPath(new File(path));
		}
		super.onPostExecute(result);
	}
	

}
