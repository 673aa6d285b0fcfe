/*
 * Shows a connect button whose click asks the host MainActivity to check the connection for live
 * view. A static field holds one instance, which onDestroy clears so that getInstance then builds
 * a new one.
 */
package com.evtenor.app.camorama.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.TextViewEx;

public class FragmentCamorama extends Fragment {

	/**
	 * 全局变量
	 */
	private static FragmentCamorama newFragment = null;	
	private MainActivity mainActivity;
	private TextViewEx btn_connect;							// 连接Camorama
	
	public static FragmentCamorama getInstance(){
		if (newFragment == null) {
			newFragment = new FragmentCamorama();
		}		
		return newFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_menu_camorama, container, false);		
		btn_connect = (TextViewEx) v.findViewById(R.id.btn_connect);
		btn_connect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mainActivity.checkConnectForLive();
			}
		});	
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);		
		mainActivity = (MainActivity)getActivity();		
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mainActivity = null;
		btn_connect = null;
		// Clears the static field only if it still points here, so a newer instance is not
		// dropped.
		if (newFragment == this) {
			newFragment = null;
		}
	}
}
