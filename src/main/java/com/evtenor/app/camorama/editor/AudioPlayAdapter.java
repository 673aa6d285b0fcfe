/*
 * Supplies one grid cell per second of audio, each a fixed-size view whose background is one of
 * four wave images picked at random. The image set depends on whether the selection length is 10
 * seconds. AudioPlayerView builds it with a count equal to the track length in seconds and the
 * cell size it computed.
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

import java.util.Random;

public class AudioPlayAdapter extends BaseAdapter {
	private  LayoutInflater inflater;
	private int max_time;
	private int count;
	private int width;
	private int height;
	/**
	 * Index of the wave image chosen last, shared across getView calls so the next cell can avoid
	 * repeating it; starts at 0.
	 */
	private int num;
	private final int bgs_10[] = {R.mipmap.wave0,R.mipmap.wave1,R.mipmap.wave2,R.mipmap.wave3};
	private final int bgs_30[] = {R.mipmap.wave4,R.mipmap.wave5,R.mipmap.wave6,R.mipmap.wave7};
	
	public AudioPlayAdapter(Context context, int max_time,int count,int width,int height){
		inflater = LayoutInflater.from(context);
		this.max_time = max_time;
		this.count = count;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.audioplay_bodys, null);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, height);
			convertView.setLayoutParams(lp);
			holder = new Holder();
			holder.wave = (RelativeLayout)convertView.findViewById(R.id.wave);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// If this draw matches the previous cell's image, a second draw with a shifted seed is
		// used instead.
		int current = getWaveNum(position);
		if(current != num)
			num = current;
		else 
			num = getWaveNum(999 + position);
		// A 10 second selection uses the first image set; any other length uses the second.
		if(max_time == 10)
			holder.wave.setBackgroundResource(bgs_10[num]);
		else 
			holder.wave.setBackgroundResource(bgs_30[num]);
		return convertView;
	}
	
	/**
	 * Seeding with the current millisecond plus the position varies the images between cells;
	 * nextInt() % 4 lies in -3..3, so Math.abs always yields a valid index from 0 to 3.
	 */
	private int getWaveNum(int position){
		Random r1=new Random(System.currentTimeMillis()+position);
        int num=Math.abs(r1.nextInt()%4);
        return num;
	}
	
	public static class Holder {
		RelativeLayout wave;
	}
}
