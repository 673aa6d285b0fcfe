/*
 * Adapts the download queue for display, fed by DownLoadFileActivity.addData through setData. Row
 * 0 is the active download and shows the activity's byte counts, percentage and speed; the other
 * rows show a waiting label. Each row's delete button calls deleteOneListFile with its position.
 */
package com.evtenor.app.camorama.cameraalbum.downloadFile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.Utils;

import java.io.File;
import java.util.List;

public class DownLoadFileAdapter extends BaseAdapter {
	private List<DownloadInfo> mDataList;
	private Context mContext;
	private DownLoadFileActivity mActivity;

	/**
	 * The context must be a DownLoadFileActivity, or the cast throws.
	 */
	public DownLoadFileAdapter(Context context){
		this.mContext=context;
		this.mActivity=(DownLoadFileActivity)context;
	}

	@Override
	public int getCount() {
		// Until setData has run there is no list, so the count is 0.
		if (mDataList != null) {
			return mDataList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Keeps the given list reference instead of copying it, then redraws; addData passes a new
	 * list each time.
	 */
	public void setData(List<DownloadInfo> dataList) {
		this.mDataList = dataList;
		this.notifyDataSetChanged();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and their child views cached in a ViewHolder tag for reuse.
		if (convertView==null){
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.down_list_item, null);
			holder = new ViewHolder();
			holder.fileName=(TextView)convertView.findViewById(R.id.file_name);
			holder.progressTv=(TextView)convertView.findViewById(R.id.progressTv);
            holder.progressTv2=(TextView)convertView.findViewById(R.id.progressTv2);
			holder.imgIcon=(ImageView)convertView.findViewById(R.id.IconIV);
			holder.progressBar=(ProgressBar)convertView.findViewById(R.id.progressBar);
			holder.deleteIcon=(RelativeLayout)convertView.findViewById(R.id.deleteIV);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		DownloadInfo info = mDataList.get(position);
		File file = new File(info.getCameraThumbPath());
		// When no thumbnail file exists, the row shows no image.
		if (file.exists() && file.isFile()) {
			// The thumbnail is decoded from disk on every bind; it is not cached.
			Bitmap imgIcon = BitmapFactory.decodeFile(info.getCameraThumbPath());
			holder.imgIcon.setImageBitmap(imgIcon);
		} else {
			holder.imgIcon.setImageBitmap(null);
		}
		holder.fileName.setText(info.name);
		if (position==0){
            // progressFloat is a percentage, so the int cast gives bar values from 0 to 100
            // against a max of 100, e.g. 25.7 becomes 25.
            float progress = info.progressFloat;
			holder.progressTv.setText(Utils.FormetFileSize(mActivity.currentSize)+"/"+Utils.FormetFileSize(mActivity.totalSize)+"("+Utils.formatShow(progress)+"%)");
			holder.progressTv2.setText(Utils.showDownLoadSpeed(info.speed));
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress((int)progress);
		}else{
			holder.progressTv.setText(R.string.wait_download);
			holder.progressTv2.setText("");
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress(0);
		}
		// A new listener is set on each bind, so a reused row deletes the position it currently
		// shows.
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.deleteOneListFile(position);
			}
		});
		return convertView;
	}

	
	private class ViewHolder {
		TextView fileName;
		TextView progressTv;
        TextView progressTv2;
		ImageView imgIcon;
		ProgressBar progressBar;
		RelativeLayout deleteIcon;
	}
}
