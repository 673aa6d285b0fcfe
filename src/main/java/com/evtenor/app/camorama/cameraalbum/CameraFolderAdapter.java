/*
 * Adapter for the album grid that binds each CamoramaEntity to a square tile showing its
 * thumbnail, shooting time, video length, download and speed-max markers, and a check badge. Tile
 * clicks go back to CameraAlbumFolderActivity. In selection mode, a click flips the entry's check
 * flag and copies it onto same-named entries in the activity's shown list. Otherwise, it stores
 * the entry's name in Constants.CLICK_SAVE_CAMORA_FOLDER, redraws so that tile gets the red
 * border, and opens the detail screen. Data arrives through setData.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mylog;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraFolderAdapter extends BaseAdapter{
    private final int numColumns = 4;
    private List<CamoramaEntity> fileList = new ArrayList<CamoramaEntity>();
    private CameraAlbumFolderActivity cameraAlbumFolderActivity;
    private int border_red;
    private int width;
    public CameraFolderAdapter(CameraAlbumFolderActivity cameraAlbumFolderActivity) {
        this.cameraAlbumFolderActivity = cameraAlbumFolderActivity;
        border_red = ContextCompat.getColor(cameraAlbumFolderActivity,R.color.red);
        // Square tile side for 4 columns, with 2 taken for each of the 3 gaps. A 1080-wide screen
        // gives (1080 - 6) / 4 = 268 after integer division.
        width = (Constants.SCREEN_WIDTH - 2*(numColumns - 1))/numColumns;
    }
    @Override
    public int getCount() {
        if(fileList != null) {
            return fileList.size();
        }
        return 0;
    }

    @Override
    public CamoramaEntity getItem(int position){
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final FolderHolder holder;
        // A new view is inflated, forced to the square size, and its child views are cached in a
        // FolderHolder tag; a recycled view reuses that holder.
        if (convertView == null) {
            convertView = cameraAlbumFolderActivity.getLayoutInflater().inflate(R.layout.camera_folder_adapter, null, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(width, width)); // 重新设置条目的宽与高
            holder = new FolderHolder();
            holder.item_border = (RelativeLayout) convertView.findViewById(R.id.item_border);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.video_div = (RelativeLayout) convertView.findViewById(R.id.video_div);
            holder.video_time = (TextView) convertView.findViewById(R.id.video_duration);
            holder.check_count = (TextViewEx) convertView.findViewById(R.id.check_count);
            holder.download_view = (ImageView) convertView.findViewById(R.id.download_btn);
            holder.bottom_icon = (RelativeLayout) convertView.findViewById(R.id.bottom_icon);
            holder.top_shooting_time = (TextView) convertView.findViewById(R.id.top_shooting_time);
            holder.speed_max_icon = (RelativeLayout) convertView.findViewById(R.id.speed_max_icon);
            holder.gps_speed_max = (TextView) convertView.findViewById(R.id.gps_speed_max);
            convertView.setTag(holder);
        } else {

            holder = (FolderHolder) convertView.getTag();
        }
        final CamoramaEntity file = getItem(position);
        Mylog.e("position:"+position +"    Constants.CLICK_SAVE_CAMORA_FOLDER:"+Constants.CLICK_SAVE_CAMORA_FOLDER+"    file.getName():"+file.getName());
        // Only tiles whose name equals the last clicked name get the red border, so every tile
        // sharing that name is highlighted.
        if (Constants.CLICK_SAVE_CAMORA_FOLDER.equals(file.getName())) {
            holder.item_border.setBackgroundColor(border_red);
        }else{
            holder.item_border.setBackgroundColor(Color.TRANSPARENT);
        }

        File cacheFile = new File(file.getCamearLocalFile());
        // The download marker is visible only while no local copy exists as a regular file.
        if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
            holder.download_view.setVisibility(View.GONE);
        }else{
            holder.download_view.setVisibility(View.VISIBLE);
        }
        holder.top_shooting_time.setText(Utils.getPMTime(file.getShootingTime()));

        // The non-video branch hides video_div and clears its text, so a recycled tile shows no
        // leftover duration.
        if (file.getType() == 12) {
            holder.video_div.setVisibility(View.VISIBLE);
            holder.video_time.setText(file.getVideoTime());
            holder.bottom_icon.setBackgroundResource(R.mipmap.list_video);
        }else{
            holder.video_div.setVisibility(View.GONE);
            holder.video_time.setText("");
        }
        // The thumbnail is read from its file on every bind; when Utils.getFile returns null,
        // default_list is shown instead.
        Bitmap bitmap = Utils.getFile(file.getCameraThumbFile());
        if (bitmap != null) {
            holder.image.setImageBitmap(bitmap);
        } else {
            holder.image.setImageResource(R.mipmap.default_list);
        }
        if (file.isCheck()) {
            holder.check_count.setVisibility(View.VISIBLE);
        } else {
            holder.check_count.setVisibility(View.GONE);
        }
        holder.speed_max_icon.setVisibility(file.isSpeedMax()?View.VISIBLE:View.GONE);
        // A new listener is attached on every bind so it refers to this position's entity and
        // holder.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraAlbumFolderActivity.isSelectClick()) {
                    // The badge is flipped directly on the holder without a redraw. The loop then
                    // sets the same flag on every shown entry with this name, which matters when
                    // that list holds distinct objects with equal names.
                    boolean isCheck =file.isCheck();
                    if (isCheck) {
                        holder.check_count.setVisibility(View.GONE);
                    } else {
                        holder.check_count.setVisibility(View.VISIBLE);
                    }
                    file.setCheck(!isCheck);
                    List<CamoramaEntity> fileList = cameraAlbumFolderActivity.getFileListShow();
                    if(fileList != null) {
                        for (int a = 0; a < fileList.size(); a++) {
                            if (fileList.get(a).getName().equals(file.getName())) {
                                fileList.get(a).setCheck(!isCheck);
                            }
                        }
                    }

                } else {
                    // The name is stored before notifyDataSetChanged so the redraw moves the red
                    // border to this tile before the detail screen opens.
                    Constants.CLICK_SAVE_CAMORA_FOLDER = file.getName();
                    notifyDataSetChanged();
                    cameraAlbumFolderActivity.showFileDetail(file);
                }
            }
        });
        return convertView;
    }

    public static class FolderHolder {
        RelativeLayout item_border;
        ImageView image;
        RelativeLayout video_div;
        TextView video_time;
        TextViewEx check_count;
        ImageView download_view;
        RelativeLayout bottom_icon;
        TextView top_shooting_time;
        RelativeLayout speed_max_icon;
        TextView gps_speed_max;
    }

    /**
     * A null list is ignored and the previous data stays; otherwise the adapter keeps the caller's
     * list object itself.
     */
    public void setData(List<CamoramaEntity> list){
        if(list != null) {
            this.fileList = list;
            notifyDataSetChanged();
        }
    }

    public List<CamoramaEntity> getData(){
       return fileList;
    }



}
