/*
 * A pull-to-refresh sticky-header grid for one album type, driven by the owning
 * CameraAlbumActivity. The type, 0, 1 or 2, decides which saved click value in Constants is
 * cleared on a pull-down, and it is passed to the activity so it reloads that album. The activity
 * later calls initList with the loaded files, which ends the header refresh and installs a new
 * adapter.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.stickygridheaders.GridListAdapter;
import com.evtenor.app.camorama.cameraalbum.stickygridheaders.StickyGridHeadersGridView;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.PullToRefreshView;
import com.evtenor.app.camorama.general.TextViewEx;

import java.util.List;

public class ListViewAlbumCamera extends RelativeLayout implements
        PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    private GridListAdapter listAdapter;
    private int albumType;
    private TextViewEx nodate;
    public PullToRefreshView refreshView;
    private CameraAlbumActivity cameraAlbumActivity;

    /**
     * The context is cast to CameraAlbumActivity, so this view works only inside that activity.
     */
    public ListViewAlbumCamera(Context context, int type) {
        super(context);
        this.albumType = type;
        cameraAlbumActivity = (CameraAlbumActivity) context;
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.frag_camera_album_item, this);

        nodate = (TextViewEx) findViewById(R.id.nodate);

        refreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
        refreshView.setbTextColorGray(true);
        refreshView.setOnFooterRefreshListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        // The footer starts hidden, and this class never shows it again.
        refreshView.setFooterViewVisibility(INVISIBLE);

        // The field is declared further down the class, but it is assigned here before any other
        // method uses it.
        stickyGridHeaders = (StickyGridHeadersGridView) findViewById(R.id.grid_view);
        listAdapter = new GridListAdapter(cameraAlbumActivity, albumType);
        stickyGridHeaders.setAdapter(listAdapter);
    }

    /**
     * Ends the header refresh that onHeaderRefresh left open. It then replaces the adapter with a
     * new one, so nothing from the previous adapter's state carries over to the new list.
     */
    public void initList(List<CamoramaEntity> fileList) {
        refreshView.onHeaderRefreshComplete();
        stickyGridHeaders.setVisibility(VISIBLE);
        listAdapter = new GridListAdapter(cameraAlbumActivity, albumType);
        stickyGridHeaders.setAdapter(listAdapter);

        setData(fileList);
    }

    public void setData(List<CamoramaEntity> fileList) {
        // A null list leaves the grid as it was. An empty list shows the empty-state text.
        if (fileList != null) {
            if (fileList.size() > 0)
                nodate.setVisibility(GONE);
            else
                nodate.setVisibility(VISIBLE);

            listAdapter.setData(fileList);
        }
    }

    public void refreshThumb() {
        listAdapter.notifyDataSetChanged();
    }

    public List<CamoramaEntity> getData() {
        return listAdapter.getData();
    }

    private StickyGridHeadersGridView stickyGridHeaders;

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Types other than 0, 1 and 2 clear nothing but still reach the branch below.
        if (albumType == 0) {
            Constants.CLICK_SAVE_CAMORA = "";
        } else if (albumType == 1) {
            Constants.CLICK_SAVE_LOCAL = "";
        } else if (albumType == 2) {
            Constants.CLICK_SAVE_EDIT = "";
        }

        // In select mode the refresh ends at once without reloading, which keeps the current
        // checks. Otherwise the activity is asked to reload, and the spinner keeps turning until
        // initList is called.
        if (cameraAlbumActivity.isSelectClick) {
            refreshView.onHeaderRefreshComplete();
        } else {
            cameraAlbumActivity.sendMessageByType(albumType);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Paging is not done here; the footer refresh is ended at once.
        refreshView.onFooterRefreshComplete();
    }
}
