/*
 * Fetches one page of comments for a file from the cloud service on a background thread and hands
 * the list back to the comments screen. The constructor captures all the inputs. doInBackground
 * looks up a token pair for the imei through WipetHttpService and requests the list only if the
 * first token is neither null nor the text "null". onPostExecute then reports on the UI thread,
 * and any caught exception turns the shared result flag false.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;

import com.evtenor.app.camorama.comments.CommentsActivity;
import com.evtenor.app.camorama.wipetcloud.CommentInfoList;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

//获取评论列表
public class WipetCloudCommentListTask extends AsyncTask <Object, Integer, Object> {
	/**
	 * Starts true and is cleared only by a caught exception, so a null imei or an unusable token
	 * still reports success, with a null list.
	 */
	private boolean result = true;
	private CommentsActivity mActivity;
	private String imei;
	private String fid;
	private int pagenumber;
	private String ts;
	private CommentInfoList infoList;
	public WipetCloudCommentListTask(CommentsActivity activity, String imei,
			String fid, int pagenumber, String ts) {
		super();
		this.mActivity = activity;
		this.imei = imei;
		this.fid = fid;
		this.pagenumber = pagenumber;
		this.ts = ts;
	}
	@Override
	protected Object doInBackground(Object... params) {
		if (imei != null) {
			WipetHttpConnection httpconn = WipetHttpConnection.getInstance();
			WipetHttpService service = new WipetHttpService(httpconn);
			try {
				String[] mtoken = service.getTokenInfo(imei);
				if (mtoken[0] != null && (!mtoken[0].equals("null"))) {
					infoList = service.wipetcloudCommentList(mtoken[0], mtoken[1], fid, pagenumber, ts);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if (mActivity != null) {
			if (this.result) {
				mActivity.result_comment_list(true, infoList);
			} else {
				mActivity.result_comment_list(false, null);
			}
		}
		super.onPostExecute(result);
	}
}
