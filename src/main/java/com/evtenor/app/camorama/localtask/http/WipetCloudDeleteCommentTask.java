/*
 * Deletes a comment by its cid through the cloud service and reports the outcome to the comments
 * screen. The background step resolves a token pair for the imei and calls the delete service only
 * when the first token is neither null nor the text "null". The UI step passes the flag and the
 * raw service reply straight through.
 */
package com.evtenor.app.camorama.localtask.http;

import android.os.AsyncTask;

import com.evtenor.app.camorama.comments.CommentsActivity;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

//删除评论
public class WipetCloudDeleteCommentTask extends AsyncTask <Object, Integer, Object> {
	private boolean result = true;
	private CommentsActivity mActivity;
	private String imei;
	private String cid;
	private String[] resultMessage;
	public WipetCloudDeleteCommentTask(CommentsActivity activity,String imei,
			String cid) {
		super();
		this.mActivity = activity;
		this.imei = imei;
		this.cid = cid;
	}
	@Override
	protected Object doInBackground(Object... params) {
		if (imei != null) {
			WipetHttpConnection httpconn = WipetHttpConnection.getInstance();
			WipetHttpService service = new WipetHttpService(httpconn);
			try {
				String[] mtoken = service.getTokenInfo(imei);
				if (mtoken[0] != null && (!mtoken[0].equals("null"))) {
					resultMessage = service.wipetcloudDeleteComment(mtoken[0], mtoken[1], cid);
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
			// The reply is forwarded as it is in both outcomes, and it stays null when the service
			// was not reached or threw.
			mActivity.result_comment_delete(this.result, resultMessage);
		}
		super.onPostExecute(result);
	}
}
