/*
 * Lists Bluetooth entries, showing each one's name and a connected or not-connected label taken
 * from string resources. Callers push a whole list through setData or empty it with cleanData, and
 * each of these refreshes the list view. Rows are recycled through a holder kept in the view tag.
 */
package com.evtenor.app.camorama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.BluetoothItem;
import com.evtenor.app.camorama.general.TextViewEx;

import java.util.ArrayList;
import java.util.List;

public class BluetoothAdapter extends BaseAdapter {
	private List<BluetoothItem> mList = new ArrayList<BluetoothItem>();
	private LayoutInflater inflater;
	/**
	 * The two state labels are resolved once in the constructor. getView picks between them from
	 * each item's isSelect flag.
	 */
	private String onSelect, unSelect;

	public BluetoothAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.onSelect = context.getResources().getString(R.string.setting_activity_connect_ok);
		this.unSelect = context.getResources().getString(R.string.setting_activity_connect_error);

	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public BluetoothItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bluetooth_items, null);
			holder = new Holder();
			holder.line = (ImageView) convertView.findViewById(R.id.line);
			holder.txt = (TextViewEx) convertView.findViewById(R.id.txt);
			holder.state = (TextViewEx) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Only the first row hides its divider. The visible branch is needed too, because a
		// recycled view that last showed row 0 would otherwise keep its divider hidden.
		if(position==0){
			holder.line.setVisibility(View.INVISIBLE);
		}else{
			holder.line.setVisibility(View.VISIBLE);
		}
		BluetoothItem bluetoothItem = getItem(position);
		holder.txt.setText(bluetoothItem.getName());
		if (bluetoothItem.isSelect()){
			holder.state.setText(onSelect);
		}else{
			holder.state.setText(unSelect);
		}
		return convertView;
	}

	/**
	 * The adapter keeps the caller's list object itself, so later changes the caller makes to it
	 * show up on the next redraw.
	 */
	public void setData(List<BluetoothItem> datalist) {
		mList = datalist;
		notifyDataSetChanged();
	}
	
	/**
	 * A new empty list is used here rather than clearing the old one, so a list earlier passed to
	 * setData is left untouched.
	 */
	public void cleanData() {
		mList = new ArrayList<BluetoothItem>();
		notifyDataSetChanged();
	}

	public static class Holder {
		ImageView line;
		TextViewEx txt;
		TextViewEx state;
	}
}
