/*
 * Backs a list with the labels from the audio_button string array resource and shows each in a
 * recycled row with a single text view. The labels are read once in the constructor, so the row
 * count is fixed for the adapter's life.
 */
package com.evtenor.app.camorama.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.TextViewEx;

public class AudioAdapter extends BaseAdapter {

	MediaMetadataRetriever media;
	private String[] mList;
	private Context mContext;
	private LayoutInflater mInflater;

	public AudioAdapter(Context context) {
		this.mContext = context;
		// The label array is loaded once here, and getCount, getItem and getView all index into
		// it, so row i always shows entry i of the resource.
		mList = context.getResources().getStringArray(R.array.audio_button);
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return mList.length;
	}

    @Override
    public String getItem(int i) {
        return mList[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        Holder holder;

        // A fresh row is inflated only when there is no view to reuse, and the holder cached in
        // the tag spares later findViewById calls.
        if(view == null){
            view = mInflater.inflate(R.layout.audio_item_portrait, null);
            holder = new Holder();
            holder.text = (TextViewEx) view.findViewById(R.id.txt);
            view.setTag(holder);
        }else{
            holder = (Holder)view.getTag();
        }
        // Set on every call, because a reused row still shows the label of the row it last held.
        holder.text.setText(getItem(i));
        return view;
    }

    public class Holder{
        TextViewEx text;
    }
}
