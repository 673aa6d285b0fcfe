/*
 * Lists a local directory for audio selection and passes the result in objResult to a BaseActivity
 * host: audio files first, then subfolders, each as an AudioLocalInfo. Names starting with a dot
 * are skipped.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.AudioLocalInfo;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetLocalAudioFileTask extends BaseTask{

	private String path;
	public GetLocalAudioFileTask(Activity activity, String path) {
		this.mActivity = activity;
		this.path = path;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		List<AudioLocalInfo> list = new ArrayList<AudioLocalInfo>();
		File cachePath = new File(path);
		File[] cacheFiles = cachePath.listFiles();
		if(cacheFiles != null){
			// Arrays.asList is backed by the array, so sorting it sorts cacheFiles in place; the
			// comparator puts directories before files, then orders by name.
			List<File> sortList = Arrays.asList(cacheFiles);
			Collections.sort(sortList, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					if(lhs.isDirectory() && rhs.isFile()){
						return -1;
					}
					if(lhs.isFile() && rhs.isDirectory()){
						return 1;
					}
					return lhs.getName().compareTo(rhs.getName());
				}
			});
			// Despite the sort, files are gathered in this loop and directories in the next, so
			// the output has files by name followed by directories by name.
			for (int i = 0; i < sortList.size(); i++) {
				File file = sortList.get(i);
				if((!file.getName().startsWith(".")) && file.isFile() && Utils.isAudio(file.getName())){
					AudioLocalInfo ali = new AudioLocalInfo();
					ali.setName(file.getName());
					ali.setDir(path);
					// The video flag is true for files and false for directories; here it only
					// tells the two apart.
					ali.setVideo(true);
					ali.setSize(Utils.getPrintSize(file.length()));
					list.add(ali);
				}
			}
			for (int i = 0; i < sortList.size(); i++) {
				File file = sortList.get(i);
				if((!file.getName().startsWith(".")) && file.isDirectory()){
					AudioLocalInfo ali = new AudioLocalInfo();
					ali.setName(file.getName());
					ali.setDir(path);
					ali.setVideo(false);
					list.add(ali);
				}
			}
		}
		// If the path is not a listable directory, listFiles returns null and an empty list is
		// delivered.
		objResult = list;
		return false;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(mActivity instanceof BaseActivity){
			((BaseActivity) mActivity).taskResult(getClass().getSimpleName(),state, objResult);
		}
	}
}
