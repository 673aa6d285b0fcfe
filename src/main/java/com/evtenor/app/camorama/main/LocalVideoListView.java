/*
 * Grid of local album videos that shows and edits its parent FragmentAlbum's localVideoFileList
 * instead of keeping its own list. initList builds a new adapter and loads that list, while
 * reloadList loads it into the current adapter; both show a no-data label when the list is empty.
 * Selection uses each entity's check flag: deleteSelectFiles asks the host activity to confirm,
 * doDelete runs DeleteLocalFileTask on the checked entries, and doMerge passes them to
 * MainActivity.merge. doDelete and doMerge then clear every flag and leave select mode. A header
 * pull asks the parent to reload with message 1010, except in select mode.
 */
package com.evtenor.app.camorama.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.LocalPictureActivity;
import com.evtenor.app.camorama.cameraalbum.stickygridheaders.GridLocalListAdapter;
import com.evtenor.app.camorama.cameraalbum.stickygridheaders.StickyGridHeadersGridView;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.PullToRefreshView;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.localtask.DeleteLocalFileTask;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoListView extends RelativeLayout implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	public PullToRefreshView refreshView;
	private TextViewEx nodate;
	private StickyGridHeadersGridView stickyGridHeadersGridView;
	public GridLocalListAdapter localListAdapter;
	private FragmentAlbum parent;
	private MainActivity mainActivity;
	private Context context;

	public LocalVideoListView(Context context, FragmentAlbum parent) {
		super(context);
		this.parent = parent;
		// The context must be a MainActivity; otherwise the cast throws ClassCastException.
		mainActivity = (MainActivity) context;
		this.context = context;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates into this layout, so the XML views become children that init() can find with
		// findViewById.
		inflater.inflate(R.layout.frag_camera_album_item, this);

		init();
	}

	private void init() {

		nodate = (TextViewEx) findViewById(R.id.nodate);

		refreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
		refreshView.setbTextColorGray(true);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		// The footer is hidden, and onFooterRefresh only closes its indicator, so there is no
		// paging.
		refreshView.setFooterViewVisibility(View.INVISIBLE);

		stickyGridHeadersGridView = (StickyGridHeadersGridView) findViewById(R.id.grid_view);
		localListAdapter = new GridLocalListAdapter(mainActivity, parent, 1);
		stickyGridHeadersGridView.setAdapter(localListAdapter);
		
		initList();
	}

	/**
	 * Passing true shows the delete and merge controls; passing false first unchecks every entry
	 * and hides them. In both cases the grid is rebuilt so the checkboxes redraw.
	 */
	public void changeSelect(boolean isSelect) {

		if (isSelect) {
			mainActivity.showDeleteAndMerge(true);
		} else {//全部未选
			for (int nCount = 0; nCount < parent.localVideoFileList.size(); nCount++) {
				parent.localVideoFileList.get(nCount).setCheck(false);
			}
			mainActivity.showDeleteAndMerge(false);
		}
		initList();
	}

	public void refreshView() {
		initList();
	}

	public void initList() {
		// Ends any running pull-to-refresh before the grid is rebuilt.
		refreshView.onHeaderRefreshComplete();
		stickyGridHeadersGridView.setVisibility(View.VISIBLE);
		// Each call replaces the adapter with a new one.
		localListAdapter = new GridLocalListAdapter(mainActivity, parent, 1);
		stickyGridHeadersGridView.setAdapter(localListAdapter);
		
		setData(parent.localVideoFileList);
	}

	public void refreshThumb() {
		reloadList();
	}

	public void reloadList() {
		setData(parent.localVideoFileList);
	}

	/**
	 * A null list leaves both the label and the adapter untouched. An empty list shows the no-data
	 * label and is still passed to the adapter.
	 */
	public void setData(List<CamoramaEntity> localList) {
		if (localList != null) {
			if (localList.size() > 0) {
				nodate.setVisibility(View.GONE);
			} else {
				nodate.setVisibility(View.VISIBLE);
			}
			localListAdapter.setData(localList);
		}
	}

	public List<CamoramaEntity> getData() {
		return localListAdapter.getData();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Clears the shared CLICK_SAVE_LOCAL value on every pull.
		Constants.CLICK_SAVE_LOCAL = "";
		// In select mode a pull only ends its indicator, so no reload happens while items are
		// checked.
		if (mainActivity.isSelectClick) {
			refreshView.onHeaderRefreshComplete();
		} else {
			parent.sendEmptyMessage(1010);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		refreshView.onFooterRefreshComplete();

	}

	/**
	 * 询问是否删除选中的文件
	 */
	public void deleteSelectFiles() {

		// The scan stops once a second checked entry is found, so videoFileList holds at most two
		// items. It only decides between singular and plural wording and whether anything is
		// checked.
		List<CamoramaEntity> videoFileList = new ArrayList<CamoramaEntity>();
		boolean bIsSingle = true;
		for (int nCount = 0; nCount < parent.localVideoFileList.size(); nCount++) {
			if (parent.localVideoFileList.get(nCount).isCheck()) {
				videoFileList.add(parent.localVideoFileList.get(nCount));
				if (videoFileList.size() > 1) {
					bIsSingle = false;
					break;
				}
			}
		}
		if (videoFileList.size() > 0) {
			// The confirmation is shown by whichever activity hosts the view; any other context
			// type gets no prompt.
			if (context instanceof MainActivity) {

				if (bIsSingle == true) {
					((MainActivity) context).showDeleteAlbumPopupWIndow(
							parent.localVideoView, context.getResources()
									.getString(R.string.delete_this_file));
				} else {
					((MainActivity) context).showDeleteAlbumPopupWIndow(
							parent.localVideoView, context.getResources()
									.getString(R.string.delete_these_files));
				}
			} else if (context instanceof LocalPictureActivity) {

				if (bIsSingle == true) {
					((LocalPictureActivity) context).showDeleteAlbumPopupWindow(
							parent.localVideoView, context.getResources()
									.getString(R.string.delete_this_file));
				} else {
					((LocalPictureActivity) context).showDeleteAlbumPopupWindow(
							parent.localVideoView, context.getResources()
									.getString(R.string.delete_these_files));
				}
			}

		} else {
			// Nothing is checked, so the code leaves select mode and hides the controls instead of
			// prompting.
			mainActivity.isSelectClick = false;
			mainActivity.title.setSelectText(mainActivity
					.getString(R.string.title_select));
			mainActivity.showDeleteAndMerge(false);
		}
	}

	/**
	 * 确认删除
	 */
	public void doDelete() {

		mainActivity.showDeleteAndMerge(false);

		// Collects every checked entry, unlike the capped scan in deleteSelectFiles.
		List<CamoramaEntity> videoFileList = new ArrayList<CamoramaEntity>();
		for (int nCount = 0; nCount < parent.localVideoFileList.size(); nCount++) {
			if (parent.localVideoFileList.get(nCount).isCheck()) {
				videoFileList.add(parent.localVideoFileList.get(nCount));
			}
		}
		// Drops any pending message 14 on the parent before the deletion starts.
		parent.removeMessages(14);
		// The task reports to parent.mHandler; this view does not reload the grid itself.
		new DeleteLocalFileTask(context, parent.mHandler, videoFileList)
				.execute();

		mainActivity.isSelectClick = false;
		mainActivity.title.setSelectText(mainActivity.getString(R.string.title_select));
		// Unchecks every entry once the task has been launched, ending the selection.
		for (int nCount = 0; nCount < parent.localVideoFileList.size(); nCount++) {
			parent.localVideoFileList.get(nCount).setCheck(false);
		}
	}

	public void doMerge() {

		mainActivity.showDeleteAndMerge(false);

		List<CamoramaEntity> videoFileList = new ArrayList<CamoramaEntity>();
		for (int nCount = 0; nCount < parent.localVideoFileList.size(); nCount++) {
			
			CamoramaEntity entity = parent.localVideoFileList.get(nCount);
			
			if (entity.isCheck()) {
				videoFileList.add(entity);
			}
		}
		parent.removeMessages(14);

		mainActivity.isSelectClick = false;
		mainActivity.title.setSelectText(mainActivity.getString(R.string.title_select));
		
		for (int nCount = 0; nCount < parent.localVideoFileList.size(); nCount++) {
			parent.localVideoFileList.get(nCount).setCheck(false);
		}
		
		// The merge call comes last, after select mode is reset, and gets the checked entries in
		// list order together with the album path.
		mainActivity.merge(videoFileList, Constants.PATH_ALBUM);
	}
	
}
