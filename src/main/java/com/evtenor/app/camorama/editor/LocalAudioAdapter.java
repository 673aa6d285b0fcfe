/*
 * Binds a list of AudioLocalInfo entries to rows and reuses inflated rows through a Holder stored
 * as the view tag. Entries whose isVideo() is true show the sharpen_p icon, their path and their
 * size; the others show star_p, a hidden path and an empty size.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.AudioLocalInfo;
import com.evtenor.app.camorama.general.TextViewEx;

import java.util.ArrayList;
import java.util.List;

public class LocalAudioAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts empty so getCount returns 0 before setData is first called.
	 */
	private List<AudioLocalInfo> mList = new ArrayList<AudioLocalInfo>();
	private int color_gray_light;
	private int color_gray_dark;
	private int color_red;

	public LocalAudioAdapter(Context context) {
		color_gray_light = ContextCompat.getColor(context,
				R.color.text_gray_new);
		color_gray_dark = ContextCompat.getColor(context, R.color.text_gray_dark);
		color_red = ContextCompat.getColor(context, R.color.red);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public AudioLocalInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder hold;
		if (convertView == null) {
			// Inflated with a null parent; the row is returned to the ListView, which adds it
			// itself.
			convertView = inflater.inflate(R.layout.local_audio_items, null);
			hold = new Holder();
			hold.iv = (ImageView) convertView.findViewById(R.id.iv);
			hold.name = (TextViewEx) convertView.findViewById(R.id.name);
			hold.path = (TextViewEx) convertView.findViewById(R.id.path);
			hold.size = (TextViewEx) convertView.findViewById(R.id.size);
			convertView.setTag(hold);
		} else {
			hold = (Holder) convertView.getTag();
		}
		AudioLocalInfo info = getItem(position);
		hold.name.setText(info.getName());
		hold.path.setText(info.getPath());
		// Colors, icon, path visibility and size are set on every bind, so a recycled row never
		// keeps the look of the entry it showed before.
		hold.name.setTextColor(color_gray_light);
		hold.path.setTextColor(color_gray_dark);
		if (info.isVideo()) {
			hold.iv.setBackgroundResource(R.mipmap.sharpen_p);
			hold.path.setVisibility(View.VISIBLE);
			hold.size.setText(info.getSize());
		} else {
			hold.iv.setBackgroundResource(R.mipmap.star_p);
			hold.path.setVisibility(View.GONE);
			hold.size.setText("");
		}
		return convertView;
	}

	public void setData(List<AudioLocalInfo> audioLocalInfos) {
		// The caller's list is kept by reference and must not be null, since getCount calls size
		// on it.
		this.mList = audioLocalInfos;
		this.notifyDataSetChanged();
	}

	public static class Holder {
		ImageView iv;
		TextViewEx name;
		TextViewEx path;
		TextViewEx size;
	}
}
