/*
 * Grid adapter that shows PictureInfo items as square tiles half the screen wide, with the title
 * as caption and the thumbnail loaded through the application's image resizer. Data arrives whole
 * through setData, which also redraws the grid.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.main.ApplicaionEx;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class PicturePromotionGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<PictureInfo> mList;
	private BaseActivity mActivity;
	
	/**
	 * The context must be a BaseActivity; it is cast here and later used to reach the
	 * application's image loader.
	 */
	public PicturePromotionGridAdapter(Context c) {
		mContext = c;
		mActivity = (BaseActivity)c;
	}

	@Override
	public int getCount() {
		// Until setData runs the grid shows no tiles.
		if(mList!=null)
		{
			return mList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh item and ignores convertView, so no view is reused between
		// positions.
		GViewHolder gHolder = new GViewHolder();
		convertView = LayoutInflater.from(mContext).inflate(R.layout.wipet_cloud_promotionpic_item, null, false);
		// Example: on a 1080-pixel-wide screen each tile is 540 by 540, so two fit per row.
		int s = Utils.getScreenWidth(mContext)/2;
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(s, s);
		convertView.setLayoutParams(params);
		gHolder.moreImage = (ImageView) convertView.findViewById(R.id.more_img);
		gHolder.timeText = (TextView)convertView.findViewById(R.id.time_text);
		gHolder.giv = (ImageView) convertView.findViewById(R.id.iv);
		PictureInfo info = mList.get(position);
		gHolder.moreImage.setVisibility(View.GONE);
		gHolder.timeText.setText(info.title);
		
		if(info.thumbnail!=null)
		{
			// Thumbnails are stored URL-encoded, so they are decoded first, with default_list as
			// the placeholder.
			try {
				((ApplicaionEx)mActivity.getApplication()).getImageResizer().loadImage(URLDecoder.decode(info.thumbnail,"UTF-8"), gHolder.giv, R.mipmap.default_list);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else
		{
			// Without a thumbnail the old bitmap is cleared and the default image is set as
			// background.
			gHolder.giv.setImageBitmap(null);
			gHolder.giv.setBackgroundResource(R.mipmap.default_list);
		}
		return convertView;
	}

	public static class GViewHolder {
		ImageView moreImage,chooseImg;
		TextView timeText;
		ImageView giv;
	}

	public void setData(List<PictureInfo> list)
	{
		mList = list;
		notifyDataSetChanged();
	}
}
