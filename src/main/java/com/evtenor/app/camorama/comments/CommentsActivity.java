/*
 * Shows the comments for the item whose "fid" comes in the intent, with pull-to-refresh paging and
 * deletion. Loading starts a cloud list task whose reply arrives in result_comment_list, which
 * merges pages into mList and posts MSG_SET_DATE so setData fills the adapter and toggles the
 * empty label. deleteComment stores the chosen comment and opens a popup; delete starts the delete
 * task, and a successful reply posts MSG_REFRESH to reload from page one.
 */
package com.evtenor.app.camorama.comments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.CommentAdapter;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.DeleteCommentPopView;
import com.evtenor.app.camorama.general.PullToRefreshView;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetCloudCommentListTask;
import com.evtenor.app.camorama.localtask.http.WipetCloudDeleteCommentTask;
import com.evtenor.app.camorama.wipetcloud.CommentInfo;
import com.evtenor.app.camorama.wipetcloud.CommentInfoList;

import java.util.ArrayList;
import java.util.List;

public class CommentsActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{

	private Title mTitle;	
	private TextViewEx nodate;
	private ListView listview;
	private CommentAdapter adapter;
	private PullToRefreshView refreshView;
	private String fid;
	/**
	 * Value from the last list reply, sent back with the next footer request.
	 */
	private String ts;
	private List<CommentInfo> mList;
	/**
	 * Page number of the latest reply; reset to 1 before every full reload.
	 */
	private int pageNumber = 1;
	/**
	 * Comment stored by deleteComment and read by delete.
	 */
	private CommentInfo deleteInfo;	
    private PopupWindow popupWindow;
	private final int MSG_SET_DATE = 100;
	private final int MSG_REFRESH = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The result stays cancelled, including when the activity closes at once for a missing
        // fid.
        setResult(RESULT_CANCELED);
		setContentView(R.layout.comments);
		Utils.setColor(this, R.color.red);
		fid = getIntent().getStringExtra("fid");
		if(Utils.isNotEmpty(fid))
		{
			initTitle();
			initView();	
		}
		else
		{
			finish();
		}
		
	}

	private void initTitle()
	{
		mTitle = (Title) findViewById(R.id.title);	
		mTitle.setTitleName(getResources().getString(R.string.comment_moderation));

		mTitle.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				onBackPressed();
			}
		});
	}
	
	private void initView() {
		nodate = (TextViewEx) findViewById(R.id.nodate);
		refreshView = (PullToRefreshView) findViewById(R.id.refresh_view);
		refreshView.setbTextColorGray(true);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setOnHeaderRefreshListener(this);
		
		listview = (ListView) findViewById(R.id.listview);
		adapter = new CommentAdapter(this);
		listview.setAdapter(adapter);
		
		// The first load goes through the message handler, which shows progress and requests page
		// 1.
		sendEmptyMessage(MSG_REFRESH);	
	}

	private void setData()
	{
		// Before the first successful reply mList is null and the views are left as they are.
		if(null != mList)
		{
			if(mList.size() > 0)
			{
				nodate.setVisibility(View.GONE);
			}
			else
			{
				nodate.setVisibility(View.VISIBLE);
			}	

			adapter.setData(mList);
		}		
	}
	
	private  void refreshDate()
	{
		// A full reload sends an empty ts, while footer loading sends the last one.
		new WipetCloudCommentListTask(this, Utils.getIMEI(), fid, pageNumber, "").execute();
	}
	/**
	 * With no list loaded yet, page 1 is requested instead of the next page.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The next page is requested. The response then sets pageNumber to the page number it
		// reports.
		new WipetCloudCommentListTask(this, Utils.getIMEI(), fid, null == mList ? 1 : pageNumber + 1, ts).execute();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageNumber = 1;
		refreshDate();
	}

	public void deleteComment(CommentInfo item)
	{
		this.deleteInfo = item;
		showDeletePopUpWindow();
	}	
	
	public void delete()
	{
		showProgressDialog(false);
		// Uses the comment stored by deleteComment, which has to run first.
		new WipetCloudDeleteCommentTask(this, Utils.getIMEI(), deleteInfo.getId()).execute();
	}
	
	public void result_comment_list(boolean suc, CommentInfoList list)
	{
		// Both refresh indicators are closed whatever the outcome; a failed reply leaves mList
		// unchanged.
		closeProgressDialog();
		refreshView.onHeaderRefreshComplete();
		refreshView.onFooterRefreshComplete();
		
		if(suc)
		{
			pageNumber = list.pageNumber;
			// Page 1 replaces the list and later pages are appended, e.g. page 1 with 10 items
			// then page 2 with 10 items leaves 20 in mList.
			if(pageNumber == 1 || null == mList)
			{
				mList = new ArrayList<CommentInfo>();
			}

			if(list.getList().size() > 0)
			{
				mList.addAll(list.getList());
			}
			ts = list.ts;
			sendEmptyMessage(MSG_SET_DATE);
		}
	}
	
	public void result_comment_delete(boolean suc, String[] params)
	{
		closeProgressDialog();
		if(suc && null != params)
		{
			// "0" in params[1] together with "true" in params[0] counts as success and reloads
			// from page 1; otherwise params[2] is shown as the message.
			if(params[1].equals("0") && params[0].equals("true"))
			{
				sendEmptyMessage(MSG_REFRESH);
			}
			else
			{
				Toast.makeText(this, params[2], Toast.LENGTH_LONG).show();	
			}
		}
	}
	
	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
		case MSG_SET_DATE:
		{
			setData();
		}
			break;

		case MSG_REFRESH:
		{
			showProgressDialog();
			pageNumber = 1;
			refreshDate();
		}
			break;
		
		default:
			break;
		}
		// Every message, handled here or not, is still passed to the base class.
		return super.OnMsg(msg);
	}
	
    public void dismissPopUpWindow() {
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
    
	public void showDeletePopUpWindow() {

		// Full-screen popup that closes on the back key or on any touch on its content.
		DeleteCommentPopView mDeleteCommentPopView = new DeleteCommentPopView(this);
		mDeleteCommentPopView.setFocusable(true);
		mDeleteCommentPopView.setFocusableInTouchMode(true);
		mDeleteCommentPopView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					dismissPopUpWindow();

					return true;
				}
				return false;
			}
		});
		popupWindow = new PopupWindow(mDeleteCommentPopView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// set touch listener for outside touch
		View container = popupWindow.getContentView();
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissPopUpWindow();// touch outside popupWindow will
										// remove popupWindow

				return true;
			}
		});
		// Shown centred on the first child of the content view; any exception while showing is
		// ignored.
		try {
			View view = ((ViewGroup) this.findViewById(android.R.id.content))
					.getChildAt(0);
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		} catch (Exception e) {

		}
	}	
}
