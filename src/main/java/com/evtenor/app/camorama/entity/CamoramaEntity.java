/*
 * Serializable model of one gallery item: a single image or video, or a folder that groups child
 * items in childList. The int type, set to one of the constants below, decides how the name and
 * download path are derived, and folder types take their name from the first child. Path getters
 * pass the name, sometimes prefixed with the shooting time, to Utils to build local file and
 * thumbnail locations. UI state such as selection, click count and maximum speed is kept alongside
 * the media data.
 */
package com.evtenor.app.camorama.entity;

import android.util.Log;

import com.evtenor.app.camorama.general.Utils;

import java.io.Serializable;
import java.util.ArrayList;

public class CamoramaEntity implements Serializable {

    /**
     * Source tags that tell locally loaded files apart from videos read from the camera.
     */
    public static final String DATA_TYPE_LOCAL_FILE = "local_video";              //文件加载
    public static final String DATA_TYPE_CAMERA_VIDEO = "camera_video";           //摄像头中视频

    /**
     * Values for type; the two folder values make getName delegate to the first child.
     */
    public static final int IMAGE = 10;
    public static final int IMAGE_FOLDER = 11;
    public static final int VIDEO = 12;
    public static final int VIDEO_FOLDER = 13;

    public static final int INDEX_IMAGE = 14;
    public static final int INDEX_VIDEO = 15;
    private static final long serialVersionUID = 1L;
    private int type;
    private String name;
    private String folder;
    private long size;
    private long shootingTime;
    private String videoTime;
    private boolean isCheck = false;
    /**
     * Cached by getFolderCount and returned when childList is empty, so it keeps the last non-zero
     * count seen, or 0 if there never was one.
     */
    private int folderCount = 0;
    private ArrayList<CamoramaEntity> childList;
    private int clickCount = 0;
    private int folderMin;
    private int folderMax;
    private float speedMax = 0;
    private boolean isSpeedMax = false;

    public CamoramaEntity() {
        childList = new ArrayList<CamoramaEntity>();
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public boolean isSpeedMax() {
        return isSpeedMax;
    }

    /**
     * Overloaded with the float setter below: a boolean argument lands here, while int or float
     * arguments widen to the float version.
     */
    public void setSpeedMax(boolean isSpeedMax) {
        this.isSpeedMax = isSpeedMax;
    }

    public float getSpeedMax() {
        return speedMax;
    }

    public void setSpeedMax(float speedMax) {
        Log.d("MaxSpeed", "file " + name + " max speed " + speedMax);
        this.speedMax = speedMax;
    }

    /**
     * Shows nothing for zero clicks and the count as text otherwise, e.g. 3 gives "3".
     */
    public String getClickCountString() {
        return ((clickCount == 0) ? "" : (clickCount + ""));
    }

    public int getFolderMax() {
        return folderMax;
    }

    public void setFolderMax(int folderMax) {
        this.folderMax = folderMax;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        // Folder entries need at least one child, otherwise get(0) throws
        // IndexOutOfBoundsException.
        if (type == IMAGE_FOLDER) {
            return childList.get(0).getName();
        } else if (type == VIDEO_FOLDER) {
            return childList.get(0).getName();
        } else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getShootingTime() {
        return shootingTime;
    }

    public String getShootingDate() {
        return Utils.getSortTime(shootingTime);
    }

    public void setShootingTime(long shootingTime) {
        this.shootingTime = shootingTime;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public void setVideoDuration(String time) {
        videoTime = time;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    /**
     * Returns the live child count and stores it in folderCount; with no children it falls back to
     * that stored value.
     */
    public int getFolderCount() {
        if (childList != null && childList.size() > 0) {
            folderCount = childList.size();

        } else {
            return folderCount;
        }
        return childList.size();
    }

    public int getFolderMin() {
        return folderMin;
    }

    public void setFolderMin(int folderMin) {
        this.folderMin = folderMin;
    }

    public ArrayList<CamoramaEntity> getChildList() {
        return childList;
    }

    public String getFilePath() {
        return Utils.getFilePath(name);
    }

    public String getShareVidePath() {
        return Utils.getShareVidePath(name);
    }

    public String getShootThumbPath() {
        return Utils.getThumbPath(name);
    }

    public String getThumbPath() {
        return Utils.getThumbPath(name);
    }

    public String getCameraThumbFile() {

        return Utils.getCameraThumbPath(name, shootingTime);

    }


    /**
     * The shooting time digits are prepended to the name, e.g. 1700 and a.mp4 give 1700a.mp4, so
     * two items with the same name but different times pass different names to Utils.
     */
    public String getCamearLocalFile() {

        return Utils.getFilePath(shootingTime + name);

    }


    public String getCamearLocalThumbFile() {

        return Utils.getThumbPath(shootingTime + name);
    }

    /**
     * Builds a relative path from type, folder and the name field itself rather than getName:
     * VIDEO gives video/<folder>/<name>, while IMAGE and every other type, folders included, give
     * image/<folder>/<name>; e.g. VIDEO, f, a.mp4 gives video/f/a.mp4.
     */
    public String getDowanloadName() {
        String name = null;
        if (type == IMAGE) {

            name = "image/" + folder + "/" + this.name;
        } else if (type == VIDEO) {
            name = "video/" + folder + "/" + this.name;

        } else {
            name = "image/" + folder + "/" + this.name;
        }
        return name;
    }
}
