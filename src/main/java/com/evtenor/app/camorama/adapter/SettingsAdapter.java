/*
 * Shows settings menu entries, choosing how each label is built from the type given at
 * construction. Each row can show an indicator image when the item is valid, and hides its divider
 * in the first row. setData replaces the whole list and refreshes the view.
 */
package com.evtenor.app.camorama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.MenuItem;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {

	private List<MenuItem> mList = new ArrayList<MenuItem>();
	private LayoutInflater inflater;
	/**
	 * Type 1 uses a string resource id, type 2 the name with "S" passed through Utils.conver4K,
	 * and types 3 and 4 the plain name. Any other value leaves the text as inflated.
	 */
	private int mType;

	public SettingsAdapter(Context context, int type) {
		this.inflater = LayoutInflater.from(context);
		this.mType = type;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not reused, so every field below
		// is set from scratch.
		convertView = inflater.inflate(R.layout.settings_bodys, null);
		Holder holder = new Holder();
		holder.txt = (TextViewEx) convertView.findViewById(R.id.txt);
		holder.img = (ImageView) convertView.findViewById(R.id.img);
		holder.line = (ImageView) convertView.findViewById(R.id.line);
		MenuItem item = getItem(position);
		if (mType == 1)
			holder.txt.setText(item.getNameRes());
		else if(mType == 2)
			holder.txt.setText(Utils.conver4K(item.getName()+"S"));
		else if(mType == 3)
			holder.txt.setText(item.getName());
		else if (mType == 4)
			holder.txt.setText(item.getName());
		// The indicator is shown only when getValid returns exactly 1. Any other value hides it
		// and frees its space through GONE.
		if (item.getValid() == 1)
			holder.img.setVisibility(View.VISIBLE);
		else
			holder.img.setVisibility(View.GONE);
		// The first row drops its divider entirely, so the list starts without a leading line.
		if (position == 0) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		convertView.setTag(holder);

		return convertView;
	}

	public void setData(List<MenuItem> datalist) {
		mList = datalist;
		notifyDataSetChanged();
	}

	public static class Holder {
		TextViewEx txt;
		ImageView img;
		ImageView line;
	}
}
