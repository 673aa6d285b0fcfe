/*
 * Shows the signed-in user's cloud pictures in a pull-to-refresh grid, ten per page. Construction
 * inflates the layout, fills the user header and requests page 1 through
 * WipetCloudPictureListTask; the task reports back through do_result, which replaces or extends
 * mList, and refresh pushes mList into the adapter and ends the pull animations. Pulling the
 * header reloads page 1, while pulling the footer asks for the next page with the last timestamp.
 * Like and delete run their own tasks and land in do_zan_result and do_delete_result, which patch
 * mList in place.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.PullToRefreshView;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetCloudPictureDeleteTask;
import com.evtenor.app.camorama.localtask.http.WipetCloudPictureListTask;
import com.evtenor.app.camorama.localtask.http.WipetCloudPictureZanTask;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.main.FragmentMe;
import com.evtenor.app.camorama.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PictureListView extends RelativeLayout implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	MainActivity parent;
	private boolean hasMore;
	/**
	 * One-based page counter; raised before a footer load and rolled back by do_result if that
	 * load fails.
	 */
	private int pageNumber = 1;
	private PictureInfoGridAdapter mAdapter;
	private PullToRefreshView refreshView;
	private GridView mGridView;
	/**
	 * Items gathered across pages; grid clicks index into it, so it must match the adapter's data
	 * order.
	 */
	private List<PictureInfo> mList = new ArrayList<PictureInfo>();
	public UserInfo userInfo;
	/**
	 * Timestamp from the last page that had items; footer loads send it, header loads send "".
	 */
	String ts;
	private View noDataView;
	private String imei;
	TextView nameText, spaceText;

	FragmentMe mView;

	public PictureListView(Context context, FragmentMe mView) {
		super(context);
		this.mView = mView;
		init(context);
	}

	public void init(Context context) {
		// The context must be a MainActivity, or this cast throws.
		parent = (MainActivity) context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wipet_cloud_picture_list, this);
		// userInfo is read before init() because the header fields are filled from it.
		userInfo = ((ApplicaionEx) parent.getApplication()).getUser_2();
		init();
		imei = Utils.getIMEI();
		// Arguments: the activity, this view as the callback target, the device IMEI, page 1 and
		// an empty timestamp.
		new WipetCloudPictureListTask().execute(parent, this, imei, pageNumber,
				"");
		parent.showProgressDialog();
	}

	private void init() {
		parent.title.setTitleName(getResources()
				.getString(R.string.v_cloud));
		noDataView = findViewById(R.id.no_date_view);
		nameText = (TextView) findViewById(R.id.name_info);
		spaceText = (TextView) findViewById(R.id.space_info);
		ImageView avatar = (ImageView) findViewById(R.id.avatar_img_new);
		// The avatar is stored URL-encoded, so it is decoded before loading; without one the
		// layout's own image stays.
		if (userInfo != null && userInfo.avatar != null
				&& !userInfo.avatar.equals("")) {
			try {
				((ApplicaionEx) parent.getApplication()).getImageResizer()
						.loadImage(
								URLDecoder.decode(userInfo.avatar, "UTF-8"),
								avatar, R.drawable.defaultuserlogo);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (userInfo != null && userInfo.user_nickname != null) {
			nameText.setText(userInfo.user_nickname);
		} else {
			nameText.setText(parent.getResources().getString(
					R.string.enter_nickname));
		}

		// Shows sdcard_txt, the formatted sum of image and video bytes in use, a slash and the
		// formatted total size; only shown when a nickname exists.
		if (userInfo != null && userInfo.user_nickname != null) {
			spaceText.setText(parent.getResources().getString(
					R.string.sdcard_txt)
					+ Utils.FormetFileSize(userInfo.image_in_use
							+ userInfo.video_in_use)
					+ "/"
					+ Utils.FormetFileSize(userInfo.total_size));
		}

		findViewById(R.id.cloud_info_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mView.goToPersonActivity();				
			}
		});
		
		refreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
		refreshView.setbTextColorGray(true);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);

		mGridView = (GridView) findViewById(R.id.list_content);
		mAdapter = new PictureInfoGridAdapter(parent, this, getResources()
				.getString(R.string.version));

		mGridView.setAdapter(mAdapter);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
		
				// The grid position maps into mList, which matches the adapter as long as
				// refreshData ran after the last change.
				if (mList != null && mList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(parent, PictureDetailActivity.class);
					intent.putExtra("path", mList.get(position).file_url);
					intent.putExtra("title", mList.get(position).title);
					intent.putExtra("remark", mList.get(position).remark);
					// The thumbnail URL is the thumbnail server base, the user id, a slash and the
					// item's thumbnail name.
					intent.putExtra(
							"thumbnail",
							Constants.HTTP_DATA_THUMBTAIL_SERVER
									+ userInfo.id + "/"
									+ mList.get(position).thumbnail);
					
					// 10001 is the request code the activity receives in onActivityResult.
					parent.startActivityForResult(intent, 10001);
				}
				
			}
		});
	}

	private void refreshData() {
		mAdapter.setData(mList);
	}

	public void do_result(boolean bSuccess, PictureInfoList list) {
		if (bSuccess) {
			// The page number comes from the server's "pg", so the view follows the page the
			// server says it returned.
			pageNumber = list.pageNumber;
			// Page 1 starts a fresh list so a header refresh replaces old items instead of
			// appending duplicates.
			if (pageNumber == 1) {
				mList = new ArrayList<PictureInfo>();
			}
			if (list != null && list.mPictures != null
					&& list.mPictures.size() > 0) {
				// Example: totalCount 25 on page 2 gives len 20, 25 > 20, so hasMore is true; on
				// page 3 len is 30 and hasMore turns false.
				int len = pageNumber * 10;
				mList.addAll(list.mPictures);

				if (list.totalCount > len) {
					hasMore = true;
				} else {
					hasMore = false;
				}
				ts = list.pictureTS;
				noDataView.setVisibility(View.GONE);
			} else {
				// An empty page stops paging; the empty view shows only if nothing was loaded
				// before.
				hasMore = false;
				noDataView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
			}
		} else {
			// A failed footer load undoes the increment from onFooterRefresh so the next pull
			// retries that page; a failed first page clears the list.
			if (pageNumber > 1) {
				pageNumber--;
			} else {
				mList = new ArrayList<PictureInfo>();
			}
			noDataView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
			Toast.makeText(parent, R.string.network_failed, Toast.LENGTH_LONG)
					.show();
		}

		if (parent != null) {
			// Sent whether or not the load succeeded.
			parent.sendEmptyMessage(300);
		}
	}

	public void refresh() {
		refreshView.onHeaderRefreshComplete();
		// Both pull states are ended because either a header or a footer pull may have started the
		// load.
		refreshView.onFooterRefreshComplete();
		refreshData();
	}

	public void onFooterRefresh(PullToRefreshView view) {
		// With no more pages the footer spinner stops at once and no request is made.
		if (hasMore) {
			pageNumber++;
			new WipetCloudPictureListTask().execute(parent, this, imei,
					pageNumber, ts);
		} else {
			refreshView.onFooterRefreshComplete();
		}
	}

	public void onHeaderRefresh(PullToRefreshView view) {
		pageNumber = 1;
		new WipetCloudPictureListTask().execute(parent, this, imei, pageNumber,
				"");
	}

	public void zan(String resource_id) {
		parent.showProgressDialog(false);
		new WipetCloudPictureZanTask().execute(parent, this, imei, userInfo.id,
				resource_id);
	}

	public void deleteFile(String resource_id) {
		parent.showProgressDialog(false);
		new WipetCloudPictureDeleteTask().execute(parent, this, imei,
				resource_id);
	}

	public void do_zan_result(boolean bSuccess, String[] ret, String id) {
		parent.closeProgressDialog();
		if (bSuccess && ret != null && id != null) {

			// ret[1] "0" marks success with ret[2] the new praise count; otherwise ret[2] is the
			// message shown.
			if (ret[1].equals("0")) {
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).resource_id.equals(id)) {
						mList.get(i).praise_num = ret[2];
						refreshData();
					}
				}
			} else {
				Toast.makeText(parent, ret[2], Toast.LENGTH_LONG).show();
			}
		}
	}

	public void do_delete_result(boolean bSuccess, String[] ret, String id) {
		parent.closeProgressDialog();
		if (bSuccess && ret != null && id != null) {
			// A delete counts only when ret[0] is "true" and ret[1] is "0"; otherwise ret[2] is
			// shown.
			if (ret[1].equals("0") && ret[0].equals("true")) {
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).resource_id.equals(id)) {
						mList.remove(i);
						refreshData();
					}
				}

			} else {
				Toast.makeText(parent, ret[2], Toast.LENGTH_LONG).show();
			}
		}
	}
}
