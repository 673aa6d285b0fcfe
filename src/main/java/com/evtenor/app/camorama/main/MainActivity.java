/*
 * Hosts the four bottom-tab fragments and coordinates the flows started from them: app and patch
 * version checks, APK download and install, the camera connection chain, recommended-video
 * downloads, social logins and local video merging. UI work from task and SDK callbacks is posted
 * as message codes through sendEmptyMessage and carried out in OnMsg. Camera steps are queued with
 * addHighTask and come back through taskResult, where response picks the next task by task name.
 * Most pop-ups share one popupWindow field, while the download and merge dialogs keep their own
 * windows and views so progress callbacks can reach them. Child activities report back through
 * request codes handled in onActivityResult.
 */
package com.evtenor.app.camorama.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameratask.DownloadPatchTask;
import com.evtenor.app.camorama.cameratask.GetCameraVersionTask;
import com.evtenor.app.camorama.cameratask.GetConnectForChangeTask;
import com.evtenor.app.camorama.cameratask.GetConnectForLiveTask;
import com.evtenor.app.camorama.cameratask.GetFirstShortConnectTask;
import com.evtenor.app.camorama.cameratask.GetLongConnectTask;
import com.evtenor.app.camorama.cameratask.SendRebootTask;
import com.evtenor.app.camorama.cameratask.SetPatchTask;
import com.evtenor.app.camorama.command.CameraCommand;
import com.evtenor.app.camorama.comments.CommentsActivity;
import com.evtenor.app.camorama.connect.ConnectPowerActivity;
import com.evtenor.app.camorama.encoder.FFmpegMerge;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.entity.RecommendInfo;
import com.evtenor.app.camorama.firmwareupdate.CameraVersionInfo;
import com.evtenor.app.camorama.firmwareupdate.FirmwareUploadActivity;
import com.evtenor.app.camorama.general.BaseLocalFragmentActivity;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mylog;
import com.evtenor.app.camorama.general.RebootPopView;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.localtask.http.JSONUtil;
import com.evtenor.app.camorama.localtask.http.UploadLogTask;
import com.evtenor.app.camorama.localtask.http.WipetCheckApkVersionTask;
import com.evtenor.app.camorama.localtask.http.WipetCloudThirdPartyLoginTask;
import com.evtenor.app.camorama.playback.ImagePlayerActivity;
import com.evtenor.app.camorama.playback.LiveActivity;
import com.evtenor.app.camorama.playback.LocalPlayerActivity;
import com.evtenor.app.camorama.playback.RecomendVideoActivity;
import com.evtenor.app.camorama.playback.RecomendVideoShowActivity;
import com.evtenor.app.camorama.provider.MyFileProvider;
import com.evtenor.app.camorama.settings.FirstSettingPasswordActivity;
import com.evtenor.app.camorama.settings.SettingsActivity;
import com.evtenor.app.camorama.thirdpartylogin.SocialSDKManager;
import com.evtenor.app.camorama.thirdpartylogin.core.ILoginListener;
import com.evtenor.app.camorama.thirdpartylogin.core.LoginResultModel;
import com.evtenor.app.camorama.wipetcloud.DeleteAlbumPopView;
import com.evtenor.app.camorama.wipetcloud.DownLoadFilePopView;
import com.evtenor.app.camorama.wipetcloud.DownloadPopView;
import com.evtenor.app.camorama.wipetcloud.DownloadUpdateTask;
import com.evtenor.app.camorama.wipetcloud.PictureInfo;
import com.evtenor.app.camorama.wipetcloud.UpdateFirmPopView;
import com.evtenor.app.camorama.wipetcloud.UserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseLocalFragmentActivity implements
		DownloadUpdateTask.DownloadProgressor, DownloadUpdateTask.DownloadResulter {
	public final String TAG = getClass().toString();

	/**
	 * Shared by every centered pop-up except the download and merge dialogs; each show method
	 * overwrites it, so only the most recently shown one is reachable here.
	 */
	private PopupWindow popupWindow;
	/**
	 * Kept apart from popupWindow so do_progress and do_download_result can reach the download
	 * window while other pop-ups come and go.
	 */
	private PopupWindow uploadPopupWindow;

	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * ends the process.
	 */
	private long exitTime = 0;
	/**
	 * Index of the selected bottom tab; -1 means none yet, so the first setBottomMenu(0) from
	 * onCreate is not skipped by the same-index check.
	 */
	private int currIndex = -1;
	private LinearLayout main_bottom;
	private LinearLayout layout_delete_and_merge;

	private ImageView menu_img0;
	private ImageView menu_img1;
	private ImageView menu_img2;
	private ImageView menu_img3;
	private TextView menu_txt0;
	private TextView menu_txt1;
	private TextView menu_txt2;
	private TextView menu_txt3;
	/**
	 * Colors for unselected (a state list) and selected (plain red) tab labels, loaded in initMenu
	 * and applied by CleanBottomMenu and setBottomMenu.
	 */
	private ColorStateList menu_text_color_n;
	private int menu_text_color_p;

	private String error_txt;

	/**
	 * Refreshed from the application on each tab switch and after a successful login.
	 */
	public UserInfo curUserInfo;

	private FragmentTransaction fragmentTransaction;
	private FragmentCamorama fragmentCamorama;
	private FragmentAlbum fragmentAlbum;
	public FragmentRecommend fragmentRecommend;
	private FragmentMe fragmentMe;
	/**
	 * Message codes dispatched in OnMsg; the public ones can also be posted from outside this
	 * class.
	 */
	public final int MSG_CHECK_CONNECT_FORVERSION = 102;
	public final int MSG_REFRESH_RECOMMEND_LIST = 103;
	private final int MSG_SHOW_PROGRESS = 109;
	public final int MSG_CLOSE_PROGRESS = 110;
	private final int MSG_PROCESS_SHOW = 205;
	private final int MSG_REBOOT_SHOW = 206;
	private final int MSG_UPDATE_SHOW = 207;
	private final int MSG_DOWNLOAD_PATCH = 208;
	private final int MSG_INSTALL_APK = 209;
	public final int MSG_REFRESH_PICTURE_LISTVIEW = 300;
	/**
	 * Set from a 200 result of GetCameraVersionTask and read by updateShow.
	 */
	private CameraVersionInfo cameraVersionInfo;
	private Configs configs;
	private final int MSG_MERGE_PROGRESS = 302;

	/**
	 * True once the user chooses the firmware update, which stops the firmware pop-up's dismiss
	 * listener from going on to the Wi-Fi password check; checkConnectForLive resets it.
	 */
	private boolean bUpdateFirm = false;

	/**
	 * Recommended item to download; set by confirmDownload or, after the preview activity returns
	 * 200, from the application's info field.
	 */
	private RecommendInfo downloadInfo;

	/**
	 * Slide animations shared by the tab bar and the delete-and-merge bar in showDeleteAndMerge.
	 */
	private Animation animBottomEnter;
	private Animation animBottomExit;

	/**
	 * Order matters: configs must exist before checkVersion reads it, the title bar must be set up
	 * before setBottomMenu calls title.clean(), and the menu views must be bound before
	 * setBottomMenu(0) colors them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		configs = new Configs(this);

		Utils.setColor(this, R.color.red);
		initTitle();
		initMenu();
		initFragment();
		setBottomMenu(0);
		error_txt = getResources().getString(R.string.login_error);

		initBottom();

		// isCheckNewVersion becomes true once the new-version pop-up has been touched away, so
		// from then on the app version check is skipped at startup.
		if (!configs.isCheckNewVersion())
			checkVersion();
		// Nothing sends MSG_CHECK_CONNECT_FORVERSION, so the crash logs of earlier runs go up here.
		checkErrorLog();
	}

	// 切换当前网络为手机自己的网络
	private void ChangeNetwork() {
		// Below API 21 the NetworkRequest APIs do not exist, so the method does nothing there.
		if (Build.VERSION.SDK_INT >= 21) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
			NetworkRequest request = builder.build();

			// When a cellular network becomes available, the process is bound to it
			// (bindProcessToNetwork from API 23, the older static call before), and the callback
			// unregisters itself so this happens only once per request.
			connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					super.onAvailable(network);
					if (Build.VERSION.SDK_INT >= 23)
						connectivityManager.bindProcessToNetwork(network);
					else
						ConnectivityManager.setProcessDefaultNetwork(network);

					connectivityManager.unregisterNetworkCallback(this);
				}
			});
		}
	}

	/**
	 * Sends the installed version code, as a string, with Utils.getIMEI() to
	 * WipetCheckApkVersionTask; the last argument is passed empty.
	 */
	private void checkVersion() {
		String version = Utils.getVersionCode(this) + "";
		new WipetCheckApkVersionTask().execute(this, Utils.getIMEI(), version, "");
	}

	// 发送日志
	private void checkErrorLog() {
		// Runs at startup and again when the first short connection returns 404.
		UploadLogTask task = new UploadLogTask(this);
		task.execute();
	}

	/**
	 * Wires the title bar: help opens the connection screen for a result, settings opens
	 * SettingsActivity, the tab list switches album views, and the select button toggles album
	 * multi-select.
	 */
	private void initTitle() {
		title = findViewById(R.id.title);
		title.setTitleName(getResources().getString(R.string.menu_camorama));
		title.setHelpOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startConnectPower();
			}
		});
		title.setSettingOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent().setClass(MainActivity.this, SettingsActivity.class));
			}
		});
		title.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Tab clicks act only when the album fragment exists and a different view is
				// chosen; multi-select is cancelled first so a selection does not carry over into
				// the new view.
				if (fragmentAlbum != null) {
					// 判断当前显示位置
					if (fragmentAlbum.curViewID != position) {
						title.onClickTab(position);
						if (isSelectClick) {
							isSelectClick = false;
							title.setSelectText(getString(R.string.title_select));
							fragmentAlbum.changeSelect(isSelectClick);
						}

						fragmentAlbum.changeView(position);
					}
				}
			}
		});

		title.setSelectOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Runs before the flag flips, on both entering and leaving select mode.
				Utils.cleanClickList();

				if (isSelectClick) {
					isSelectClick = false;
					title.setSelectText(getString(R.string.title_select));
				} else {
					isSelectClick = true;
					title.setSelectText(getString(R.string.cancel));
				}
				// Needs fragmentAlbum set, which happens the first time the album tab is shown.
				fragmentAlbum.changeSelect(isSelectClick);
			}
		});
	}

	/**
	 * Only the FragmentMe tag changes the title; any other tag leaves it as is.
	 */
	public void changeTitle(String fagmentTag) {
		if ("FragmentMe".equals(fagmentTag)) {
			title.setTitleName(getResources().getString(R.string.menu_me));
			title.setSettingShow();
		}
	}

	/**
	 * Adds the camera fragment as the container's first content; setBottomMenu(0) in onCreate then
	 * replaces it through showFragmentCamorama.
	 */
	private void initFragment() {

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentCamorama = FragmentCamorama.getInstance();
		fragmentTransaction.add(R.id.container, fragmentCamorama);
		fragmentTransaction.commit();
	}

	/**
	 * Each show method starts a fresh transaction and replaces the container's content, so only
	 * one tab fragment is attached at a time.
	 */
	private void showFragmentCamorama() {

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentCamorama = FragmentCamorama.getInstance();
		fragmentTransaction.replace(R.id.container, fragmentCamorama);
		fragmentTransaction.commit();
	}

	private void showFragmentAlbum() {

		// Clears two shared Constants strings on each entry to the album tab.
		Constants.CLICK_SAVE_LOCAL = "";
		Constants.CLICK_SAVE_EDIT = "";

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentAlbum = FragmentAlbum.getInstance();
		fragmentTransaction.replace(R.id.container, fragmentAlbum);
		fragmentTransaction.commit();
	}

	private void showRecommend() {

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentRecommend = FragmentRecommend.getInstance();
		fragmentTransaction.replace(R.id.container, fragmentRecommend);
		fragmentTransaction.commit();
	}

	private void showFragmentMe() {

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentMe = FragmentMe.getInstance();
		fragmentTransaction.replace(R.id.container, fragmentMe);
		fragmentTransaction.commit();
	}

	/**
	 * Binds the four tab icons and labels and makes each tab button call setBottomMenu with its
	 * index, 0 to 3.
	 */
	private void initMenu() {
		menu_text_color_n = getResources().getColorStateList(R.drawable.menu_text_red);
		menu_text_color_p = getResources().getColor(R.color.red);

		menu_img0 = findViewById(R.id.menu_img0);
		menu_img1 = findViewById(R.id.menu_img1);
		menu_img2 = findViewById(R.id.menu_img2);
		menu_img3 = findViewById(R.id.menu_img3);

		menu_txt0 = findViewById(R.id.menu_txt0);
		menu_txt1 = findViewById(R.id.menu_txt1);
		menu_txt2 = findViewById(R.id.menu_txt2);
		menu_txt3 = findViewById(R.id.menu_txt3);

		LinearLayout btn0 = findViewById(R.id.btn0);
		LinearLayout btn1 = findViewById(R.id.btn1);
		LinearLayout btn2 = findViewById(R.id.btn2);
		LinearLayout btn3 = findViewById(R.id.btn3);

		btn0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBottomMenu(0);
			}
		});
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBottomMenu(1);
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBottomMenu(2);
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBottomMenu(3);
			}
		});

	}

	/**
	 * Repeating the current index returns early, so tapping the active tab does not rebuild its
	 * fragment. Otherwise every tab gets its unselected look, the chosen one is highlighted, the
	 * title bar is rebuilt for it and its fragment replaces the current one; an index outside 0 to
	 * 3 only resets the tabs and is still stored.
	 */
	private void setBottomMenu(int index) {
		if (currIndex == index)
			return;

		// Reads the user again on every switch, so a tab sees a login made since the last switch.
		curUserInfo = ((ApplicaionEx) getApplication()).getUser_2();

		CleanBottomMenu();
		switch (index) {
			case 0:
				menu_img0.setBackgroundResource(R.mipmap.camorama_p);
				menu_txt0.setTextColor(menu_text_color_p);
				title.clean();
				title.setTitleName(getResources().getString(R.string.app_name));
				title.setHelpShow();

				showFragmentCamorama();
				break;
			case 1:
				menu_img1.setBackgroundResource(R.mipmap.mobile_album_p);
				menu_txt1.setTextColor(menu_text_color_p);
				title.clean();

				title.setAlbumShow();
				// The album title shows Cancel while multi-select is still on from an earlier
				// visit, keeping the button text in step with isSelectClick.
				if (isSelectClick) {
					title.setSelectText(getString(R.string.cancel));
				} else {
					title.setSelectText(getString(R.string.title_select));
				}
				showFragmentAlbum();
				break;
			case 2:
				menu_img2.setBackgroundResource(R.mipmap.recommend_p);
				menu_txt2.setTextColor(menu_text_color_p);
				title.clean();
				title.setTitleName(getResources().getString(R.string.menu_recommend));

				showRecommend();
				break;
			case 3:
				menu_img3.setBackgroundResource(R.mipmap.me_p);
				menu_txt3.setTextColor(menu_text_color_p);
				title.clean();
				title.setTitleName(getResources().getString(R.string.menu_me));
				title.setSettingShow();

				showFragmentMe();
				break;

			default:
				break;
		}

		this.currIndex = index;
	}

	private void CleanBottomMenu() {
		menu_img0.setBackgroundResource(R.drawable.menu_camorama);
		menu_img1.setBackgroundResource(R.drawable.menu_mobile_album);
		menu_img2.setBackgroundResource(R.drawable.menu_recommend);
		menu_img3.setBackgroundResource(R.drawable.menu_me);

		menu_txt0.setTextColor(menu_text_color_n);
		menu_txt1.setTextColor(menu_text_color_n);
		menu_txt2.setTextColor(menu_text_color_n);
		menu_txt3.setTextColor(menu_text_color_n);
	}

	/**
	 * Dispatches on entity type: 100 opens ImagePlayerActivity with request 10087, 101 opens
	 * LocalPlayerActivity with request 10086, and 103 opens RecomendVideoShowActivity without a
	 * result. Types 100 and 101 need a non-null path to an existing file, otherwise nothing
	 * happens; type 103 needs only a non-null share path; any other type is ignored.
	 */
	@Override
	public void showFileDetail(CamoramaEntity entity) {
		if (100 == entity.getType() || 101 == entity.getType()) {
			if (entity.getFilePath() == null) {
				return;
			}

			if (Utils.isFileExists(entity.getFilePath())) {
				// 需要结果返回时
				if (100 == entity.getType()) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, ImagePlayerActivity.class);
					intent.putExtra("mFilePath", entity.getFilePath());
					intent.putExtra("mThumbFilePath", entity.getThumbPath());
					startActivityForResult(intent, 10087);
				} else if (101 == entity.getType()) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LocalPlayerActivity.class);
					intent.putExtra("mFilePath", entity.getFilePath());
					intent.putExtra("mThumbFilePath", entity.getThumbPath());
					startActivityForResult(intent, 10086);
				}
			}
		} else if (103 == entity.getType()) {
			if (entity.getShareVidePath() == null) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, RecomendVideoShowActivity.class);
			intent.putExtra("mFilePath", entity.getShareVidePath());
			intent.putExtra("mFileName", entity.getName());

			startActivity(intent);
		}

	}

	/**
	 * Acts only when the call succeeded, data[0] is "true" and data[1] is "0"; data must then hold
	 * at least four entries. data[3] is first tried as a patch list, and data[2] is a JSON object
	 * whose url, version and optional patchList drive the new-version pop-up.
	 */
	public void do_check_version_result(boolean success, String[] data) {
		String url = "";
		String remark = "";
		String pv = "";
		if (success && data != null && data[0].equals("true") && data[1].equals("0")) {
			remark = data[2];
			url = data[3];
			checkPatchJSON(url);

			// A remark shorter than 8 characters, such as "{}", is treated as no new version and
			// ends the method before any parsing.
			if (remark == null || remark.trim().length() < 8)
				return;

			String newVersionUrlString = "";
			try {
				JSONObject newVersionJson = new JSONObject(remark);
				newVersionUrlString = JSONUtil.optString(newVersionJson, "url");
				pv = JSONUtil.optString(newVersionJson, "version");
				JSONUtil.optString(newVersionJson, "remark");
				if (newVersionJson.has("patchList")) {
					String patch = JSONUtil.optString(newVersionJson, "patchList");
					checkPatchJSON(patch);
				}

				// The url arrives percent-encoded; decoding it before Uri.parse lets the last path
				// segment be read, so a path ending in /files/app.apk gives the file name app.apk.
				newVersionUrlString = URLDecoder.decode(newVersionUrlString, "UTF-8");

				List<String> pathSegs = Uri.parse(newVersionUrlString).getPathSegments();

				String fileName = pathSegs.isEmpty() ? "" : pathSegs.get(pathSegs.size() - 1);

				url = newVersionUrlString;

				// The pop-up appears only when the url, its file name and the version are all
				// non-empty; fileName serves only this check.
				if (!TextUtils.isEmpty(newVersionUrlString) && !TextUtils.isEmpty(fileName)
						&& !TextUtils.isEmpty(pv)) {
					showNewVersionPopUpWindow(pv, url);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps array entries with sw_ver "3.3", in_use "1" and is_deleted "0"; for each match it
	 * stores the version as sw_ver + "." + p_ver, so p_ver "6" gives "3.3.6", plus the decoded
	 * patch_url, in configs. A later match overwrites an earlier one, so the last qualifying entry
	 * wins. Text that is not a JSON array is caught and only printed.
	 */
	private void checkPatchJSON(String patch) {
		if (!Utils.isNotEmpty(patch))
			return;
		try {
			JSONArray array = new JSONArray(patch);
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String sw_ver = JSONUtil.optString(object, "sw_ver");
					String p_ver = JSONUtil.optString(object, "p_ver");
					String in_use = JSONUtil.optString(object, "in_use");
					String is_deleted = JSONUtil.optString(object, "is_deleted");
					if ("3.3".equals(sw_ver) && "1".equals(in_use) && "0".equals(is_deleted)) {
						configs.setPatchVer(sw_ver + "." + p_ver);
						try {
							String url = JSONUtil.optString(object, "patch_url");
							url = URLDecoder.decode(url, "UTF-8");
							configs.setPatchURL(url);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				// Posted whenever the array is non-empty, even if nothing matched;
				// DownloadPatchTask then works from whatever patch version configs already holds.
				sendEmptyMessage(MSG_DOWNLOAD_PATCH);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从服务器获取文件
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Downloads path into Constants.PATH_TMP/updataCamorama.apk, replacing any earlier
			// copy, and returns that file, or null when external storage is not mounted.
			// Exceptions reach the caller after the finally block closes the streams and
			// disconnects.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength() / 1024);
			// Progress is counted in KB: a 2,500,000-byte body sets the maximum to 2441. When the
			// server sends no length, getContentLength returns -1 and the integer division gives a
			// maximum of 0.
			pd.setProgressNumberFormat("%1d kb/%2d kb");

			InputStream is = null;
			FileOutputStream fos = null;
			BufferedInputStream bis = null;
			try {
				is = conn.getInputStream();
				File file = new File(Constants.PATH_TMP, "updataCamorama.apk");
				fos = new FileOutputStream(file);
				bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				// Copies in 1024-byte chunks and updates the dialog after each chunk with the
				// running total in KB.
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total / 1024);
				}
				fos.flush();
				return file;
			} finally {
				if (fos != null)
					fos.close();
				if (bis != null)
					bis.close();
				if (is != null)
					is.close();
				conn.disconnect();
			}
		} else {
			return null;
		}
	}

	/**
	 * APK waiting for the install-unknown-apps permission; set by installApk and installed again
	 * when the settings screen returns with request 888.
	 */
	private File updateApk;

	/**
	 * Does nothing for a null or missing file or one whose signatures differ from the installed
	 * app. updateApk is cleared first, so on the retry from onActivityResult the file is parked
	 * again only if permission is still missing, and the settings screen opens again.
	 */
	protected void installApk(File file) {
		updateApk = null;
		if (file == null || !file.exists())
			return;

		if (!hasMatchingSignature(file))
			return;

		// From API 26 installing needs the install-unknown-apps permission; without it the file is
		// parked and the settings screen is opened for request 888.
		if (android.os.Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
			updateApk = file;
			startInstallPermissionSettingActivity();
			return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// From API 24 a file URI cannot be handed to another app, so a content URI from
		// MyFileProvider with a read grant is used; older versions get the plain file URI.
		if (android.os.Build.VERSION.SDK_INT >= 24) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri contentUri = MyFileProvider.getMyUri(this, file);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}

		startActivity(intent);
	}

	/**
	 * Accepts the archive only if it parses, carries at least one signature, has this app's
	 * package name, and its signature set equals the installed app's set, order ignored. A missing
	 * installed package or null installed signatures gives false.
	 */
	private boolean hasMatchingSignature(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null)
				return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void startInstallPermissionSettingActivity() {
		// 注意这个是8.0新API
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, 888);
	}

	/**
	 * Shows a non-cancelable horizontal progress dialog, downloads on a new thread, waits 3
	 * seconds, then hands the file to installApk; on any exception the dialog is dismissed and the
	 * error only printed.
	 */
	protected void downLoadApk(final String serverUrl) {
		final ProgressDialog pd; // 进度条对话框

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getString(R.string.checkversion_downloading));

		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(serverUrl, pd);
					sleep(3000);
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Builds the new-version pop-up full screen and modal. Back only dismisses it, while a touch
	 * on its content goes through dismissNewVersionPopUpWindow, which also records the check in
	 * configs so onCreate skips it on later launches.
	 */
	public void showNewVersionPopUpWindow(String version, String urlString) {

		View popView = new FindNewVersionPopView(this, version, urlString);
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissPopUpWindow();
					return true;
				} else
					return false;
			}
		});

		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				dismissNewVersionPopUpWindow();
				return true;
			}
		});

		// Anchors to the first child of the content root; any exception while showing is
		// swallowed, leaving popupWindow assigned but not shown.
		try {
			ViewGroup rootView = findViewById(android.R.id.content);
			popupWindow.showAtLocation(rootView.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}

	public void dismissNewVersionPopUpWindow() {

		dismissPopUpWindow();
		configs.setCheckNewVersion();
	}

	/**
	 * Shown by checkWifi when the device is not on Wi-Fi, before a recommended download; it reuses
	 * the shared popupWindow field.
	 */
	public void showDownloadPopupWindow() {

		View popView = new DownloadPopView(this);
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissPopUpWindow();
					return true;
				} else
					return false;
			}
		});

		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				dismissPopUpWindow();
				return true;
			}
		});

		try {
			ViewGroup rootView = findViewById(android.R.id.content);
			popupWindow.showAtLocation(rootView.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Same modal pattern as the other pop-ups, plus a dismiss listener that continues the live
	 * chain with checkWifiPwd unless gotoUpdateFirm has set bUpdateFirm, so closing it by back or
	 * touch still reaches the patch step.
	 */
	public void showUpdateFirmwarePopWindow(String info) {

		View popView = new UpdateFirmPopView(this, info);
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissPopUpWindow();
					return true;
				} else
					return false;
			}
		});

		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				dismissPopUpWindow();
				return true;
			}
		});

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (!bUpdateFirm) {
					checkWifiPwd();
				}
			}
		});

		try {
			ViewGroup rootView = findViewById(android.R.id.content);
			popupWindow.showAtLocation(rootView.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * The title parameter shadows the activity's title bar field inside this method.
	 */
	public void showDeleteAlbumPopupWIndow(View v, String title) {
		View popView = new DeleteAlbumPopView(this, v, title);
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissPopUpWindow();
					return true;
				} else
					return false;
			}
		});

		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				dismissPopUpWindow();
				return true;
			}
		});

		try {
			ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
			popupWindow.showAtLocation(rootView.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only on the window currently stored in popupWindow and does nothing when none is
	 * showing.
	 */
	public void dismissPopUpWindow() {

		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Request codes are matched in order: 888 retries the parked APK install, 11001 with result
	 * 200 downloads the previewed item, 10086 and 10087 forward album refresh codes, and 10001
	 * with result 10002 starts the change-connection task. Each handled branch returns before the
	 * social login SDK and super see the result; unmatched cases, including 10087 with a result
	 * other than 10086, fall through to them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 888) {
			// Removing any pending MSG_INSTALL_APK first keeps just one install attempt queued.
			removeMessages(MSG_INSTALL_APK);
			sendEmptyMessage(MSG_INSTALL_APK);
			return;
		} else if (requestCode == 11001) {
			if (resultCode == 200) {
				downloadInfo = ((ApplicaionEx) getApplication()).info;
				downloadRecomend();
			}
			return;
		} else if (requestCode == 10086
				&& resultCode == 10086) {
			// Both players answer 10086 to signal a change; the video player's request 10086 maps
			// to album message 17 and the image viewer's request 10087 to 18.
			if (fragmentAlbum != null) {
				fragmentAlbum.sendEmptyMessage(17);
			}
			return;
		} else if (requestCode == 10087
				&& resultCode == 10086) {
			if (fragmentAlbum != null) {
				fragmentAlbum.sendEmptyMessage(18);
			}
			return;
		} else if (requestCode == 10086) {
			// Any other result for the video player's request ends here with 1010; this test must
			// stay after the 10086-result pair above or it would catch those too.
			if (fragmentAlbum != null) {
				fragmentAlbum.sendEmptyMessage(1010);
			}
			return;
		} else if (requestCode == 10001 && resultCode == 10002) {
			checkConnectForChange();
			return;
		}

		SocialSDKManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches message codes posted through sendEmptyMessage; every message, handled or not, is
	 * then passed on to super.OnMsg.
	 */
	@Override
	protected boolean OnMsg(Message msg) {
		switch (msg.what) {
			case MSG_CHECK_CONNECT_FORVERSION:
				checkConnectForVersion();
				break;
			case MSG_REFRESH_RECOMMEND_LIST:
				if (fragmentRecommend != null)
					fragmentRecommend.refreshView();
				break;
			case MSG_SHOW_PROGRESS:
				showProgressDialog();
				break;
			case MSG_CLOSE_PROGRESS:
				closeProgressDialog();
				break;
			case MSG_PROCESS_SHOW:
				closeProgressDialog();
				// Closes any open dialog first and reopens it with the string resource saved by
				// showProgressDialog(int).
				showProgressDialog(rid, false);
				break;
			case MSG_REBOOT_SHOW:
				// The reboot command is queued before the reboot pop-up is shown.
				sendRebootTask();
				showRebootPopUpWindow();
				break;
			case MSG_UPDATE_SHOW:
				updateShow();
				break;
			case MSG_DOWNLOAD_PATCH:
				DownloadPatchTask();
				break;
			case MSG_REFRESH_PICTURE_LISTVIEW:
				closeProgressDialog();
				refreshFragmentMe();
				break;
			case MSG_INSTALL_APK:
				installApk(updateApk);
				break;
			case MSG_MERGE_PROGRESS:
				updateProgress();
				break;

			default:
				break;
		}
		return super.OnMsg(msg);
	}

	/**
	 * String resource id handed from showProgressDialog(int) to the MSG_PROCESS_SHOW case.
	 */
	private int rid;

	public void showProgressDialog(int rid) {
		this.rid = rid;
		this.sendEmptyMessage(MSG_PROCESS_SHOW);
	}

	/**
	 * Offers a firmware update only for a camera on 3.x below 3.3: main "3" and sub "2" give
	 * "V3.2" against "V3.3". Version 3.3 and up, any other main version, unparsable numbers or no
	 * version info go straight to checkWifiPwd; when the pop-up is shown, the chain resumes from
	 * its dismiss listener.
	 */
	private void updateShow() {
		if (cameraVersionInfo != null) {
			try {
				int mainVersion = Integer.parseInt(cameraVersionInfo.getMainVersion());
				int subVersion = Integer.parseInt(cameraVersionInfo.getSubVersion());
				// 当前固件比3.3版本低才会更新固件
				if (mainVersion == 3 && subVersion < 3) {
					String currentString = getResources().getString(R.string.firmware_current_version);
					String newString = getResources().getString(R.string.firmware_new_version);
					old_version = "V" + mainVersion + "." + subVersion;
					new_version = "V3.3";
					showUpdateFirmwarePopWindow(
							currentString + ": " + old_version + "\n" + newString + ": " + new_version);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		checkWifiPwd();
	}

	/**
	 * Version strings prepared by updateShow and passed to FirmwareUploadActivity by
	 * gotoUpdateFirm.
	 */
	private String old_version;
	private String new_version;
	private String new_descript;

	/**
	 * Sets bUpdateFirm before starting the upload screen so the pop-up's dismiss listener does not
	 * also go on to the patch step.
	 */
	public void gotoUpdateFirm() {
		bUpdateFirm = true;
		new_descript = Utils.getUpdateFirmDescript(getResources());

		Intent intent = new Intent();
		intent.setClass(this, FirmwareUploadActivity.class);
		intent.putExtra("old_version", old_version);
		intent.putExtra("new_version", new_version);
		intent.putExtra("new_descript", new_descript);

		startActivity(intent);
	}

	/**
	 * Without a password on the current Wi-Fi the user is sent to FirstSettingPasswordActivity and
	 * the chain stops; with one, SetPatchTask is queued with the patch version from configs.
	 */
	private void checkWifiPwd() {
		String wifiSsid = Utils.getConnectWifiSsid(getApplicationContext());
		boolean hasPwd = Utils.checkIsCurrentWifiHasPassword(wifiSsid, getApplicationContext());
		if (!hasPwd) {
			gotoFirstSettingPassword();
			return;
		}
		setPatchTask();
	}

	public void gotoFirstSettingPassword() {
		Intent intent = new Intent();
		intent.setClass(this, FirstSettingPasswordActivity.class);
		startActivity(intent);
	}

	private void startLive() {
		Intent intent = new Intent();
		intent.setClass(this, LiveActivity.class);
		startActivity(intent);
	}

	/**
	 * A non-null login result is forwarded to WipetCloudThirdPartyLoginTask with platform code "1"
	 * plus the ids, nickname, gender and avatar; a null result shows the login error toast. The
	 * progress callbacks post messages so the dialog is handled in OnMsg.
	 */
	public void clickWechat() {
		SocialSDKManager.login(this,
				com.evtenor.app.camorama.thirdpartylogin.core.Constants.LoginType.LoginTypeWeixin,
				new ILoginListener() {

			@Override
			public void requestWillStart() {
			}

			@Override
			public void requestDidFinish(int code, LoginResultModel result) {
				if (result != null) {
					new WipetCloudThirdPartyLoginTask(MainActivity.this, Utils.getIMEI(), result.union_id,
							result.open_id, "1", result.nick_name, result.getGender(), "", "", "",
							result.head_img).execute();
				} else {
					Toast.makeText(MainActivity.this, error_txt, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void requestShowProgressDialog() {
				sendEmptyMessage(MSG_SHOW_PROGRESS);
			}

			@Override
			public void requestDismissProgressDialog() {
				sendEmptyMessage(MSG_CLOSE_PROGRESS);
			}
		});
	}

	/**
	 * Same flow as clickWechat with platform code "4".
	 */
	public void clickFacebook() {
		SocialSDKManager.login(this,
				com.evtenor.app.camorama.thirdpartylogin.core.Constants.LoginType.LoginTypeFacebook,
				new ILoginListener() {
			@Override
			public void requestWillStart() {
			}

			@Override
			public void requestDidFinish(int code, LoginResultModel result) {
				if (result != null) {
					new WipetCloudThirdPartyLoginTask(MainActivity.this, Utils.getIMEI(), result.union_id,
							result.open_id, "4", result.nick_name, result.getGender(), "", "", "",
							result.head_img).execute();
				} else {
					Toast.makeText(MainActivity.this, error_txt, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void requestShowProgressDialog() {
				sendEmptyMessage(MSG_SHOW_PROGRESS);
			}

			@Override
			public void requestDismissProgressDialog() {
				sendEmptyMessage(MSG_CLOSE_PROGRESS);
			}
		});
	}

	/**
	 * Same flow as clickWechat with platform code "5".
	 */
	public void clickTwitter() {
		SocialSDKManager.login(this,
				com.evtenor.app.camorama.thirdpartylogin.core.Constants.LoginType.LoginTypeTwitter,
				new ILoginListener() {
			@Override
			public void requestWillStart() {
			}

			@Override
			public void requestDidFinish(int code, LoginResultModel result) {
				if (result != null) {
					new WipetCloudThirdPartyLoginTask(MainActivity.this, Utils.getIMEI(), result.union_id,
							result.open_id, "5", result.nick_name, result.getGender(), "", "", "",
							result.head_img).execute();
				} else {
					Toast.makeText(MainActivity.this, error_txt, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void requestShowProgressDialog() {
				sendEmptyMessage(MSG_SHOW_PROGRESS);
			}

			@Override
			public void requestDismissProgressDialog() {
				sendEmptyMessage(MSG_CLOSE_PROGRESS);
			}
		});
	}

	/**
	 * Opens the connection screen for request 10001; a 10002 result restarts the connection
	 * through checkConnectForChange.
	 */
	private void startConnectPower() {
		Intent intent = new Intent();
		intent.setClass(this, ConnectPowerActivity.class);
		startActivityForResult(intent, 10001);
	}

	/**
	 * Accepts the login only when success is "true" and status is "0"; the user is stored in the
	 * application and read back, then fragmentMe.goToMineView() runs, which needs the Me tab to
	 * have been shown once so fragmentMe is set.
	 */
	public void do_login_result(boolean success, UserInfo user) {
		if (success && user != null && user.success.equals("true") && user.status.equals("0")) {
			((ApplicaionEx) getApplication()).setUser(user);
			curUserInfo = ((ApplicaionEx) getApplication()).getUser_2();

			fragmentMe.goToMineView();

		}
	}

	public void showRebootPopUpWindow() {
		View popView = new RebootPopView(this);
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissPopUpWindow();
					return true;
				} else
					return false;
			}
		});

		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				dismissPopUpWindow();
				return true;
			}
		});

		try {
			ViewGroup rootView = findViewById(android.R.id.content);
			popupWindow.showAtLocation(rootView.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Queues the first short connection check with a progress indicator; a 404 result falls back
	 * to the app version check and log upload in response.
	 */
	public void checkConnectForVersion() {
		GetFirstShortConnectTask task = new GetFirstShortConnectTask(this);
		task.setShowProgress();
		addHighTask(task);
	}

	/**
	 * Follows a successful live or change connection; its success leads to GetCameraVersionTask.
	 */
	public void checkLongConnectTask() {
		GetLongConnectTask task = new GetLongConnectTask(this);
		addHighTask(task);
	}

	/**
	 * Start of the live chain: copies the bundled patch, clears bUpdateFirm so a new firmware
	 * pop-up can continue the chain, and queues the live connection task.
	 */
	public void checkConnectForLive() {
		copyPatch();
		bUpdateFirm = false;
		GetConnectForLiveTask task = new GetConnectForLiveTask(this);
		task.setShowProgress();
		addHighTask(task);
	}

	/**
	 * Copies the bundled patch_3.3.6.zip asset into Constants.PATH_TMP unless a file is already
	 * there, which also lets DownloadPatchTask skip fetching version 3.3.6.
	 */
	private void copyPatch() {
		String tempZipFile = Constants.PATH_TMP + "/patch_3.3.6.zip";
		File upgradeFile = new File(tempZipFile);
		if (upgradeFile.exists() && upgradeFile.isFile())
			return;
		Utils.CopyAssets(this, "patch_3.3.6.zip", tempZipFile);
	}

	public void checkConnectForChange() {
		GetConnectForChangeTask task = new GetConnectForChangeTask(this);
		task.setShowProgress();
		addHighTask(task);
	}

	private void getCameraVersionTask() {
		GetCameraVersionTask task = new GetCameraVersionTask(this);
		addHighTask(task);
	}

	private void setPatchTask() {
		SetPatchTask task = new SetPatchTask(this, configs.getPatchVer());
		addHighTask(task);
	}

	public void sendRebootTask() {
		SendRebootTask task = new SendRebootTask(this);
		addHighTask(task);
	}

	/**
	 * Fetches a patch only when configs holds a version and patch_<version>.zip is not already in
	 * Constants.PATH_TMP, so version 3.3.6 reuses the copied asset.
	 */
	private void DownloadPatchTask() {
		String patchVer = configs.getPatchVer();
		if (Utils.isNotEmpty(patchVer)) {
			String tempZipFile = Constants.PATH_TMP + "/patch_" + patchVer + ".zip";
			File upgradeFile = new File(tempZipFile);
			if (upgradeFile.exists() && upgradeFile.isFile())
				return;
			DownloadPatchTask task = new DownloadPatchTask(this, configs);
			addHighTask(task);
		}
	}

	/**
	 * Clears taskdoing after routing the result and, unless the status is 404, runs the next
	 * queued task; after a 404 the queue is not advanced here.
	 */
	@Override
	public void taskResult(String taskName, int statusCode, Object object) {
		super.taskResult(taskName, statusCode, object);
		response(taskName, statusCode, object);
		taskdoing = false;
		if (statusCode != 404) {
			doTaskList();
		}
	}

	/**
	 * Routes a finished task by name. The connection chain runs live or change connection, then
	 * long connection, then camera version, then the firmware check and SetPatchTask; a 404 from
	 * the live, long or version step opens the connection screen, while a 404 from the change step
	 * does nothing.
	 */
	private void response(String taskName, int statusCode, Object object) {
		String t = "GetFirstShortConnectTask";
		if (t.equals(taskName)) {
			// Only a 404 does anything here: the app version check and log upload run again.
			if (statusCode == 404) {
				checkVersion();
				checkErrorLog();
			}
			return;
		}

		t = "GetConnectForLiveTask";
		if (t.equals(taskName)) {
			if (statusCode == 404) {
				startConnectPower();
			} else {
				checkLongConnectTask();
			}
			return;
		}

		t = "GetConnectForChangeTask";
		if (t.equals(taskName)) {
			if (statusCode != 404) {
				checkLongConnectTask();
			}
			return;
		}

		t = "GetLongConnectTask";
		if (t.equals(taskName)) {
			if (statusCode == 404) {
				startConnectPower();
			} else {
				getCameraVersionTask();
			}
			return;
		}

		t = "GetCameraVersionTask";
		if (t.equals(taskName)) {
			if (statusCode == 404) {
				startConnectPower();
			} else if (statusCode == 200) {
				cameraVersionInfo = (CameraVersionInfo) object;
				this.sendEmptyMessage(MSG_UPDATE_SHOW);
			}
		}

		t = "SetPatchTask";
		if (t.equals(taskName)) {
			if (statusCode == 200) {
				// A 200 whose payload prints as "201" leads to the reboot command and pop-up
				// through MSG_REBOOT_SHOW; any other 200 starts LiveActivity, and other statuses
				// do nothing.
				if (object != null && object.toString().equals("201")) {
					sendEmptyMessage(MSG_REBOOT_SHOW);
					return;
				}
				startLive();
			}
		}
	}

	public void showComment(String fid) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, CommentsActivity.class);
		intent.putExtra("fid", fid);
		MainActivity.this.startActivity(intent);
	}

	/**
	 * Progress view of the download window; null whenever the window is gone, which turns late
	 * progress calls into no-ops.
	 */
	DownLoadFilePopView uploadPicToMySpacePopView;

	/**
	 * percent is scaled to whole percent and truncated, so 0.375 shows 37.
	 */
	@Override
	public void do_progress(float percent) {
		if (uploadPicToMySpacePopView != null) {
			int value = (int) (percent * 100);
			uploadPicToMySpacePopView.updateProgress(value);
		}
	}

	/**
	 * Always closes the download window and releases the wake lock first; when the activity is
	 * paused the result is dropped. Status 0 refreshes the recommend list and, with data, opens
	 * the item: is_normal "1" goes to RecomendVideoShowActivity, anything else to
	 * LocalPlayerActivity with the cloud flag and the item's JSON. Status -2 reports low storage,
	 * any other status a network error.
	 */
	@Override
	public void do_download_result(int status, String size, String id, String data) {
		dismissUploadPopUpWindow();

		unregisterWakeLock();
		if (bOnPause)
			return;

		if (status == 0) {
			if (fragmentRecommend != null) {
				fragmentRecommend.refreshView();
			}
			if (data != null) {
				PictureInfo info = new PictureInfo();
				try {
					// A parse failure is only printed; the code goes on with whatever fields were
					// filled.
					info.hydrateFromJson(new JSONObject(data));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if ("1".equals(info.is_normal)) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, RecomendVideoShowActivity.class);
					intent.putExtra("mFilePath", info.getLocalPath());
					intent.putExtra("mFileName", info.show_name);

					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, LocalPlayerActivity.class);
					intent.putExtra("mFilePath", info.getLocalPath());
					intent.putExtra("mThumbFilePath", info.getLocalPath());
					intent.putExtra("isFromCloud", true);
					intent.putExtra("pictureInfo", info.jsonObject.toString());
					startActivity(intent);
				}
			}
		} else {
			if (status == -2)
				Toast.makeText(this, R.string.sdcard_less, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, R.string.not_internet, Toast.LENGTH_LONG).show();
		}
	}

	public void dismissUploadPopUpWindow() {
		if (uploadPopupWindow != null && uploadPopupWindow.isShowing()) {
			uploadPopupWindow.dismiss();
		}

		if (uploadPicToMySpacePopView != null) {
			uploadPicToMySpacePopView = null;
		}
	}

	/**
	 * Unlike the shared pop-ups, this window is not outside-touchable and its content swallows
	 * touches without dismissing, so it stays up until dismissUploadPopUpWindow runs.
	 */
	public void showUploadPopUpWindow(int rid) {
		uploadPicToMySpacePopView = new DownLoadFilePopView(this, rid);
		uploadPicToMySpacePopView.setFocusable(true);
		uploadPicToMySpacePopView.setFocusableInTouchMode(true);
		uploadPicToMySpacePopView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		uploadPopupWindow = new PopupWindow(uploadPicToMySpacePopView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		uploadPopupWindow.setFocusable(true);
		uploadPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		uploadPopupWindow.setOutsideTouchable(false);
		uploadPopupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		try {
			ViewGroup rootView = findViewById(android.R.id.content);
			uploadPopupWindow.showAtLocation(rootView.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the item before checkWifi so both the direct download and the mobile-data pop-up path
	 * act on it.
	 */
	public void confirmDownload(RecommendInfo info) {
		downloadInfo = info;
		checkWifi();
	}

	/**
	 * Needs downloadInfo; shows the progress window, holds a wake lock for the transfer, and
	 * starts DownloadUpdateTask with the decoded and raw file names, the size as a Long, the
	 * item's JSON and the IMEI, with this activity as its progress and result listener.
	 */
	public void downloadRecomend() {
		if (downloadInfo == null)
			return;

		showUploadPopUpWindow(R.string.download);

		registerWakeLock();

		DownloadUpdateTask downloadTask = new DownloadUpdateTask(this, this, this);
		try {
			downloadTask.execute("download",
					URLDecoder.decode(downloadInfo.file_name, "UTF-8"),
					downloadInfo.file_name,
					Long.valueOf(downloadInfo.file_size),
					downloadInfo.jsonObject.toString(),
					Utils.getIMEI());
		} catch (UnsupportedEncodingException e) {
			// Releases the wake lock taken above when the name cannot be decoded.
			e.printStackTrace();
			unregisterWakeLock();
		}
	}

	/**
	 * Passes the item through the application object; onActivityResult reads it back for request
	 * 11001.
	 */
	public void gotoRecomendVideoActivity(RecommendInfo info) {
		((ApplicaionEx) getApplication()).info = info;
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, RecomendVideoActivity.class);
		startActivityForResult(intent, 11001);
	}

	public void checkWifi() {
		if (Utils.isWifi(this)) {
			downloadRecomend();
		} else {
			showDownloadPopupWindow();
		}
	}

	/**
	 * Clears the paused flag so download results are handled again, and runs CameraCommand.clean()
	 * before the base class resumes.
	 */
	@Override
	protected void onResume() {
		bOnPause = false;

		CameraCommand.clean();

		super.onResume();
	}

	/**
	 * Set while paused; do_download_result drops results while it is true.
	 */
	private boolean bOnPause = false;

	/**
	 * Closes the download window on pause; the task's later result still releases the wake lock.
	 */
	@Override
	protected void onPause() {
		bOnPause = true;
		dismissUploadPopUpWindow();
		super.onPause();
	}

	/**
	 * In album select mode back only leaves that mode. Otherwise it needs two presses within 2000
	 * ms: a press at 10000 ms with exitTime 0 shows the toast and stores 10000, and a press at
	 * 11500 ms, 1500 ms later, removes the activity from the application and kills the process.
	 */
	@Override
	public void onBackPressed() {
		if (isSelectClick && currIndex == 1) {
			resetAlbum();
		} else {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - exitTime) > 2000) {
				Toast.makeText(MainActivity.this, R.string.press_again, Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();
			} else {
				ApplicaionEx application = (ApplicaionEx) getApplication();
				application.removeActivity();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	/**
	 * Does nothing unless select mode is on; when it is, fragmentAlbum must be set.
	 */
	@Override
	public void resetAlbum() {
		if (isSelectClick) {
			isSelectClick = false;
			title.setSelectText(getString(R.string.title_select));
			fragmentAlbum.changeSelect(isSelectClick);
		}
	}

	private void refreshFragmentMe() {
		if (fragmentMe != null)
			fragmentMe.refreshPictureListView();
	}

	/**
	 * Loads the bar animations and hooks the delete and merge buttons to the album fragment, when
	 * it exists.
	 */
	private void initBottom() {
		animBottomEnter = AnimationUtils.loadAnimation(this, R.anim.view_bottom_enter);
		animBottomExit = AnimationUtils.loadAnimation(this, R.anim.view_bottom_exit);

		main_bottom = findViewById(R.id.main_bottom);

		layout_delete_and_merge = findViewById(R.id.layout_delete_and_merge);
		View layout_delete = findViewById(R.id.layout_delete);
		layout_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fragmentAlbum != null)
					fragmentAlbum.deleteSelectFiles();
			}
		});

		View layout_merge = findViewById(R.id.layout_merge);
		layout_merge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fragmentAlbum != null)
					fragmentAlbum.mergeSelectFiles();
			}
		});
	}

	/**
	 * Swaps the tab bar and the delete-and-merge bar with slide animations; the visibility checks
	 * keep repeated calls from replaying the animation.
	 */
	public void showDeleteAndMerge(boolean bShow) {
		if (bShow) {
			if (main_bottom.getVisibility() != View.GONE) {
				main_bottom.setVisibility(View.GONE);
				layout_delete_and_merge.setVisibility(View.VISIBLE);

				main_bottom.startAnimation(animBottomExit);
				layout_delete_and_merge.startAnimation(animBottomEnter);
			}
		} else {
			if (main_bottom.getVisibility() != View.VISIBLE) {
				layout_delete_and_merge.setVisibility(View.GONE);
				main_bottom.setVisibility(View.VISIBLE);

				layout_delete_and_merge.startAnimation(animBottomExit);
				main_bottom.startAnimation(animBottomEnter);
			}
		}
	}

	/**
	 * Merge engine for the current job; null when no merge is running, which stops updateProgress.
	 */
	FFmpegMerge merge;
	private String new_size;
	DownLoadFilePopView mergePopView;
	private PopupWindow mergePopupWIndow;

	public void dismissMergePopupWindow() {
		if (mergePopupWIndow != null && mergePopupWIndow.isShowing()) {
			mergePopupWIndow.dismiss();
		}

		if (mergePopView != null) {
			mergePopView = null;
		}
	}

	/**
	 * Modal merge progress window that swallows touches; dismissing it for any reason runs
	 * releaseFFmpegMerge(true), which stops the merge.
	 */
	public void showMergePopupWindow(int rid) {
		mergePopView = new DownLoadFilePopView(this, rid);
		mergePopView.setFocusable(true);
		mergePopView.setFocusableInTouchMode(true);
		mergePopView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		mergePopupWIndow = new PopupWindow(mergePopView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				true);
		mergePopupWIndow.setFocusable(true);
		mergePopupWIndow.setBackgroundDrawable(new BitmapDrawable());
		mergePopupWIndow.setOutsideTouchable(false);
		mergePopupWIndow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mergePopupWIndow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				releaseFFmpegMerge(true);
			}
		});

		try {
			ViewGroup rootView = findViewById(android.R.id.content);
			mergePopupWIndow.showAtLocation(rootView.getChildAt(0), Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 合并
	public void merge(List<CamoramaEntity> list, String path) {
		// Refreshes the album, sorts and filters the selection with Utils, then checks it: fewer
		// than two remaining files, unreadable metadata, a width or height differing from the
		// first file, or too little free space each show a toast and stop. Only then does it store
		// a new merge path in configs, start FFmpegMerge on the file list and begin polling
		// progress.
		if (fragmentAlbum != null)
			fragmentAlbum.mergeRefresh();

		list = Utils.sortByClick(list);
		list = Utils.filterMP4(list);

		// 至少要两个,且一样大小
		if (list.size() < 2) {
			Toast.makeText(MainActivity.this, R.string.merge_error3, Toast.LENGTH_LONG).show();
			return;
		}
		String[] files = new String[list.size()];
		String width = null, height = null;
		long size = 0;
		for (int i = 0; i < list.size(); i++) {
			String filePath = path + "/" + list.get(i).getName();
			File file = new File(filePath);
			size += file.length();

			files[i] = filePath;
			// Each file gets its own retriever, released in finally even when a check returns
			// early.
			MediaMetadataRetriever merd = new MediaMetadataRetriever();
			try {
				merd.setDataSource(filePath);
				// The first file's width and height become the reference; a missing value there
				// fails the whole merge.
				if (i == 0) {
					width = merd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					height = merd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					if (width == null || height == null) {
						Toast.makeText(MainActivity.this, R.string.merge_error0, Toast.LENGTH_LONG).show();
						releaseFFmpegMerge(false);
						return;
					}
				} else {
					if (!(width.equals(merd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
							&& height.equals(merd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)))) {
						Toast.makeText(MainActivity.this, R.string.merge_error1, Toast.LENGTH_LONG).show();
						Mylog.e(getString(R.string.merge_error1));
						releaseFFmpegMerge(false);
						return;
					}
				}
			} catch (RuntimeException e) {
				Toast.makeText(MainActivity.this, R.string.merge_error0, Toast.LENGTH_LONG).show();
				releaseFFmpegMerge(false);
				return;
			} finally {
				try {
					merd.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 剩余空间至少要比文件总大小多100MB
		if (size + 1024 * 1024 * 100 > Utils.getPhoneSDcard()) {
			// For two files of 300 MB each, size is 600 MB and at least 700 MB must be reported
			// free; 1024 * 1024 * 100 is 104,857,600 and fits in an int before the long addition.
			Toast.makeText(MainActivity.this, R.string.merge_error2, Toast.LENGTH_LONG).show();
			releaseFFmpegMerge(false);
			return;
		}


		merge = new FFmpegMerge();
		// The output path is in configs before the merge starts, so it is there when
		// releaseFFmpegMerge passes configs to Utils.checkMergeFile.
		configs.setMergePath(path + "/" + Utils.getSaveName());
		merge.init(configs.getMergePath(), files);

		// startMerge runs before runMerge so the window, wake lock and first progress poll are set
		// up first.
		startMerge();

		try {
			// Both an error code from the listener and any Throwable from runMerge end in
			// releaseFFmpegMerge(true).
			merge.runMerge(new FFmpegMerge.OnErrorListener() {
				@Override
				public void onError(int code) {
					releaseFFmpegMerge(true);
				}
			});
		} catch (Throwable throwable) {
			releaseFFmpegMerge(true);
			throwable.printStackTrace();
		}
	}

	/**
	 * Tears down a merge: releases the wake lock, closes the merge window, runs
	 * Utils.checkMergeFile, stops and drops the engine, and refreshes the album. Closing the
	 * window fires its dismiss listener, which can call this method again with true, so each step
	 * tolerates already-cleared state. bRefreshNow true adds a refresh delayed by 1000 ms; false
	 * adds a second immediate one.
	 */
	private void releaseFFmpegMerge(boolean bRefreshNow) {
		unregisterWakeLock();
		dismissMergePopupWindow();
		// 查看是否有不完整文件
		Utils.checkMergeFile(configs, MainActivity.this);

		if (merge != null) {
			merge.stop();
			merge = null;
		}

		// 刷新合并界面
		if (fragmentAlbum != null) {
			fragmentAlbum.mergeRefresh();
		}

		// 刷新当前界面（合并文件）
		if (fragmentAlbum != null) {
			if (bRefreshNow)
				fragmentAlbum.mergeRefreshDelay(1000L);
			else
				fragmentAlbum.mergeRefresh();
		}
	}

	/**
	 * Shows the merge window, holds a wake lock, and schedules the first progress poll 300 ms
	 * later.
	 */
	public void startMerge() {
		// 开始合并提示框
		showMergePopupWindow(R.string.merge_tile);

		registerWakeLock();

		sendEmptyMessageDelayed(MSG_MERGE_PROGRESS, 300);
	}

	/**
	 * Polls every 300 ms while the window and engine exist; getProgress is scaled by 100, so 0.42
	 * shows 42. At 100 or more the pending poll is removed and the merge is released with a
	 * delayed album refresh.
	 */
	private void updateProgress() {
		if (mergePopView == null || merge == null)
			return;

		// 更新合并界面
		float progress = merge.getProgress() * 100;
		mergePopView.updateProgress((int) (progress));
		if (progress < 100) {
			sendEmptyMessageDelayed(MSG_MERGE_PROGRESS, 300);
		} else {
			removeMessages(MSG_MERGE_PROGRESS);
			releaseFFmpegMerge(true);
		}
	}
}
