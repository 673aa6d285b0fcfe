/*
 * Deletes a list of local CamoramaEntity files on a worker thread, then posts message 1010 to the
 * given handler from the UI thread.
 */
package com.evtenor.app.camorama.localtask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Utils;

import java.util.List;

public class DeleteLocalFileTask extends AsyncTask<Object, Object, Object> {
	
	
	
	private Context mContext;
	private List<CamoramaEntity> mList;
	private Handler mHandler;

	public DeleteLocalFileTask(Context context, Handler mHandler, List<CamoramaEntity> list) {
		this.mContext = context;
		this.mHandler = mHandler;
		this.mList = list;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Entries are removed one by one in list order; an empty list deletes nothing but still
		// sends the message.
		for(int k = 0; k < mList.size(); k++)
		{
			Utils.deleteLocalFile(mContext,mList.get(k));
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// With no handler the deletion still happens, but nothing is notified.
		if(mHandler != null)
			mHandler.sendEmptyMessage(1010);
	}

}
