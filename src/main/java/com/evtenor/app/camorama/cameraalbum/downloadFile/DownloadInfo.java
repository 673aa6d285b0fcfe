/*
 * Holds one queued camera file copied from a CamoramaEntity, plus per-download state in fail,
 * progressFloat and speed. Its path methods build the camera-side name and the local file,
 * thumbnail and temp paths from name, folder_name and create_time.
 */
package com.evtenor.app.camorama.cameraalbum.downloadFile;

import android.widget.ImageView;

import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Utils;

public class DownloadInfo {
    public int id;
    public String name;
    public String name_thumb;
    public String deviceId;
    public String state;
    public long size;// 尺寸
    public String video_time;// 视频时间戳
    public long create_time;// 创建日期
    public int type;
    public String folder_name;
    public boolean fail = false;
    public ImageView imageview;
    public float progressFloat;
    public float speed;

    public DownloadInfo() {
    }

    public DownloadInfo(CamoramaEntity camorama, ImageView imageview) {
        type = camorama.getType();
        name = camorama.getName();
        name_thumb = camorama.getThumbPath();
        size = camorama.getSize();
        video_time = camorama.getVideoTime();
        create_time = camorama.getShootingTime();
        folder_name = camorama.getFolder();
        this.imageview = imageview;
    }

    /**
     * Type 12 maps to video/ and any other type to image/; type 12 in folder A named b gives
     * video/A/b.
     */
    public String getDowanloadName() {
        if (type == 10) {
            return "image/" + folder_name + "/" + name;
        }
        if (type == 12) {
            return "video/" + folder_name + "/" + name;
        }
        return "image/" + folder_name + "/" + name;
    }

    public String getCameraThumbPath() {
        return Utils.getCameraThumbPath(name, create_time);
    }

    /**
     * The local file and thumbnail paths are keyed by create_time and name joined as text; 123 and
     * x.jpg give 123x.jpg.
     */
    public String getLocalFilePath() {
        return Utils.getFilePath(create_time + name);
    }

    public String getLocalFileThumbPath() {
        return Utils.getThumbPath(create_time + name);
    }

    public String getDownloadTmpPath() {
        return Utils.getDownloadTmpPath(name, "" + create_time);
    }
}
