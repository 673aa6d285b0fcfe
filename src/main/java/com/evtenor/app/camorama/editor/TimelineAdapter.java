/*
 * Supplies a fixed number of timeline tick cells to a list, each sized to the given width and
 * height. Every fifth cell shows the long mark, and every other cell shows the short one.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;

public class TimelineAdapter extends BaseAdapter {
	/**
	 * 总条数
	 */
	private int count;
	private int count_show;
	private LayoutInflater inflater;
	private int width;
	private int height;
	/**
	 * Caches the two mark views on each cell, so a recycled cell skips the findViewById lookups.
	 */
	public static class Holder{
		RelativeLayout ling_short;
		RelativeLayout ling_long;
	}

	public TimelineAdapter(Context context,int n ,int duration,int w,int h) {
		inflater = LayoutInflater.from(context);
		count = n;
		count_show = duration;
		width = w;
		height = h;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A freshly inflated view has no parent, so list layout params are set here to give each
		// cell the fixed width and height.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.edit_timeline_adapter, null);
			AbsListView.LayoutParams layout = new AbsListView.LayoutParams(width, height);
			convertView.setLayoutParams(layout);
			holder = new Holder();
			holder.ling_short = (RelativeLayout)convertView.findViewById(R.id.ling_short);
			holder.ling_long = (RelativeLayout)convertView.findViewById(R.id.ling_long);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both marks are hidden first because a recycled cell still shows the mark from its
		// previous position.
		holder.ling_short.setVisibility(View.GONE);
		holder.ling_long.setVisibility(View.GONE);
		// Example: positions 0 to 3 show the short mark, and position 4 shows the long one, since
		// (4+1)%5 is 0.
		if ((position+1)%5==0) {
			holder.ling_long.setVisibility(View.VISIBLE);
		}else{
			holder.ling_short.setVisibility(View.VISIBLE);
		}
		if (position==count-1) {
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Position 0 gives "1s", and position 99 gives "100" with no suffix.
	 */
	private String getShow(int position) {
		int show = position + 1;
		if (show < 100) {
			return show + "s";
		}
		return show + "";
	}
}
