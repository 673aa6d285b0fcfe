/*
 * Shows resolution choices from MenuItem names, with the last row drawn using a bottom-edge
 * background. Data is replaced through setData, and getDataList returns that same list.
 */
package com.evtenor.app.camorama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.MenuItem;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

public class LiveResolutionAdapter extends BaseAdapter {

	private List<MenuItem> mList = new ArrayList<MenuItem>();
	private LayoutInflater inflater;

	public LiveResolutionAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);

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
		// Every call inflates a new row and ignores convertView. The holder stored in the tag is
		// never read back.
		convertView = inflater.inflate(R.layout.live_resolution_bodys, null);
		Holder holder = new Holder();
		MenuItem item = getItem(position);
		holder.txt = (TextViewEx) convertView.findViewById(R.id.txt);
		// An "S" is appended to the item name before it goes through Utils.conver4K, the same step
		// SettingsAdapter uses for type 2.
		holder.txt.setText(Utils.conver4K(item.getName() + "S"));
		// With three items, only position 2 gets the bottom background and positions 0 and 1 get
		// the middle one.
		if (mList.size() - 1 == position)
			holder.txt.setBackgroundResource(R.drawable.btn_live_resolution_bottom);
		else
			holder.txt.setBackgroundResource(R.drawable.btn_live_resolution_middle);

		convertView.setTag(holder);
		return convertView;
	}

	public void setData(List<MenuItem> datalist) {
		mList = datalist;
		notifyDataSetChanged();
	}

	public List<MenuItem> getDataList() {
		return mList;
	}

	public static class Holder {
		TextViewEx txt;
	}
}
