/*
 * Shows the parent album fragment's edited-video list as a sticky-header grid with
 * pull-to-refresh, and runs select, delete and merge on it. Every list operation reads
 * parent.editVideoFileList, the list shared with the fragment, and uses each entity's check flag
 * as the selection. It also uses MainActivity's isSelectClick flag, title and delete/merge bar.
 * initList rebuilds the adapter and rebinds the data, while reloadList only rebinds. Delete is
 * two-step: deleteSelectFiles asks for confirmation and doDelete does the work.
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

public class EditVideoListView extends RelativeLayout implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	
	private StickyGridHeadersGridView stickyGridHeaders;
	
	
	private MainActivity mainActivity;
	private TextViewEx nodate;
	public PullToRefreshView refreshView;
	public GridLocalListAdapter localListAdapter;
	private FragmentAlbum parent;
	private Context mContext;
	public EditVideoListView(Context context, FragmentAlbum parent) {
		super(context);
		this.parent = parent;
		// The context is cast here, so this view must be created with a MainActivity or
		// construction fails.
		mainActivity = (MainActivity)context;
		mContext = context;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.frag_camera_album_item, this);
		init();
	}

	private void init() {
		nodate = (TextViewEx) findViewById(R.id.nodate);
		
		refreshView =  (PullToRefreshView) findViewById(R.id.refresh_view);
		refreshView.setbTextColorGray(true);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		// The footer is hidden, and onFooterRefresh only ends the refresh, so only the header pull
		// does any work.
		refreshView.setFooterViewVisibility(View.INVISIBLE);
		stickyGridHeaders = (StickyGridHeadersGridView) findViewById(R.id.grid_view);
		
		localListAdapter = new GridLocalListAdapter(mainActivity, parent,2);
		stickyGridHeaders.setAdapter(localListAdapter);
		
		// initList replaces the adapter that was just set, so the list starts bound to a fresh
		// adapter.
		initList();
	}
	public void changeSelect(boolean show){
		if(show){
			mainActivity.showDeleteAndMerge(true);
		}else{
			// Leaving select mode unchecks every entity, so no selection survives into the next
			// session.
			for(int i = 0;i < parent.editVideoFileList.size();i++){
				parent.editVideoFileList.get(i).setCheck(false);
			}
			mainActivity.showDeleteAndMerge(false);
		}
		
		initList();
	}
	public void refreshView() {
		initList();
	}
	
	public void initList() {
		// This ends any pending header refresh, so a pull that was sent to the parent stops
		// spinning once the list is rebuilt here.
		refreshView.onHeaderRefreshComplete();
		stickyGridHeaders.setVisibility(View.VISIBLE);
		localListAdapter = new GridLocalListAdapter(mainActivity, parent,2);
		stickyGridHeaders.setAdapter(localListAdapter);
		
		setData(parent.editVideoFileList);
	}
	public void refreshThumb() {
		reloadList();
	}
	public void reloadList() {
		setData(parent.editVideoFileList);
	}
	public void setData(List<CamoramaEntity> list) {
		// A null list leaves the grid and the empty-state text unchanged. An empty list shows the
		// empty-state text.
		if(list != null) {
			if(list.size() > 0) {
				nodate.setVisibility(View.GONE);
			}
			else {
				nodate.setVisibility(View.VISIBLE);
			}
			localListAdapter.setData(list);
		}
	}
	
	public List<CamoramaEntity> getData(){
		return localListAdapter.getData();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		Constants.CLICK_SAVE_EDIT = "";
		// In select mode a pull is ended at once. Otherwise message 1010 goes to the parent, and
		// the spinner keeps running until onHeaderRefreshComplete is called, as initList does.
		if(mainActivity.isSelectClick){
			refreshView.onHeaderRefreshComplete();
		}else{	
			parent.sendEmptyMessage(1010);
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshView.onFooterRefreshComplete();
	}
	
	public void deleteSelectFiles(){
		boolean isOnly = true;
		List<CamoramaEntity> mList = new ArrayList<CamoramaEntity>();
		
		for(int i = 0;i < parent.editVideoFileList.size();i++) {
			if(parent.editVideoFileList.get(i).isCheck()){
				mList.add(parent.editVideoFileList.get(i));
				
				// The scan stops at the second checked entity, because it only needs to tell one
				// file from several. With checks at indices 0, 3 and 5 it stops at index 3 with
				// two items, and isOnly becomes false.
				if(mList.size() > 1) {
					isOnly = false;
					break;
				}
			}
		}
		if(mList.size() > 0) {
			if(mContext instanceof MainActivity) {
				if(isOnly) {
					((MainActivity) mContext).showDeleteAlbumPopupWIndow(parent.editVideoView, mContext.getResources().getString(R.string.delete_this_file));
				}else {
					((MainActivity) mContext).showDeleteAlbumPopupWIndow(parent.editVideoView, mContext.getResources().getString(R.string.delete_these_files));
				}
			}else  if(mContext instanceof LocalPictureActivity){
				if(isOnly) {
					((LocalPictureActivity) mContext).showDeleteAlbumPopupWindow(parent.editVideoView, mContext.getResources().getString(R.string.delete_this_file));
				}else {
					((LocalPictureActivity) mContext).showDeleteAlbumPopupWindow(parent.editVideoView, mContext.getResources().getString(R.string.delete_these_files));
				}
			}
		}else {
			// With nothing checked, select mode is left instead of showing the delete prompt.
			mainActivity.isSelectClick = false;
			mainActivity.title.setSelectText(mainActivity.getString(R.string.title_select));
			mainActivity.showDeleteAndMerge(false);
		}
	}
	
	public void doDelete() {
		mainActivity.showDeleteAndMerge(false);
		List<CamoramaEntity> mList = new ArrayList<CamoramaEntity>();
		for (int i = 0;i < parent.editVideoFileList.size();i++) {
			if(parent.editVideoFileList.get(i).isCheck()){
				mList.add(parent.editVideoFileList.get(i));
			}
		}
		// The checked entities are collected before their flags are cleared below. Clearing first
		// would hand the task an empty list.
		parent.removeMessages(14);
		new DeleteLocalFileTask(mContext, parent.mHandler, mList).execute();
		mainActivity.isSelectClick = false;
		mainActivity.title.setSelectText(mainActivity.getString(R.string.title_select));
		for (int i = 0;i < parent.editVideoFileList.size();i++) {
			parent.editVideoFileList.get(i).setCheck(false);
		}
	}
	public void doMerge() {
		mainActivity.showDeleteAndMerge(false);
		List<CamoramaEntity> mList = new ArrayList<CamoramaEntity>();
		for (int i = 0;i < parent.editVideoFileList.size();i++) {
			CamoramaEntity entity  = parent.editVideoFileList.get(i);
			if(entity.isCheck() && entity.getName() != null){
				// The condition is indexOf > 0, so ".mp4" must appear after the first character.
				// "a.MP4" matches at index 1, and so does "x.mp4.bak".
				if(entity.getName().toLowerCase().indexOf(".mp4") > 0) {
					mList.add(entity);
				}
			}
		}
		parent.removeMessages(14);
		mainActivity.isSelectClick = false;
		mainActivity.title.setSelectText(mainActivity.getString(R.string.title_select));
		for (int i = 0;i < parent.editVideoFileList.size();i++) {
			parent.editVideoFileList.get(i).setCheck(false);
		}
		// mList may be empty when no checked entity has an .mp4 name. It is still passed to merge.
		mainActivity.merge(mList,Constants.PATH_SHARE_VIDEO);
	}
}
