/*
 * A pull-to-refresh grid of camera folders that the hosting CameraAlbumFolderActivity owns and
 * drives. The activity holds the shown list of CamoramaEntity items, and this view reads it
 * through getFileListShow to clear selection, mark the fastest entry and push data into the grid
 * adapter. Header and footer pulls are passed back to the activity. The activity's own handler
 * does the loading, and this view only ends the refresh animations.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.PullToRefreshView;
import com.evtenor.app.camorama.general.TextViewEx;

import java.util.List;

public class FolderListView extends RelativeLayout implements
        PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    private GridView gridView;
    private TextViewEx nodate;
    public PullToRefreshView refreshView;
    private CameraFolderAdapter cameraFolderAdapter;

    private CameraAlbumFolderActivity parentActivity;

    /**
     * The context is cast to CameraAlbumFolderActivity, so inflating this view anywhere else fails
     * with a ClassCastException.
     */
    public FolderListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.parentActivity = (CameraAlbumFolderActivity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.frag_camera_album_item_folder, this);
        init();
    }

    public FolderListView(Context context) {
        super(context);

        this.parentActivity = (CameraAlbumFolderActivity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.frag_camera_album_item_folder, this);
        init();
    }

    /**
     * The inflate in the constructor must come first, because every findViewById here looks inside
     * the inflated layout.
     */
    private void init() {
        nodate = (TextViewEx) findViewById(R.id.nodate);
        refreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
        refreshView.setbTextColorGray(true);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setOnHeaderRefreshListener(this);

        gridView = (GridView) findViewById(R.id.grid_view);
        cameraFolderAdapter = new CameraFolderAdapter(parentActivity);
        gridView.setAdapter(cameraFolderAdapter);
    }


    /**
     * Leaving select mode clears every check mark. Entering it keeps the current marks. Either
     * way, the grid is rebuilt.
     */
    public void changeSelect(boolean bSelect) {
        if (!bSelect) {
            List<CamoramaEntity> list = parentActivity.getFileListShow();
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setCheck(false);
            }
        }
        notifyDataChanged();
    }

    /**
     * Clears the flag on every entry, then marks only the first entry with the strictly greatest
     * speed. For example, speeds [2.0, 5.0, 5.0] mark index 1, because index 2 is not greater than
     * 5.0. If no speed is above 0, nothing is marked. The grid is not refreshed here.
     */
    public void markSpeedMax() {
        List<CamoramaEntity> fileList = parentActivity.getFileListShow();
        int max = 0;
        float fSpeed = 0;

        for (int i = 0; i < fileList.size(); i++) {
            CamoramaEntity entity = fileList.get(i);
            entity.setSpeedMax(false);
            float speed = entity.getSpeedMax();

            if (speed > fSpeed) {
                max = i;
                fSpeed = speed;
            }

        }

        if (fSpeed > 0) {
            fileList.get(max).setSpeedMax(true);
        }
    }

    public void notifyDataChanged() {
        List<CamoramaEntity> mList = parentActivity.getFileListShow();
        // A null list leaves both the grid and the empty-state text as they were. An empty list
        // shows the empty-state text.
        if (mList != null) {
            if (mList.size() > 0)
                nodate.setVisibility(View.GONE);
            else
                nodate.setVisibility(View.VISIBLE);
            cameraFolderAdapter.setData(mList);
        }
    }

    /**
     * Redraws the rows without replacing the data, so thumbnails that finished loading appear.
     */
    public void refreshThumb() {
        cameraFolderAdapter.notifyDataSetChanged();
    }



    public List<CamoramaEntity> getData() {
        return cameraFolderAdapter.getData();
    }


    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // The saved folder value is cleared before the activity reloads.
        Constants.CLICK_SAVE_CAMORA_FOLDER = "";

        parentActivity.onHeaderRefresh();
        // Completion is signalled right after the call returns, so the header spinner does not
        // wait for any work the activity does later. The footer is then made visible so more items
        // can be paged in.
        refreshView.onHeaderRefreshComplete();
        refreshView.setFooterViewVisibility(VISIBLE);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        parentActivity.onFooterRefresh();
        refreshView.onFooterRefreshComplete();
    }
}
