/*
 * Feeds a row of two or three tab cells. Each cell has a fixed size, a text colour based on
 * whether it is selected, and a background based on its place in the row. initList sets the list
 * and the cell size from the tab count, and onClickTab keeps exactly one tab selected when the
 * position is in range. Every change redraws the whole row through notifyDataSetChanged.
 */
package com.evtenor.app.camorama.cameraalbum;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.TabInfo;
import com.evtenor.app.camorama.general.TextViewEx;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends BaseAdapter {

	private List<TabInfo> mList = new ArrayList<>();

	private Context mContext;
	private LayoutInflater mInflater;
	private ColorStateList colorRed,colorWhite;
	
	public TabAdapter(Context mContext) {
		this.mContext = mContext;

		this.mInflater = LayoutInflater.from(mContext);
		colorRed= ContextCompat.getColorStateList(mContext, R.color.red);
		// The unselected colour comes from a drawable color-state resource, and the selected
		// colour comes from a plain colour resource.
		colorWhite=ContextCompat.getColorStateList(mContext, R.drawable.tab_text_color);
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
		TabHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tab_item, null);
			holder = new TabHolder();
			holder.txt = (TextViewEx) convertView.findViewById(R.id.txt);

			convertView.setTag(holder);
		} else
			holder = (TabHolder) convertView.getTag();
       
		// The cell size comes from initList. Before initList runs, both values are 0.
		convertView.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));

		TabInfo info = (TabInfo) getItem(position);
		// The text is set from the TabInfo's id.
		holder.txt.setText(info.getId());
		holder.txt.setTextColor(getTextColor(info.isbSelect()));
		holder.txt.setBackgroundResource(getBackgroud(position, info.isbSelect()));
		return convertView;
	}
	private int mWidth=0,mHeight=0;
	public void initList(List<TabInfo> mList) {
		if (mList != null) {
			this.mList = mList;
			// Two tabs get the wider dp110 cells and any other count gets dp80 cells; the height
			// is always dp30. A null list is ignored and the old tabs remain.
			if(mList.size()==2){
				mWidth = (int)mContext.getResources().getDimension(R.dimen.dp110);
			}else{
				mWidth = (int)mContext.getResources().getDimension(R.dimen.dp80);
			}
			mHeight = (int)mContext.getResources().getDimension(R.dimen.dp30);
			
			notifyDataSetChanged();
		}
	}

	/**
	 * Selects only the tab at the given position. A position outside the list clears every
	 * selection.
	 */
	public void onClickTab(int position) {
		for (int i = 0; i < mList.size(); i++) {
			if (position == i) {
				mList.get(i).setbSelect(true);
			} else {
				mList.get(i).setbSelect(false);
			}
		}
		notifyDataSetChanged();
	}

	public class TabHolder {
		TextViewEx txt;
	}

	private int getBackgroud(int position, boolean select) {

		// For example, with three tabs, position 1 selected gets the white colour resource and
		// unselected gets the middle drawable. Positions 0 and 2 get the left and right drawables.
		if (getCount() == 2) {
			if (position == 0) {
				if (select) {
					return  R.drawable.tab_title_left_p;
				} else {
					return R.drawable.tab_title_left;
				}
			} else {
				if (select) {
					return R.drawable.tab_title_right_p;
				} else {
					return R.drawable.tab_title_right;
				}

			}

		} else if (getCount() == 3) {
			if (position == 0) {
				if (select) {
					return  R.drawable.tab_title_left_p;
				} else {
					return R.drawable.tab_title_left;
				}
			} else if (position == 2) {
				if (select) {
					return R.drawable.tab_title_right_p;
				} else {
					return R.drawable.tab_title_right;
				}
			} else {
				if (select) {
					return R.color.white;
				} else {
					return R.drawable.tab_title_middle;
				}
			}
		}
		// Any count other than 2 or 3 returns 0, and setBackgroundResource(0) removes the cell's
		// background.
		return 0;
	}

	private ColorStateList getTextColor(boolean bSelect) {
		if (bSelect) {
			return colorRed;
		} else {
			return colorWhite;
		}
	}
}
