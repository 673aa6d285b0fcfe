/*
 * Logs in to the cloud service with a third-party account and, when the account has no avatar yet,
 * uploads the third-party head image as the avatar. doInBackground runs checkConnectCamorama(),
 * fetches a token pair and logs in. If the returned avatar is empty, it downloads head_img with
 * getHttpBitmap, writes it with savePicture and uploads that file. onPostExecute then calls back
 * whichever of MainActivity or LoginActivity the stored activity is.
 */
package com.evtenor.app.camorama.localtask.http;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.login.LoginActivity;
import com.evtenor.app.camorama.main.MainActivity;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.ParseException;
import org.json.JSONException;

public class WipetCloudThirdPartyLoginTask extends WipetCloudBaseTask {
	private Activity mActivity;
	private String imei;
	private String unionid;
	private String openid;
	private String type;
	private String nickname;
	private String gender;
	private String email;
	private String mobile;
	private String age;
	private String head_img;
	private UserInfo userinfo = null;
	/**
	 * Only feeds the doInBackground return value, and onPostExecute goes by userinfo instead.
	 */
	private boolean result = true;

	
	public WipetCloudThirdPartyLoginTask(Activity activity, String imei,
			String unionid, String openid, String type, String nickname,
			String gender, String email, String mobile, String age, String head_img) {
		super();
		this.mActivity = activity;
		this.imei = imei;
		this.unionid = unionid;
		this.openid = openid;
		this.type = type;
		this.nickname = nickname;
		this.gender = gender;
		this.email = email;
		this.mobile = mobile;
		this.age = age;
		this.head_img = head_img;
	}


	@Override
	protected Object doInBackground(Object... params) {
		if (this.checkConnectCamorama()) {
			result = false;
			return result;
		}
		if (imei != null) {
			WipetHttpConnection httpconn = WipetHttpConnection.getInstance();
			WipetHttpService service = new WipetHttpService(httpconn);
			try {
				String[] mtoken = service.getTokenInfo(imei);
				if (mtoken[0] != null && (!mtoken[0].equals("null"))) {
					userinfo = service.wipetcGrantloudLogin(mtoken[0], mtoken[1], unionid, openid, type, nickname, 
							gender, email, mobile, age);
					// The avatar upload runs only when the login reply has no avatar and a
					// head_img URL was given. A failed download gives a null bitmap, savePicture
					// then returns null, and the upload is skipped without failing the login.
					if (userinfo.avatar == null || userinfo.avatar.equals("")) {
						if (head_img != null && !head_img.equals("")) {
							Bitmap bitmap = getHttpBitmap(head_img);
							String savepath = savePicture(bitmap);
							if (savepath != null) {
								String[] upload_result = service.wipetcloudUploadAvatar(mtoken[0], mtoken[1], userinfo.id, savepath);
								// Only a reply whose second entry is "0" replaces the avatar,
								// taking the third entry as the new value.
								if (upload_result != null && upload_result[1].equals("0")) {
									userinfo.avatar = upload_result[2];
								}
							}
						}
					}
					// Reached once the login call returns without throwing, whatever happened to
					// the avatar upload.
					return (result = true);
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
		// Success is judged by userinfo alone, so an exception thrown after the login call still
		// reports success with that user. An activity of any other type gets no callback.
		if (this.mActivity instanceof MainActivity) {
			if (userinfo != null) {
				((MainActivity)this.mActivity).do_login_result(true, this.userinfo);
			} else {
				((MainActivity)this.mActivity).do_login_result(false, null);
			}
		} else if (this.mActivity instanceof LoginActivity) {
			if (userinfo != null) {
				((LoginActivity)this.mActivity).do_login_result(true, this.userinfo);
			} else {
				((LoginActivity)this.mActivity).do_login_result(false, null);
			}
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Opens the URL directly and decodes the stream. A bad URL or a read error is printed and
	 * yields null, as does data that BitmapFactory cannot decode.
	 */
	public Bitmap getHttpBitmap(String url) {
        Bitmap bitmap = null;
        try {
                InputStream is = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
        } catch (MalformedURLException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }
        return bitmap;
	}


	/**
	 * Writes the bitmap as a JPEG at quality 100 to one fixed file under Constants.PATH_TMP,
	 * replacing any earlier copy, and returns that path. A null bitmap or a write error returns
	 * null.
	 */
	public String savePicture(Bitmap bitmap) {
		String saveDir = Constants.PATH_TMP + "/thirdparty.jpg";
		File file = new File(saveDir);
		FileOutputStream out = null;
		if (bitmap == null) {
			return null;
		}
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			return saveDir;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			Utils.closeQuietly(out);
			return null;
		}
	}
}
