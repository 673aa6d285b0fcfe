/*
 * Loads the media files under a local path, sorts them with ComparatorDate and groups them by
 * shooting day for a sectioned album list. doInBackground fills fileList, fileMap and
 * fileItemList, and onPostExecute hands them to CameraAlbumActivity.taskResultGetList; other hosts
 * receive nothing.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.cameraalbum.CameraAlbumActivity;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Item;
import com.evtenor.app.camorama.general.ComparatorDate;
import com.evtenor.app.camorama.general.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GetLocalFileListTask extends BaseTask {

	private String path;
	private List<CamoramaEntity> fileList;
	private Map<String, List<CamoramaEntity>> fileMap;
	private List<Item> fileItemList;
	
	public GetLocalFileListTask(Activity activity, String path){
		this.mActivity = activity;
		this.path = path;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		fileList = Utils.getSDCardFiles(path);
		ComparatorDate comparator = new ComparatorDate();
		Collections.sort(fileList,comparator);

		// The descending view of a TreeMap keeps the yyyy-MM-dd keys in reverse string order,
		// which for this format puts the newest day first.
		fileMap = new TreeMap<String, List<CamoramaEntity>>().descendingMap();
		for (int i = 0; i < fileList.size(); i++) {
			CamoramaEntity ve = fileList.get(i);
			Date date = new Date(ve.getShootingTime());
			// The day is formatted in the device's default time zone, so files shot near midnight
			// group by local date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = sdf.format(date);
			
			if(!fileMap.containsKey(dateString)){
				fileMap.put(dateString, new ArrayList<CamoramaEntity>());
			}
			fileMap.get(dateString).add(ve);
		}
		//转换
		fileItemList = new ArrayList<Item>();
		int sectionPosition = 0;
		int listPosition = 0;
		for (String key : fileMap.keySet()) {
			// One header Item per day; sectionPosition and listPosition both rise by one per key,
			// so they are always equal here, and data holds that day's entries in sorted order.
			Item fileItem = new Item(1, key);
			fileItem.sectionPosition = sectionPosition;
			fileItem.listPosition = listPosition++;
			fileItem.data = fileMap.get(key);
			fileItemList.add(fileItem);
			sectionPosition++;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(mActivity instanceof CameraAlbumActivity){
			((CameraAlbumActivity) mActivity).taskResultGetList(path, fileList, fileMap, fileItemList);
		}
	}
	
}
