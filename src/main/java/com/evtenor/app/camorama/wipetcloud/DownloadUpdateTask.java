/*
 * Downloads one recommended file in the background into a temp file, with resume support, then
 * copies it to its final local path. doInBackground reads six positional arguments and first
 * checks for an already complete local or temp copy and for enough free storage. It then asks the
 * HTTP service for a token and builds a download URL with a DES-encoded file id and resume offset.
 * The response is appended to the temp file. Progress fractions go to the DownloadProgressor, and
 * the result code, URL, local path and original JSON go to the DownloadResulter on the UI thread.
 */
package com.evtenor.app.camorama.wipetcloud;

import android.content.Context;
import android.os.AsyncTask;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.DESCoderUtils;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.WipetHttpConnection;
import com.evtenor.app.camorama.localtask.http.WipetHttpService;
import com.evtenor.app.camorama.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUpdateTask extends AsyncTask<Object, Float, Integer> {
	
	
	/**
	 * Receives the fraction of mSize on disk, 0 to 1 in normal transfers, on the UI thread through
	 * onProgressUpdate.
	 */
	public interface DownloadProgressor{
		void do_progress(float progress);
	}
	
	/**
	 * Called once with a RESULT_ code; apkPath stays empty unless the HTTP response passed the
	 * status check.
	 */
	public interface DownloadResulter{
		void do_download_result(int result, String url, String apkPath, String localFile);
	}
	
	public static final int RESULT_DOWNLOAD_SUCCESS = 0;
	
	public static final int RESULT_DOWNLOAD_ERR = -1;
	
	public static final int RESULT_STORAGE_LOW = -2;
	private DownloadProgressor mProgressor;
	private DownloadResulter mResulter;
	private MainActivity mActivity;
	private String mDownloadUrl;
	private String mAbsoluteApkPath = "";
	private String mFileInfo = "";
	private long mSize;
	private Context mContext;
	private String imei;
	
	public DownloadUpdateTask(DownloadProgressor progressor, DownloadResulter result, Context context){
		mProgressor = progressor;
		mContext = context;
		mResulter = result;
		// The context must be a MainActivity, otherwise this cast throws ClassCastException.
		mActivity = (MainActivity) mContext;
	}

	
	@Override
	protected Integer doInBackground(Object... params) {
		int result = RESULT_DOWNLOAD_SUCCESS;
		// params must hold, in order, the action, the URL, a version id, the expected size as a
		// Long, the file's JSON and the IMEI; a wrong type throws before any check runs.
		String action = (String)params[0];
		String downloadUrl = (String)params[1];
		mDownloadUrl = downloadUrl;
		String versionId = (String)params[2];
		mSize = (Long)params[3];
		mFileInfo = (String)params[4];
		this.imei = (String)params[5];
		PictureInfo pictureInfo = new PictureInfo();
		
		// A parse failure is only logged, and processing goes on with whatever the PictureInfo
		// holds.
		try {
			JSONObject jsonObject = new JSONObject(mFileInfo);
			pictureInfo.hydrateFromJson(jsonObject);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if(pictureInfo.getLocalPath().equals("")){
			return RESULT_DOWNLOAD_ERR;
		}
		// Only the literal action "download" proceeds; a null downloadUrl also rejects, though the
		// URL actually fetched is rebuilt below whenever a token comes back.
		if(!action.equals("download")) return RESULT_DOWNLOAD_ERR;
		if(downloadUrl == null||versionId == null) return RESULT_DOWNLOAD_ERR;
		
		File localfile = new File(pictureInfo.getLocalPath());
		// A local file of exactly mSize bytes counts as already downloaded; any other length is
		// deleted so it can be replaced.
		if(localfile.exists()&&localfile.isFile()){
			if(localfile.length()==mSize){
				return RESULT_DOWNLOAD_SUCCESS;
			}
			localfile.delete();
		}
		
		File tmpFile = new File(pictureInfo.getTmpPath());
		// A complete temp file needs only the copy, but free space must still be at least mSize
		// plus 104,857,600; a 50 MB file needs 150 MB free.
		if(tmpFile.exists()&&tmpFile.isFile()&&tmpFile.length()==mSize){
			if(Utils.getPhoneSDcard()<mSize+100*1024*1024){
				result = RESULT_STORAGE_LOW;
	            return result;
			}
			if(Utils.copyFile(pictureInfo.getTmpPath(), pictureInfo.getLocalPath())){
				tmpFile.delete();
				return RESULT_DOWNLOAD_SUCCESS;
			}
			return RESULT_DOWNLOAD_ERR;
		}
		
		if(Utils.getPhoneSDcard()<mSize+100*1024*1024){
			result = RESULT_STORAGE_LOW;
            return result;
		}
	
		long hasRead = 0;
		// A partial temp file's length becomes hasRead, the resume offset sent as hr.
		if(tmpFile.exists()&&tmpFile.isFile()){//打开临时文件，如果有内容，根据长度下载。
			if(tmpFile.length()==mSize){
				if(Utils.copyFile(pictureInfo.getTmpPath(), pictureInfo.getLocalPath())){
					return RESULT_DOWNLOAD_SUCCESS;
				}
				return RESULT_DOWNLOAD_ERR;
			}
			hasRead = tmpFile.length();
		}
		
		InputStream in = null;
		HttpResponse response = null;
		FileOutputStream outputStream = null;
		WipetHttpConnection httpConnect = WipetHttpConnection.getInstance();
		if(httpConnect != null){
				 WipetHttpService httpMessage = new WipetHttpService(httpConnect);
				try{
					String[] strs = httpMessage.getTokenInfo(this.imei);
					// When no token comes back (null or the string "null"), the downloadUrl passed
					// in is fetched unchanged.
					if(strs[0] != null&& !strs[0].equals("null")){
						String token = strs[0];
						String des_key = strs[1];
						// Resource 12 resumed after 4096 bytes gives fid=12&hr=4096, which is
						// DES-encoded with the returned key and then URL-encoded for the query
						// string.
						String paramStr = "fid="+pictureInfo.resource_id+"&hr="+hasRead;
						String p2Des = DESCoderUtils.desEncode(paramStr, des_key);
						p2Des=URLEncoder.encode(p2Des, "utf-8");
						String fullUrl = Constants.HTTP_DATA_IFS_SERVER+
										 "ifs.php?a=fileRecommend4&m=Download&p1="+
										 token+"&p2=" + p2Des;
						downloadUrl = fullUrl;
						mDownloadUrl = downloadUrl;
	
				}
			
				response = httpConnect.httpDownLoadGet(downloadUrl);
				int statusCode = response.getStatusLine().getStatusCode();
				// A non-2xx status fails before the temp file is opened, so nothing is written.
				if(statusCode < 200 || statusCode >= 300) return RESULT_DOWNLOAD_ERR;
				File apkFile = new File(pictureInfo.getLocalPath());
				mAbsoluteApkPath = apkFile.getAbsolutePath();
				// Append mode keeps the hasRead bytes already on disk and adds the response bytes
				// after them.
				outputStream = new FileOutputStream(tmpFile,true);
				in = response.getEntity().getContent();
				long fullSize = mSize;
				// readSize counts remaining bytes, so fullSize-readSize is the total on disk; with
				// mSize 20000 and hasRead 4000, one 8192-byte read publishes (20000-7808)/20000 =
				// 0.6096.
				long readSize = fullSize - hasRead;
				int numread;
				byte[] buffer = new byte[8192];//8k
				while((numread = in.read(buffer, 0, 8192))!=-1){
					outputStream.write(buffer, 0, numread);
					readSize -= numread;
					publishProgress((float)(fullSize-readSize)/(float)fullSize);
				}
				outputStream.flush();
				outputStream.close();
				in.close();
				// On a length mismatch the temp file is truncated back to hasRead, discarding this
				// attempt's bytes so the next run resumes from the same offset.
				if(tmpFile.length()!=mSize){
					RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
					raf.setLength(hasRead);
					raf.close();
					return RESULT_DOWNLOAD_ERR;
				}
				// Makes the temp file readable by all users before it is copied.
				tmpFile.setReadable(true, false);
				// The temp file is deleted only after a successful copy; if the copy fails it
				// stays, and the next run takes the complete-temp path.
				if(Utils.copyFile(pictureInfo.getTmpPath(), pictureInfo.getLocalPath())){//下载完成，转移文件到正确目录
					tmpFile.delete();
					return RESULT_DOWNLOAD_SUCCESS;
				}
				return RESULT_DOWNLOAD_ERR;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		// Reached after an exception or when no connection instance exists; closes any stream a
		// failure left open mid-transfer.
		if(outputStream!=null){
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(in !=null){
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		result = RESULT_DOWNLOAD_ERR;
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(mResulter!=null){
			// mDownloadUrl is the rebuilt token URL when one was made, otherwise the URL passed
			// in.
			mResulter.do_download_result(result, mDownloadUrl, mAbsoluteApkPath, mFileInfo);
		}
	}
	
	@Override
	protected void onProgressUpdate(Float... values) {
		// Each call forwards only the first value, and skips it when it is null or absent.
		if(mProgressor!=null&&values.length>0&&values[0]!=null){
			mProgressor.do_progress(values[0]);
		}
	}


}
