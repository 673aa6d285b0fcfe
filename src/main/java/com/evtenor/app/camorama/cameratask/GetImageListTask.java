/*
 * Builds the camera's photo list and hands it to the activity through onPostExecute.
 * doInBackground first fetches the index ranges, then the folder names, then the files of each
 * folder, all over the short connection. Each helper locks the shared mutex around one command and
 * its WaitCmd reply. The helpers share fileList, which GetImageFiles extends folder by folder, and
 * objResult, into which any of them writes "-254" when the camera reports USB mode. A file whose
 * numbered name falls in a JPG index range is gathered under that range's group entry; other files
 * stay single entries.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.IndexEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.wipet.jni.XW;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取图片文件结构列表
 */
public class GetImageListTask extends BaseTask{

	public GetImageListTask(Activity activity){
		this.mActivity = activity;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		XW.getInst();
		if(CameraConnection.connectShort()){
			// The index list must come first because GetImageFiles needs it to decide which range
			// each file belongs to; a failed or empty reply gives an empty list, so no file is
			// grouped.
			List<IndexEntity> indexList = GetIndexList();
			List<String> folders = GetImageFolders();
			List<CamoramaEntity> fileItemList = new ArrayList<CamoramaEntity>();
			for (int i = 0; i < folders.size(); i++) {
				// The same list is passed in and returned each time, so entries from all folders
				// end up in one list in folder order, and a group created in an earlier folder
				// keeps collecting matching files from later ones.
				fileItemList = GetImageFiles(folders.get(i), indexList, fileItemList);
			}
			// A "-254" a helper wrote into objResult is kept with state 500, so the caller can show
			// the USB-mode notice. Otherwise state is 200 whenever the connect succeeds.
			if ("-254".equals(objResult)) {
				state = CameraConnection.ERROR;
			} else {
				state = CameraConnection.SUCCESS;
				objResult = fileItemList;
			}
		}
		// The return value carries no data; the list travels in objResult.
		return false;
	}

	/* =====================================================================
	 * 获取图片文件目录
	 * ===================================================================== */
	public List<String> GetImageFolders(){
		// Folder names arrive one per line; blank lines are dropped and each name is inserted at
		// index 0, so the list is the reverse of the reply order, e.g. lines A, B, C give [C, B,
		// A].
		List<String> list = new ArrayList<String>();
		mutex.lock();
		// On a failed send, or a USB-mode or null reply, the list comes back empty and
		// doInBackground loops over nothing.
		if(libCamo.GetImageFolders(CameraConnection.shortConn)){
			 String resultStr = libCamo.WaitCmd(CameraConnection.shortConn);
			 mutex.unlock();
			 if(isUsbMode(resultStr)){
					objResult = "-254";
				}else if(resultStr != null){
					String[] array = resultStr.split("\n");
					if(array.length > 0){
						for (int i = 0; i < array.length; i++) {
							String folderName = array[i];
							if(folderName != null && !folderName.trim().equals("")){
								list.add(0, folderName);
							}
						}
					}
				}
		}else{
			mutex.unlock();
		}
		return list;
	}
	
	/**
	 * Adds one folder's files to fileList and returns it. Each reply line must have exactly three
	 * '/'-separated parts, name, size and time; a line with an empty part, or one for which
	 * sizeToLong or timeToLong gives -1, is skipped.
	 */
	public List<CamoramaEntity> GetImageFiles(String folder, List<IndexEntity> indexList, List<CamoramaEntity> fileList) {
		CamoramaEntity fileItem;
		mutex.lock();
        if(libCamo.GetImageFiles(CameraConnection.shortConn, folder)){
            
            String resultStr = libCamo.WaitCmd(CameraConnection.shortConn);
            mutex.unlock();
            if(isUsbMode(resultStr)){
				objResult = "-254";
			}else{
				if(resultStr == null){
	                return fileList;
	            }
	            String[] array = resultStr.split("\n");
	            if (array.length > 0) {
	                for (int i = 0; i < array.length; i++) {
	                    String[] fileStr = array[i].split("/");
	                    if(fileStr.length == 3){
	                        String name = fileStr[0];
	                        String sizeStr = fileStr[1];
	                        String timeStr = fileStr[2];
	                        
	                        if(!Utils.isNotEmpty(name) || !Utils.isNotEmpty(sizeStr) || !Utils.isNotEmpty(timeStr)){
	                            continue;
	                        }
	                        
	                        long size = Utils.sizeToLong(sizeStr);
	                        if(size == -1){
	                            continue;
	                        }
	                        
	                        long time = Utils.timeToLong(timeStr);
	                        if(time == -1){
	                            continue;
	                        }
	                        // The parsed time is scaled by 1000 before getUTCTime, and that value
	                        // becomes the shooting time of the file and of any group it joins.
	                        time = Utils.getUTCTime(time * 1000);
	                        
	                        int index = Utils.nameToInt(name);
	                        // When nameToInt gives -1 the file has no index to place in a range,
	                        // so it is added as a plain type-10 entry.
	                        if(index == -1 ){
	                            //直接放入列表
	                            fileItem = new CamoramaEntity();
	                            fileItem.setType(10);
	                            fileItem.setName(name);
	                            fileItem.setFolder(folder);
	                            fileItem.setSize(size);
	                            fileItem.setShootingTime(time);
	                            fileList.add(fileItem);
	                        }else{
	                            //循环判断是否放在存在的分组中
	                            int min = -1;
	                            int max = -1;
	                            boolean isFound = false;
	                            // Only type-14 ranges, the ones built from JPG lines, are
	                            // searched, and the first range with min <= index <= max wins;
	                            // e.g. index 7 with ranges 1-5 and 6-10 picks 6-10.
	                            for (int j = 0; j < indexList.size(); j++) {
	                                IndexEntity indexEntity = indexList.get(j);
	                                if(14 == indexEntity.getType()
	                                        && (index >= indexEntity.getMin()
	                                        && index <= indexEntity.getMax())
	                                        ){
	                                    min = indexEntity.getMin();
	                                    max = indexEntity.getMax();
	                                    isFound = true;
	                                    break;
	                                }
	                            }
	                            if(isFound){
	                                int position = -1;
	                                // Groups are type-11 entries identified by their min and max,
	                                // so each range gets at most one group across all folders.
	                                for (int j = 0; j < fileList.size(); j++) {
	                                    CamoramaEntity group = fileList.get(j);
	                                    if(group.getType() == 11
	                                            && group.getFolderMin() == min
	                                            && group.getFolderMax() == max){
	                                        position = j;
	                                        break;
	                                    }
	                                }
	                                if(position == -1){
	                                    //不存在组中
	                                    CamoramaEntity entity = new CamoramaEntity();
	                                    CamoramaEntity childItem = new CamoramaEntity();
	                                    childItem.setType(10);
	                                    childItem.setName(name);
	                                    childItem.setFolder(folder);
	                                    childItem.setSize(size);
	                                    childItem.setShootingTime(time);
	                                    entity.getChildList().add(childItem);
	                                    entity.setType(11);
	                                    entity.setFolderMin(min);
	                                    entity.setFolderMax(max);
	                                    // A new group takes the time of its first child.
	                                    entity.setShootingTime(time);
	                                    fileList.add(entity);
	                                }else{
	                                    //存在组中
	                                    CamoramaEntity entity = fileList.get(position);
	                                    CamoramaEntity childItem = new CamoramaEntity();
	                                    childItem.setType(10);
	                                    childItem.setName(name);
	                                    childItem.setFolder(folder);
	                                    childItem.setSize(size);
	                                    childItem.setShootingTime(time);
	                                    // Each later child overwrites the group's time, so the
	                                    // group shows the time of the last file added, which need
	                                    // not be the newest.
	                                    entity.setShootingTime(time);
	                                    entity.getChildList().add(childItem);
	                                    // This puts back the same object already at that position,
	                                    // so the list changes only by the child added above.
	                                    fileList.set(position, entity);
	                                }
	                            }else{
	                                //放入到列表中
	                                fileItem = new CamoramaEntity();
	                                fileItem.setType(10);
	                                fileItem.setName(name);
	                                fileItem.setFolder(folder);
	                                fileItem.setSize(size);
	                                fileItem.setShootingTime(time);
	                                fileList.add(fileItem);
	                            }
	                        }
	                    }
	                }
	            }
			}
        }else{
        	mutex.unlock();
        }
        return fileList;
    }


	/**
     * 获取分组的Index字段
     * @return
     */
	public List<IndexEntity> GetIndexList(){
		// A reply line containing JPG has every JPG removed and is parsed by converIndex as type
		// 14; if that yields null, the stripped line is still checked for MP4. A line with MP4
		// becomes type 15, which GetImageFiles never matches.
		List<IndexEntity> list = new ArrayList<IndexEntity>();
		mutex.lock();
		if(libCamo.GetIndexList(CameraConnection.shortConn)) {
			String resultStr = libCamo.WaitCmd(CameraConnection.shortConn);
			mutex.unlock();
			if(isUsbMode(resultStr)){
				objResult = "-254";
			}else{
				if(resultStr != null){
					String[] indexStrArray = resultStr.split("\n");
					if (indexStrArray.length > 0) {
						for (int i = 0; i < indexStrArray.length; i++) {
							String indexStr = indexStrArray[i];
							if(indexStr != null){
								IndexEntity indexEntity;
								if(indexStr.contains("JPG")){
									indexStr = indexStr.replaceAll("JPG", "");
									indexEntity = Utils.converIndex(indexStr, 14);
									if(indexEntity != null){
										list.add(indexEntity);
										continue;
									}
								}
								if(indexStr.contains("MP4")){
									indexStr = indexStr.replaceAll("MP4", "");
									indexEntity = Utils.converIndex(indexStr, 15);
									if(indexEntity != null){
										list.add(indexEntity);
									}
								}
							}
						}
					}
				}
			}
		}else{
			mutex.unlock();
		}
		return list;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Delivers state and objResult, which holds the CamoramaEntity list on success or "-254"
		// in USB mode, to whichever base activity hosts the task.
		super.onPostExecute(result);
		if(mActivity instanceof BaseFragmentActivity){
			((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(),state, objResult);
		}else if(mActivity instanceof BaseActivity){
			((BaseActivity) mActivity).taskResult(getClass().getSimpleName(),state, objResult);
		}
	}
}
