/*
 * Shows recommended items with a title, a thumbnail and a download label, and passes download taps
 * to MainActivity. Data arrives through setData, and the list stays empty until a non-null list is
 * given. Each bind decides between the download and downloaded labels by checking the item's local
 * file against its expected size.
 */
package com.evtenor.app.camorama.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.RecommendInfo;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.ApplicaionEx;
import com.evtenor.app.camorama.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class RecommendAdapter extends BaseAdapter {

	private Context mContext;
	private MainActivity mActivity;


	private List<RecommendInfo> mDataList;

	private String  recomend_normal ;
	private String recomend_panoramic ;

	private String download;
	private String downloaded;


	public RecommendAdapter(Context context) {
		this.mContext = context;
		// The context must be a MainActivity. Otherwise this cast throws, and confirmDownload and
		// the application lookup depend on it.
		mActivity = (MainActivity) context;
		recomend_normal = mContext.getResources().getString(R.string.recomend_normal);
		recomend_panoramic = mContext.getResources().getString(R.string.recomend_panoramic);
		download = mContext.getResources().getString(R.string.recomend_download);
		downloaded = mContext.getResources().getString(R.string.recomend_downloaded);
	}

	@Override
	public int getCount() {
		// Before the first successful setData the list is null, so the count is 0 and getView is
		// not asked for rows.
		return mDataList != null ? mDataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	/**
	 * A null argument is ignored, so the previous list and display stay as they were.
	 */
	public void setData(List data){
		if(data != null){
		mDataList = data;
		notifyDataSetChanged();
		}
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if(convertView == null){
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.recommend_item,null);

			holder = new ViewHolder();
			holder.recommend_text=(com.evtenor.app.camorama.general.TextViewEx)convertView.findViewById(R.id.recommend_text);
			holder.recommend_image = (ImageView)convertView.findViewById(R.id.recommend_image);
			holder.recommend_download=(com.evtenor.app.camorama.general.TextViewEx)convertView.findViewById(R.id.recommend_download);


			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final RecommendInfo info = mDataList.get(position);
        // For example, an is_normal of "0" with the title "Lake" gives "Lake" followed by the
        // recomend_panoramic text. Any other value, null included, takes the recomend_normal
        // suffix.
        String s = "0".equals(info.is_normal) ? info.title + recomend_panoramic : info.title + recomend_normal;
		holder.recommend_text.setText(s);

		// The label is chosen by Utils.isDownloadOK from the item's local path and its file_size.
		if (Utils.isDownloadOK(info.getLocalPath(), info.file_size)){
			holder.recommend_download.setText(downloaded);
		}
		else {
			holder.recommend_download.setText(download);
		}

		// The listener is replaced on each bind, so a recycled row always confirms the download of
		// the item it now shows, which is captured through the final info.
		holder.recommend_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.confirmDownload(info);
			}
		});


		
		// The thumbnail string is URL-decoded as UTF-8 and then loaded by the application's image
		// resizer, with the default avatar as placeholder. With no thumbnail, the placeholder is
		// set directly so that a recycled row drops its old image.
		if(info.thumbnail != null){
			try {
				((ApplicaionEx)mActivity.getApplication()).getImageResizer().loadImage(URLDecoder.decode(info.thumbnail, "UTF-8"), holder.recommend_image, R.mipmap.comment_avatar_default);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			holder.recommend_image.setImageResource((R.mipmap.comment_avatar_default));
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		TextViewEx recommend_text,recommend_download;
		ImageView recommend_image;
		
	}
}
