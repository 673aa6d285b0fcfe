/*
 * A folder browser rooted at Utils.getSDCard() that lists entries produced by
 * GetLocalAudioFileTask for the current path. titleList works as a stack of folder names: tapping
 * an entry whose isVideo() is false pushes it and reloads, and Back pops one level before it
 * leaves the screen. Tapping an entry whose isVideo() is true returns result 200 with its name and
 * directory. A result reaches the screen through taskResult, then response, then MSG_UPDATE_LIST
 * handled in OnMsg, then updateList, which hands the list to the adapter and clears isDoing.
 */
package com.evtenor.app.camorama.editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.GetLocalAudioFileTask;
import com.evtenor.app.camorama.entity.AudioLocalInfo;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.PullToRefreshView;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

public class LocalAudioActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView refreshView;
	private TextViewEx title_name;
	private RelativeLayout back;
	private ListView listView;
	private LocalAudioAdapter localAudioAdapter;
	private TextViewEx nodate;
	private String filePath;
	/**
	 * Set while a listing is loading and cleared when updateList runs, so taps during that time
	 * are ignored.
	 */
	private boolean isDoing;
	private int mSmoothTo = 0;
	private List<AudioLocalInfo> audioLocalInfos;
	private List<String> titleList = new ArrayList<String>();

	public final int MSG_UPDATE_LIST = 101;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// Leaving without picking an entry reports 404; a pick overwrites it with 200.
		this.setResult(404);
		this.setContentView(R.layout.local_audio_main);
		Utils.setColor(this, R.color.red);
		initTitle();
		init();
	}

	private void initTitle() {
		this.title_name = (TextViewEx) this.findViewById(R.id.title_name);
		back = (RelativeLayout) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void init() {
		nodate = (TextViewEx) findViewById(R.id.nodate);
		refreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
		refreshView.setbTextColorGray(true);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		// The footer is hidden and its refresh completes at once, so only pulling the header
		// reloads.
		refreshView.setFooterViewVisibility(View.INVISIBLE);
		listView = (ListView) findViewById(R.id.mListView);
		localAudioAdapter = new LocalAudioAdapter(this);
		listView.setAdapter(localAudioAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isDoing) {
					itemClick(position);
				}
			}
		});
		getLocalAudioFileTask();
	}

	private void itemClick(int position) {
		// position indexes the same list that was last handed to the adapter.
		AudioLocalInfo audioLocalInfo = audioLocalInfos.get(position);
		if (audioLocalInfo.isVideo()) {
			Intent intent = new Intent();
			intent.putExtra("filename", audioLocalInfo.getName());
			intent.putExtra("filedir", audioLocalInfo.getDir());
			this.setResult(200, intent);
			finish();
		} else {
			// The tapped folder name is pushed, and the reload rebuilds the path from the whole
			// stack.
			titleList.add(audioLocalInfo.getName());
			getLocalAudioFileTask();
		}
	}

	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_LIST:
			updateList();
			break;
		default:
			break;
		}
		return super.OnMsg(msg);
	}

	private void updateList() {
		refreshView.onHeaderRefreshComplete();
		localAudioAdapter.setData(audioLocalInfos);
		// mSmoothTo is reset to 0 on each result, so every new listing scrolls to the top.
		listView.smoothScrollToPosition(mSmoothTo);
		isDoing = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isDoing = false;
		// The current folder is listed again each time the screen resumes, so returning to it
		// shows fresh contents.
		getLocalAudioFileTask();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		int len = titleList.size();
		if (len > 0) {
			// Dropping the last name moves up one folder; only at the root does Back close the
			// screen.
			titleList.remove(len - 1);
			getLocalAudioFileTask();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		getLocalAudioFileTask();
	}

	private void refreshTitle() {
		// The path is rebuilt from scratch: with root R and stack ["Music", "Live"] it becomes
		// R/Music/Live, which also becomes the title.
		filePath = Utils.getSDCard();
		for (int i = 0; i < titleList.size(); i++) {
			filePath = filePath + "/" + titleList.get(i);
		}
		title_name.setText(filePath);
	}

	public void getLocalAudioFileTask() {
		isDoing = true;
		refreshTitle();
		addHighTask(new GetLocalAudioFileTask(this, filePath));
	}

	@Override
	public void taskResult(String taskName, int resultCode, Object result) {
		super.taskResult(taskName, resultCode, result);
		response(taskName, resultCode, result);
		// After the result is handled, the inherited taskdoing flag is cleared and doTaskList is
		// called.
		taskdoing = false;
		doTaskList();
	}

	private void response(String taskName, int resultCode, Object result) {
		if ("GetLocalAudioFileTask".equals(taskName)) {
			// The task result is cast to a list of entries without a check.
			this.audioLocalInfos = (List<AudioLocalInfo>) result;
			mSmoothTo = 0;
			sendEmptyMessage(MSG_UPDATE_LIST);
		}

	}
}
