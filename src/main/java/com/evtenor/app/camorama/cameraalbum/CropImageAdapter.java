/*
 * Supplies a grid with one placeholder cell per index from 0 to count minus 1, and every cell
 * shows the launcher icon. setData also opens a MediaMetadataRetriever on the given file path and
 * keeps it in a field, releasing the previous one first.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtenor.app.camorama.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CropImageAdapter extends BaseAdapter {

	private Context mContext;
	private List mList = new ArrayList();
	private LayoutInflater mInflater;

    MediaMetadataRetriever media ;
    
	public CropImageAdapter(Context mContext) {
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CropHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.crop_item, null);
			holder = new CropHolder();
			holder.layout_image = (ImageView) convertView.findViewById(R.id.layout_image);
			convertView.setTag(holder);
		} else
			holder = (CropHolder) convertView.getTag();
			// This line is outside the else branch, so it runs for every row, new or recycled.
			holder.layout_image.setBackgroundResource(R.mipmap.ic_launcher);

		return convertView;
	}

	/**
	 * For example, count 3 gives the list [0, 1, 2] and three cells. The old retriever is released
	 * before a new one is made, so only one stays open at a time. A count of 0 or less leaves the
	 * grid empty.
	 */
	public void setData(String filepath,int count) {
		if (media != null)
			try { media.release(); } catch (IOException e) { e.printStackTrace(); }
		media = new MediaMetadataRetriever();
		media.setDataSource(filepath);
		mList = new ArrayList<Integer>();
		for(int i=0;i<count;i++)
			mList.add(i);
		notifyDataSetChanged();
	}

	public class CropHolder {
		ImageView layout_image;
	}

}
