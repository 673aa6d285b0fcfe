/*
 * Uploads a photo and an optional thumbnail taken from a SharePhotoActivity to a remote upload
 * endpoint in the background, then reports the outcome to the activity on the UI thread.
 * doInBackground fetches a token pair, builds a multipart POST with both files, the token and a
 * parameter string encoded with DESCoderUtils.desEncode, and parses the JSON reply into html5Path.
 * The int field type carries the outcome from doInBackground to onPostExecute, which maps it to
 * one activity callback. Upload progress reaches the activity's handler as message 12.
 */
package com.evtenor.app.camorama.localtask.http;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.DESCoderUtils;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.share.SharePhotoActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUploadPicToHtml5Task extends AsyncTask<Object, Integer, Object> {
	
	private boolean result = true;
	private SharePhotoActivity mActivity;
	/**
	 * Outcome code read by onPostExecute: 1 means a path came back, 0 means failure, 3 means the
	 * activity had no url, and 5 means an exception in the request. Value 2 has a branch there but
	 * is never set in this class.
	 */
	private int type = 0;
	private String remark;
	private int currentWatchType;
	private int uploadClipParam ;
	private int mShareType;
	
	private String html5Path;
	
    
	/**
	 * Byte length of the multipart body, used by the progress callback to turn byte counts into
	 * percentages.
	 */
	long totalSize;

	public EditUploadPicToHtml5Task(int currentWatchType,String remark,int uploadClipParam,int shareType) {
		
		this.currentWatchType = currentWatchType ;
		this.remark = Utils.toUtf8(remark);
		this.uploadClipParam = uploadClipParam ;
		this.mShareType = shareType;
		
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be the SharePhotoActivity. It is kept in a field so onProgressUpdate and
		// onPostExecute can report back to it.
		mActivity = (SharePhotoActivity)params[0];
		String path = mActivity.url;
		Bitmap thumbbitmap = mActivity.thumbBitmap;
		if (path != null ) {
			WipetHttpConnection httpConnection = WipetHttpConnection.getInstance();
			try {
				File upFile = new File(path);
				WipetHttpService httpService = new WipetHttpService(httpConnection);
				HttpClient httpClient = null;
				try {
					String[] tokenServer = httpService.getTokenInfo(Utils.getIMEI());
					// The request is built only when the first token element is present and is not
					// the literal text "null". Otherwise nothing is sent, html5Path stays null and
					// type ends as 0.
					if (tokenServer[0] != null && !tokenServer[0].equals("null")) {
						HttpParams httpParameters = new BasicHttpParams();
						HttpProtocolParams.setVersion(httpParameters,HttpVersion.HTTP_1_1);
						HttpProtocolParams.setContentCharset(httpParameters, HTTP.ISO_8859_1);
						HttpProtocolParams.setUseExpectContinue(httpParameters, true);
						httpParameters.setParameter("http.protocol.content-charset", "UTF-8");
						// Both the connect timeout and the read timeout are 60 seconds.
						final int timeoutConnection = 60 * 1000;
						HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
						final int timeoutSocket = 60 * 1000;
						HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);
						httpClient = new DefaultHttpClient(httpParameters);
						HttpContext httpContext = new BasicHttpContext();
						String uploadPath = Constants.HTTP_DATA_IFS_SERVER+ "ifs.php?a=index3&m=Upload";
						HttpPost httpPost = new HttpPost(uploadPath);
						CustomMultiPartEntity entityBuilder = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percentage of the body written so far. With totalSize 200000 and
								// 50000 bytes sent, 50000 / 200000 * 100 gives 25. The float
								// division keeps the fraction until the cast to int truncates it.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
						FileBody uploadPhotoFile = new FileBody(upFile);
						entityBuilder.addPart("upload_file1", uploadPhotoFile);
						// The thumbnail is first written to a fixed cache file. If that fails,
						// saveMyBitmap returns null and only upload_file1 is sent.
						String thumbImg = saveMyBitmap(thumbbitmap);
						if (Utils.isNotEmpty(thumbImg)) {
							File upThumbFile = new File(thumbImg);
							FileBody uploadThumbFile = new FileBody(upThumbFile);
							entityBuilder.addPart("upload_file2", uploadThumbFile);
						}
						// hcode comes from File.hashCode, which is derived from the path string,
						// not from the file contents.
						String hash = upFile.hashCode()+ "";
						String cipherParam = "title=" + remark
											 + "&visitFlag=public&hcode="
											 + hash + "&direction="
											 + currentWatchType + "&hla="
											 + uploadClipParam;
						// The query-style string is encoded with the second token element as key
						// and then URL-encoded to form part p2. The first token element is sent as
						// p1.
						String netParam = DESCoderUtils.desEncode(cipherParam,tokenServer[1]);
						netParam = URLEncoder.encode(netParam, "UTF-8");
						StringBody share_type = null;
						entityBuilder.addPart("p1", new StringBody(
							tokenServer[0]));
						share_type = new StringBody(netParam);
						entityBuilder.addPart("p2", share_type);
						// Read after all parts are added, so the total matches what writeTo will
						// emit and the percentage reaches 100 at the end.
						totalSize = entityBuilder.getContentLength();
						httpPost.setEntity(entityBuilder);
						HttpResponse response = httpClient.execute(httpPost,httpContext);
						HttpEntity messageEntity = response.getEntity();
						String responseVal = EntityUtils.toString(messageEntity);
						// The reply must be a JSON array whose first object has success, status
						// and message. A status of "0" makes the URL-decoded message the share
						// path; any other status leaves html5Path null.
						JSONObject results = new JSONArray(responseVal).getJSONObject(0);
						String temp[] = { "", "", "" };
						temp[0] = JSONUtil.optString(results, "success");
						temp[1] = JSONUtil.optString(results, "status");
						temp[2] = JSONUtil.optString(results, "message");
						if (temp[1] != null && temp[1].equals("0")) {
							html5Path = URLDecoder.decode(temp[2], "UTF-8");
						} else {
							html5Path = null;
						}
					}
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					type = 5;
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					type = 5;
				} catch (ParseException e) {
					e.printStackTrace();
					type = 5;
				} catch (IOException e) {
					e.printStackTrace();
					type = 5;
				} catch (JSONException e) {
					e.printStackTrace();
					type = 5;
				} catch (Exception e) {
					e.printStackTrace();
					type = 5;
				} finally {
					// The connection manager is shut down whether the request succeeded or threw.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
				// A non-null path means success. Otherwise a 5 set by a catch block is kept, and
				// any other outcome becomes 0.
				if (html5Path != null) {
					type = 1;
				} else if (type != 5) {
					type = 0;
				}
				// result stays true whether the request succeeded or failed. Only an exception
				// from the outer block makes it false.
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				type = 0;
			}
		} else
			type = 3;
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Progress is forwarded as message 12 with the percentage under "progress", and only while
		// the activity and its handler are still set.
		if (mActivity != null) {
			if (mActivity.handler != null) {
				Message msg = new Message();
				msg.what = 12;
				Bundle data = new Bundle();
				data.putInt("progress", progress[0]);
				msg.setData(data);
				mActivity.handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Object _result) {
		super.onPostExecute(_result);
		if (mActivity != null) {
			if (mActivity.handler != null) {
				// Message 13 is sent before the outcome callback. mActivity is cleared afterwards,
				// so a second call reports nothing.
				mActivity.sendEmptyMessage(13);
				switch (type) {
					case 0: 
						mActivity.get_html5_failed();
						break;
					case 1: 
						mActivity.get_html5_success(html5Path,mShareType);
						break;
					case 2: 
						mActivity.not_enough_size();
						break;
					case 3: 
						mActivity.create_file_pic_fail();
						break;
					case 5: 
						mActivity.http_timeout();
						break;
					default:
						mActivity.get_html5_failed();
				}
				mActivity = null;
			}
		}
	}
	
	public String saveMyBitmap(Bitmap mBitmap) {
		// if file is exist,then delete the file.
		File existCacheFile = new File(Environment.getExternalStorageDirectory()+ Constants.PATH_HTML5 + "/uploadThumb.jpg");
		if (existCacheFile.exists()) {
			existCacheFile.delete();
		}

		File file = new File(Environment.getExternalStorageDirectory()+ Constants.PATH_HTML5 + "/uploadThumb.jpg");
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		// Compresses at JPEG quality 100 straight into the open stream.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		// Each failure path returns null, which the caller treats as no thumbnail.
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Utils.closeQuietly(fOut);
			return null;
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String cachePath = Environment.getExternalStorageDirectory()
				+ Constants.PATH_HTML5 + "/uploadThumb.jpg";
		return cachePath;
	}
}
