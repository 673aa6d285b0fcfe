/*
 * Shows a paged list of recommended videos, fetched by WipetRecommendListTask and reported back
 * through do_result. do_result stores the page number, the ts value and the received list, then
 * posts message 103 to MainActivity; refreshView is what hands mList to the adapter. A header pull
 * restarts from page 1 with an empty ts, and a footer pull asks for the next page while hasMore is
 * true. Tapping a row either asks MainActivity to confirm a download or plays a local file that
 * has finished downloading.
 */
package com.evtenor.app.camorama.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.adapter.RecommendAdapter;
import com.evtenor.app.camorama.entity.RecommendInfo;
import com.evtenor.app.camorama.entity.RecommendInfoList;
import com.evtenor.app.camorama.general.PullToRefreshView;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetRecommendListTask;
import com.evtenor.app.camorama.playback.RecomendVideoShowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the list of recommended videos.
 */
public class FragmentRecommend extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener{


	/**
	 * Instance returned by getInstance, created on the first call and reused after that.
	 */
	private static FragmentRecommend newFragment;

	/**
	 * The main parent Activity
	 */
	private MainActivity mActivity;

	
	private RecommendAdapter mAdpter;
	public List<RecommendInfo> mList;
	private ListView mListView;
	
	/**
	 * Paging state from the last successful do_result; ts is passed unchanged into the next-page
	 * request.
	 */
	private boolean hasMore;
	private int pageNumber = 1;
	private String ts;
	private String imei;
	private PullToRefreshView refreshView;
	private View noDataView;

	public FragmentRecommend() {

	}

	/**
	 * Static method which is used to get the only instance of FragmentRecommend
	 */
	public static FragmentRecommend getInstance() {
		if (newFragment == null) {
			newFragment = new FragmentRecommend();
		}
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_menu_recommend, container, false);
		TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id from TelephonyManager is sent with every list request.
		imei = telephonyManager.getDeviceId();
		
		mListView = (ListView)view.findViewById(R.id.list_content);
		mAdpter = new RecommendAdapter(mActivity);
		// The adapter starts with an empty list so the ListView is usable before the first
		// response arrives.
		mAdpter.setData(new ArrayList<RecommendInfo>());
		mListView.setAdapter(mAdpter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			    
            @Override  
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
            	// position indexes mList, the list stored by the last successful do_result.
            	itemClick(mList.get(position));
            }
            
		});
		
		// Requests the first page with page 1 and an empty ts; the progress dialog covers the
		// wait, and do_result closes it.
		new WipetRecommendListTask(this,imei,1,"").execute();
		mActivity.showProgressDialog();
		
		refreshView = (PullToRefreshView) view.findViewById(R.id.refresh_view);
		refreshView.setbTextColorGray(true);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		
		noDataView = view.findViewById(R.id.no_date_view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (MainActivity) getActivity();
	}

	/**
	 * Handles the outcome of a list request. The progress dialog and both refresh indicators are
	 * closed in every case; on failure the no-data view stays visible and the paging state is
	 * unchanged.
	 */
	public void do_result(boolean succeed,RecommendInfoList info) {
		mActivity.closeProgressDialog();
		refreshView.onFooterRefreshComplete();
		refreshView.onHeaderRefreshComplete();
		noDataView.setVisibility(View.VISIBLE);
		if (succeed) {
			this.pageNumber = info.pageNumber;
			if(pageNumber > 0){
				noDataView.setVisibility(View.GONE);
			}
				
			// Assumes ten items per page: with totalCount 25, page 2 gives 25 > 20, so there is
			// more, while page 3 gives 25 > 30, so there is not.
			this.hasMore = info.totalCount > 10*info.pageNumber;
			this.ts = info.ts;
			// mList is replaced by the response's list, not appended to. The adapter is not
			// touched here.
			mList = info.mList;
			mActivity.sendEmptyMessage(103);
		} 
	}
	public void refreshView(){
		mAdpter.setData(mList);
    }

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		// With no further pages, the footer indicator is closed at once and no request is sent.
		if(!hasMore){
			refreshView.onFooterRefreshComplete();
		}else{
			// Asks for the page after the one the last response returned, with its ts.
			new WipetRecommendListTask(this,imei,pageNumber+1,ts).execute();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		new WipetRecommendListTask(this,imei,1,"").execute();
	}
	
	private void itemClick(RecommendInfo recommendInfo){
		// is_normal "0" leads to download confirmation. "1" plays the local copy if
		// Utils.isDownloadOK accepts its path and file_size, and otherwise opens the video
		// activity. Any other value does nothing.
		if("0".equals(recommendInfo.is_normal)){
			mActivity.confirmDownload(recommendInfo);
		}else if("1".equals(recommendInfo.is_normal)){
			String filePath = recommendInfo.getLocalPath();
			if(Utils.isDownloadOK(filePath,recommendInfo.file_size)){
				playLocalVideo(filePath,recommendInfo.show_name);
			}else{
				mActivity.gotoRecomendVideoActivity(recommendInfo);
			}
			
		}
	}
	
	private void playLocalVideo(String filePath,String fileName){
		Intent mIntent = new Intent();
		mIntent.setClass(mActivity, RecomendVideoShowActivity.class);
		mIntent.putExtra("mFilePath", filePath);
		mIntent.putExtra("mFileName", fileName);
		startActivity(mIntent);
	}
	
}
