/*
 * Builds the camera's video gallery by reading the index ranges, then the list of video folders,
 * then each folder's files, turning every reply line into CamoramaEntity objects that are grouped
 * and ordered for display. GetIndexList must run before GetVideoFiles, because files whose number
 * falls in a type-15 range are gathered under one type-13 group entity. All helpers write to the
 * same objResult, so a USB-mode reply from any of them leaves "-254" there for doInBackground to
 * detect at the end. Each native command and its WaitCmd reply run under mutex.
 */
package com.evtenor.app.camorama.cameratask;

import android.app.Activity;

import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.IndexEntity;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.BaseFragmentActivity;
import com.evtenor.app.camorama.general.ComparatorDate;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetCameraVideoListTask extends BaseTask {

    public GetCameraVideoListTask(Activity mActivitys) {
        this.mActivity = mActivitys;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // When connectShort fails nothing is queried, and state and objResult keep their prior
        // values.
        if (CameraConnection.connectShort()) {
            List<IndexEntity> indexList = GetIndexList();
            List<String> videoList = GetVideoFolders();
            List<CamoramaEntity> streamImageList = new ArrayList<CamoramaEntity>();
            // The same list is passed into and returned by GetVideoFiles for each folder. Entries
            // and groups therefore accumulate across folders, and one group can collect files from
            // several folders.
            for (int i = 0; i < videoList.size(); i ++) {
                String folderName = videoList.get(i);
                streamImageList  = GetVideoFiles(folderName, indexList, streamImageList);
            }

            // Sorted all image and video as shooting time
            Collections.sort(streamImageList, new ComparatorDate());

            // Group entries that share a shooting date
            List<CamoramaEntity> rootMergeList = sort(streamImageList);
            // A "-254" a helper stored in objResult is kept with state 500, so the caller shows
            // the USB-mode notice. Otherwise state is 200 even when the list is empty.
            if ("-254".equals(objResult)) {
                state = CameraConnection.ERROR;
            } else {
                state = CameraConnection.SUCCESS;
                objResult = rootMergeList;
            }
        }
        return false;
    }

    /**
     * Gathers entries that share getShootingDate next to each other. Each entry is inserted just
     * before the first kept entry with an equal date, or appended if none matches. For dates
     * [A:d1, B:d2, C:d1] the result is [C, A, B].
     */
    private List<CamoramaEntity> sort(List<CamoramaEntity> list) {
        List<CamoramaEntity> resultList = new ArrayList<CamoramaEntity>();
        for(int i = 0; i < list.size(); i++) {
            CamoramaEntity camoramaEntity = list.get(i);
            int index = -1;
            for (int j = 0; j < resultList.size(); j++) {
                if (resultList.get(j).getShootingDate().equals(camoramaEntity.getShootingDate())) {
                    index = j;
                    break;
                }
            }
            if (index != -1) {
                resultList.add(index,camoramaEntity);
            } else {
                resultList.add(camoramaEntity);
            }
        }
        return resultList;
    }

    /**
     * Returns folder names from the camera with empty lines dropped. The list is empty on a failed
     * command, a null reply or a USB-mode reply.
     */
    private List<String> GetVideoFolders() {
        List<String> videoList = new ArrayList<String>();
        mutex.lock();
        // mutex is released on both branches before parsing, so the lock covers only the command
        // and its reply.
        if (libCamo.GetVideoFolders(CameraConnection.shortConn)) {
            String result = libCamo.WaitCmd(CameraConnection.shortConn);
            mutex.unlock();
            // A USB-mode reply writes "-254" into objResult and returns an empty list.
            if (isUsbMode(result)) {
                objResult = "-254";
            } else if (result != null) {
                // split drops trailing empty strings, so a reply ending in "\n" adds no empty
                // entry; blank lines in between are filtered by isNotEmpty.
                String[] videoArray = result.split("\n");
                if (videoArray.length > 0) {
                    for(String item: videoArray) {
                        if (Utils.isNotEmpty(item)) {
                            // Inserting at index 0 reverses the reply order, so "100\n101" yields
                            // [101, 100].
                            videoList.add(0, item);
                        }
                    }
                }
            }
        } else {
            mutex.unlock();
        }
        return videoList;
    }


    /**
     * Parses one folder's listing and adds its videos to streamVideoList, which is both changed
     * and returned. A line needs exactly three non-empty, slash-separated fields. A size of 0 or
     * -1, or a time of -1, from the Utils converters drops the line.
     */
    private List<CamoramaEntity> GetVideoFiles(String folderName, List<IndexEntity> indexList, List<CamoramaEntity> streamVideoList) {
        mutex.lock();
        if (libCamo.GetVideoFiles(CameraConnection.shortConn, folderName)) {
            String result = libCamo.WaitCmd(CameraConnection.shortConn);
            mutex.unlock();
            if (isUsbMode(result)) {
                objResult = "-254";
            } else if (result != null) {
                String[] videoArr = result.split("\n");
                if (videoArr.length > 0) {
                    for(String item: videoArr) {
                        String[] photoInfo = item.split("/");
                        if (photoInfo.length == 3) {
                            //VIDEO0/5787650/1390447725
                            String videoName = photoInfo[0];
                            String videoSize = photoInfo[1];
                            String videoTime = photoInfo[2];
                            if (Utils.isNotEmpty(videoName) && Utils.isNotEmpty(videoSize) && Utils.isNotEmpty(videoTime)) {
                                long lVideoSize = Utils.sizeToLong(videoSize);
                                if (lVideoSize != -1 && lVideoSize != 0) {
                                    long lVideoTime = Utils.timeToLong(videoTime);
                                    if (lVideoTime != -1) {
                                        // The time field is multiplied by 1000 before getUTCTime,
                                        // so 1390447725 becomes 1390447725000.
                                        long sysVideoTime = Utils.getUTCTime(lVideoTime * 1000);
                                        int videoId = Utils.nameToInt(videoName);
                                        // A name that nameToInt maps to -1 becomes a stand-alone
                                        // type-12 entry through the else branch below.
                                        if (videoId != -1) {
                                            boolean have = false;
                                            int videoMin = -1;
                                            int videoMax = -1;
                                            for(int i = 0; i < indexList.size(); i++) {
                                                IndexEntity indexEntity = indexList.get(i);
                                                // Only type-15 index ranges are checked, with both
                                                // ends inclusive, and the first containing range
                                                // wins: id 7 matches min 5, max 9.
                                                if (15 == indexEntity.getType()) {
                                                    if (videoId >= indexEntity.getMin() && videoId <= indexEntity.getMax()) {
                                                        have = true;
                                                        videoMin =  indexEntity.getMin();
                                                        videoMax = indexEntity.getMax();
                                                        break;
                                                    }
                                                }
                                            }

                                            // Files inside a range are grouped under a type-13
                                            // entity identified by its min and max. Files outside
                                            // every range are added on their own.
                                            if (have) {
                                                int selectIndex = -1;
                                                // Groups are matched by identical min and max among
                                                // type-13 entries already in the list, including
                                                // those created for earlier folders.
                                                for(int i = 0; i < streamVideoList.size(); i++) {
                                                    CamoramaEntity camoramaEntity = streamVideoList.get(i);
                                                    if (camoramaEntity.getType() == 13) {
                                                        int tmpVideoMin = camoramaEntity.getFolderMin();
                                                        int tmpVideoMax = camoramaEntity.getFolderMax();
                                                        if (tmpVideoMin == videoMin && tmpVideoMax == videoMax) {
                                                            selectIndex  = i;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // No group exists yet for this range, so one is
                                                // created with the file as its first child and takes
                                                // that file's shooting time.
                                                if (selectIndex == -1) {
                                                    CamoramaEntity packageGallery = new CamoramaEntity();
                                                    CamoramaEntity child = new CamoramaEntity();
                                                    child.setType(12);
                                                    child.setName(videoName);
                                                    child.setFolder(folderName);
                                                    child.setSize(lVideoSize);
                                                    child.setShootingTime(sysVideoTime);
                                                    packageGallery.getChildList().add(0, child);
                                                    packageGallery.setType(13);
                                                    packageGallery.setFolderMin(videoMin);
                                                    packageGallery.setFolderMax(videoMax);
                                                    packageGallery.setShootingTime(sysVideoTime);
                                                    streamVideoList.add(packageGallery);
                                                } else {
                                                    CamoramaEntity packageGallery = streamVideoList.get(selectIndex);
                                                    CamoramaEntity child  = new CamoramaEntity();
                                                    child.setType(12);
                                                    child.setName(videoName);
                                                    child.setFolder(folderName);
                                                    child.setSize(lVideoSize);
                                                    child.setShootingTime(sysVideoTime);
                                                    // The group's shooting time is overwritten by each
                                                    // file added, so it ends up with the time of the
                                                    // last in-range file parsed. The new child goes to
                                                    // the front of the child list.
                                                    packageGallery.setShootingTime(sysVideoTime);
                                                    packageGallery.getChildList().add(0, child);
                                                    streamVideoList.set(selectIndex, packageGallery);
                                                }
                                            } else {
                                                CamoramaEntity camoramaEntity = new CamoramaEntity();
                                                camoramaEntity.setType(12);
                                                camoramaEntity.setName(videoName);
                                                camoramaEntity.setFolder(folderName);
                                                camoramaEntity.setSize(lVideoSize);
                                                camoramaEntity.setShootingTime(sysVideoTime);
                                                streamVideoList.add(camoramaEntity);
                                            }
                                        } else {
                                            CamoramaEntity camoramaEntity = new CamoramaEntity();
                                            camoramaEntity.setType(12);
                                            camoramaEntity.setName(videoName);
                                            camoramaEntity.setFolder(folderName);
                                            camoramaEntity.setSize(lVideoSize);
                                            camoramaEntity.setShootingTime(sysVideoTime);
                                            streamVideoList.add(camoramaEntity);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            mutex.unlock();
        }
        return streamVideoList;
    }

    /**
     * Reads index ranges from the camera. Lines containing "JPG" are converted with type 14 and
     * lines containing "MP4" with type 15, after the marker text is removed. Lines with neither
     * marker, and lines that converIndex rejects with null, are skipped.
     */
    private List<IndexEntity> GetIndexList() {
        List<IndexEntity> indexList = new ArrayList<IndexEntity>();
        mutex.lock();
        if (libCamo.GetIndexList(CameraConnection.shortConn)) {
            String result = libCamo.WaitCmd(CameraConnection.shortConn);
            mutex.unlock();
            if (isUsbMode(result)) {
                objResult = "-254";
            } else if (result != null) {
                String[] indexArr = result.split("\n");
                if (indexArr.length > 0) {
                    for(int i = 0; i < indexArr.length; i++) {
                        String item = indexArr[i];
                        if (item != null) {
                            if (item.contains("JPG")) {
                                item = item.replaceAll("JPG", "");
                                IndexEntity imageEntity = Utils.converIndex(item, 14);
                                if (imageEntity != null) {
                                    indexList.add(imageEntity);
                                    // continue keeps an accepted JPG line from also being tested
                                    // for MP4. A JPG line that converIndex rejects falls through
                                    // to the MP4 check with "JPG" already stripped.
                                    continue;
                                }
                            }
                            if (item.contains("MP4")) {
                                item = item.replaceAll("MP4", "");
                                IndexEntity videoEntity = Utils.converIndex(item, 15);
                                if (videoEntity != null) {
                                    indexList.add(videoEntity);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            mutex.unlock();
        }
        return indexList;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // After a connected run, objResult is the grouped entity list when state is SUCCESS, and
        // the "-254" marker when state is ERROR.
        if (mActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        } else if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).taskResult(getClass().getSimpleName(), state, objResult);
        }
    }
}
