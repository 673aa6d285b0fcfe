/*
 * Application-wide setup and shared state for the app, built by explicit calls rather than in
 * onCreate. initApplication, which callers must invoke, sets screen, folder, font and storage-path
 * values in Constants, then opens the database, builds one pooled HTTP client and two image
 * loaders, and installs the crash handler. initLanguage separately fills the server and page URLs
 * in Constants from the device language. The logged-in user, per-type show counters and a list of
 * open activities are kept here, with the user fields and the counters stored in default
 * SharedPreferences.
 */
package com.evtenor.app.camorama.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.RecommendInfo;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.CrashHandler;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.wipetcloud.UserInfo;
import com.evtenor.app.camorama.wipetcloud.imageDown.ImageCache;
import com.evtenor.app.camorama.wipetcloud.imageDown.ImageFetcher;
import com.evtenor.app.camorama.wipetcloud.imageDown.ImageResizer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class ApplicaionEx extends Application {
	/**
	 * Last user passed to setUser or rebuilt by getUser_2; logOut clears the stored preferences
	 * but leaves this field as it is.
	 */
	private UserInfo currentUser = null;

	public RecommendInfo info;

	/**
	 * Activities registered through addActivity, so that removeActivity can finish them all at
	 * once.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	/**
	 * Only the framework callback runs here; none of the setup below happens until initApplication
	 * is called.
	 */
	@Override
	public void onCreate() {
		// 程序创建的时候执行
		super.onCreate();
	}
	
	/**
	 * The order matters: init sets Constants paths and fonts before later steps might use them.
	 * initLanguage is not part of this sequence and must be called separately.
	 */
	public void initApplication() {
		// 初始化Screen 和 文件夹 ；
		// 设置字体；
		init();
		// 创建数据库
		createDatebase(); 
		// 创建网络连接池
		createHttpClient();
		// 创建位图管理器
		createImageWork();
		// 创建位图管理器
		createCardImageWork();
		// 处理软件崩溃
		crash();
	}
	
	/**
	 * Picks the server base from whether the resources report Chinese, then builds every server
	 * URL from it, so nothing that reads these Constants should run before this call.
	 */
	public void initLanguage()
	{
		if (Utils.isZh(getResources()))
		{
			//中文 
			Constants.SERVER = "wipet.cn";
			Constants.HE = 1;
		}
		else
		{
			//其他语言
			Constants.SERVER = "camorama.com";
			Constants.HE = 5;
		}
		
		Constants.WIPET_UPGRADE_SERVER  = "upgrade." +Constants.SERVER ;
		Constants.HTTP_SERVER = "http://share." + Constants.SERVER + "/";  
		Constants.HTTP_DATA_SERVER = "http://data." + Constants.SERVER + "/";
		Constants.HTTP_DATA_IFS_SERVER = "http://share2." + Constants.SERVER + "/";
		Constants.HTTP_DATA_THUMBTAIL_SERVER  = "http://share." + Constants.SERVER + "/"+"ufp/";
		Constants.SERVER_MYSPACE = Constants.HTTP_SERVER + "mobile/list.php?type=wipet&action=";
		Constants.SERVER_TRANSFER = Constants.HTTP_SERVER + "mobile/index.php?s=s&action=";
		Constants.SERVER_UPLOAD = Constants.HTTP_SERVER + "mobile/uploadIFS.php?action=";
		
		String yuyan = "mzsm";
		
		// Japanese resources get the "-ja" folder; every other language, Chinese included, uses
		// the plain folder.
		if (Utils.isJa(getResources()))
			yuyan = "mzsm-ja";
		else
			yuyan = "mzsm";
		
		// The four help pages share the chosen folder, for example HTTP_SERVER +
		// "mzsm-ja/faqForC3.html" under Japanese.
		Constants.FAQ = Constants.HTTP_SERVER + yuyan + "/faqForC3.html";
		Constants.SERVICE_TERMS = Constants.HTTP_SERVER + yuyan + "/camo-mzsm.html";
		Constants.PRIVACY_POLICY = Constants.HTTP_SERVER + yuyan + "/yszc.html";
		Constants.SYBZ = Constants.HTTP_SERVER + yuyan + "/Camorama-Instruction.html";
	}

	/**
	 * The fonts load from assets on every call. The storage paths are filled only when an SD card
	 * is present; otherwise those Constants keep whatever values they already hold.
	 */
	private void init() {
		Utils.initScreen(this);
		Utils.createFolder();
		Constants.typeface = Typeface.createFromAsset(getAssets(), "myfont.ttf");
		Constants.typeface_yy =  Typeface.createFromAsset(getAssets(), "myfont_yy.ttf");
		// Each path is the external storage root joined with a relative folder constant.
		if (Utils.hasSDCard()) {
			File sdcard = Environment.getExternalStorageDirectory();
			Constants.PATH_ALBUM = sdcard + Constants.CAMORAMA_ALBUM;
			Constants.PATH_ICON = sdcard + Constants.CAMORAMA_ICON;
			Constants.PATH_TMP = sdcard + Constants.CAMORAMA_TMP;
			Constants.PATH_LOG = sdcard + Constants.CAMORAMA_LOG;
			Constants.PATH_THUMB = sdcard + Constants.CAMORAMA_THUMB;
			Constants.PATH_SHARE_VIDEO = sdcard + Constants.CAMORAMA_EDIT;
			Constants.PATH_WATERMARK0 = sdcard
					+ Constants.CAMORAMA_WATERMARK + "/.watermark0.png";
			Constants.PATH_WATERMARK1 = sdcard
					+ Constants.CAMORAMA_WATERMARK + "/.watermark1.png";
			Constants.PATH_WATERMARK2 = sdcard
					+ Constants.CAMORAMA_WATERMARK + "/.watermark2.png";
			Constants.PATH_WATERMARK = sdcard
					+ Constants.CAMORAMA_WATERMARK + "/.watermark.png";
			
			Constants.METER_BACKGROUNG = sdcard + Constants.GDATA_PATH + "/meter_bg.png";
			Constants.METER_G_BACKGROUND = sdcard + Constants.GDATA_PATH + "/meter_g.png";
			Constants.METER_RIGHT_PAN = sdcard + Constants.GDATA_PATH + "/meter_right.png";
			Constants.TRACK_BACKGROUNG = sdcard + Constants.GDATA_PATH + "/track_bg.png";
			
			// Built from PATH_ICON, so it must come after PATH_ICON is assigned above.
			Constants.PATH_AVATER = Constants.PATH_ICON + "/avater.jpg";
			Constants.PATH_AVATER_CAMERA_SAVE = Constants.PATH_ICON + "/avater_camera.jpg";
			Constants.PATH_DIY_LOGO = Constants.PATH_ICON + "/diylogo.jpg";
			Constants.PATH_DIY_LOGO_CAMERA_SAVE = Constants.PATH_ICON + "/diylogo_camera.jpg";
		}
	}

	/**
	 * Gets the helper under the name "CAMORAMA_DATABASE" and asks it to create the tables the app
	 * needs.
	 */
	private void createDatebase() {
		// 打开数据库
		DatabaseHelper sqlHelper = DatabaseHelper.getInstance(this,
				"CAMORAMA_DATABASE", null);
		// 创建需要的表格
		sqlHelper.initTable();
	}

	/**
	 * The null check guards against getInstance returning nothing; the handler is only initialised
	 * when an instance exists.
	 */
	private void crash() {
		CrashHandler crashHandler = CrashHandler.getInstance();
		if (crashHandler != null) {
			crashHandler.init(this);
		}
	}

	/** 图片加载*/
	private ImageResizer imageResizer;
	/**
	 * Builds the general image loader. Its memory cache is one sixth of the memory class scaled by
	 * 1024*1024: a memory class of 96 gives 96*1048576/6 = 16777216.
	 */
	public void createImageWork(){
		ImageCache.ImageCacheParams cacheParms = new ImageCache.ImageCacheParams(
				"thumbs");
		cacheParms.memCacheSize = (1024 * 1024 * Utils.getMemoryClass(this)) / 6;
		imageResizer = new ImageFetcher(this, 1000);
		ImageCache cache = ImageCache.findOrCreateCache(this, cacheParms);
		imageResizer.setImageCache(cache);

	}

	public ImageResizer getImageResizer() {
		return imageResizer;
	}
	
	private ImageResizer cardImageResizer;
	
	/**
	 * Same cache size and cache name as createImageWork, but a separate loader with a placeholder
	 * image shown while loading.
	 */
	public void createCardImageWork() {
		ImageCache.ImageCacheParams cacheParms = new ImageCache.ImageCacheParams(
				"thumbs");
		cacheParms.memCacheSize = (1024 * 1024 * Utils.getMemoryClass(this)) / 6;
		cardImageResizer = new ImageFetcher(this, 3000);
		cardImageResizer.setLoadingImage(R.mipmap.default_list);
		ImageCache cache = ImageCache.findOrCreateCache(this, cacheParms);
		cardImageResizer.setImageCache(cache);
	}
	
	public ImageResizer getCardImageResizer() {
		return cardImageResizer;
	}

	private HttpClient httpClient;

	/**
	 * Builds one client over a thread-safe connection manager, so a single instance can serve
	 * requests from many threads; getHttpClient returns it.
	 */
	public void createHttpClient() {
		HttpParams params = new BasicHttpParams();

		// 设置一些基本参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// The parameter set two lines below uses the same key as this call, so the content charset
		// that takes effect is UTF-8.
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);
		params.setParameter("http.protocol.content-charset", "UTF-8");
		// 超时设置
		/* 连接超时 */
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		/* 读取超时 */
		HttpConnectionParams.setSoTimeout(params, 5000);

		// 设置我们的HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schreg = new SchemeRegistry();
		schreg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// Stays null if any step below throws; the https scheme then falls back to the library's
		// default SSLSocketFactory.
		SSLSocketFactory sf = null;

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with null input creates an empty key store, which is handed to the factory's
			// superclass.
			trustStore.load(null, null);

			sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}

		// https 使用自定义的 SSLSocketFactoryEx，创建失败时使用默认的
		schreg.register(new Scheme("https", sf == null ? SSLSocketFactory
				.getSocketFactory() : sf, 443));

		// 使用线程安全的连接管理来创建HttpClient
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				params, schreg);

		DefaultHttpClient client = new DefaultHttpClient(conMgr, params);

		// Runs before each request, at index 0 so it precedes other interceptors. When no auth
		// scheme is set yet and the credentials provider has credentials for the target host and
		// port, it attaches Basic auth before any challenge arrives.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context)
					throws HttpException, IOException {
				// All three values are read from the request's execution context and used without
				// null checks, so the context must carry them.
				AuthState authState = (AuthState) context
						.getAttribute("http.auth.target-scope");
				CredentialsProvider credsProvider = (CredentialsProvider) context
						.getAttribute("http.auth.credentials-provider");
				HttpHost targetHost = (HttpHost) context
						.getAttribute("http.target_host");

				// If not auth scheme has been initialized yet
				if (authState.getAuthScheme() == null) {
					AuthScope authScope = new AuthScope(
							targetHost.getHostName(), targetHost.getPort());
					// Obtain credentials matching the target host
					Credentials creds = credsProvider.getCredentials(authScope);
					// If found, generate BasicScheme preemptively
					if (creds != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(creds);
					}
				}
			}

		}, 0);
		httpClient = client;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Persists first and then caches, so the stored preferences and the field hold the same user.
	 */
	public void setUser(UserInfo user_) {
		saveUser(user_);
		currentUser = user_;
	}

	/**
	 * Each call creates a new UserInfo from the stored preferences and replaces currentUser with
	 * it. Missing string keys come back null and missing numbers 0, so after logOut this still
	 * returns an object, just with empty fields.
	 */
	public UserInfo getUser_2() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (prefs != null) {
			currentUser = new UserInfo();
			currentUser.user_login = prefs.getString("user_login", null);
			currentUser.avatar = prefs.getString("avatar", null);
			currentUser.hobby = prefs.getString("hobby", null);
			currentUser.user_nickname = prefs.getString(
					"user_nickname", null);
			currentUser.lock_num = prefs.getString("lock_num", null);
			currentUser.check_level = prefs.getString("check_level", null);
			currentUser.image_in_use = prefs
					.getLong("image_in_use", 0);
			currentUser.password = prefs.getString("password", null);
			currentUser.visitor = prefs.getString("visitor", null);
			currentUser.id = prefs.getString("id", null);
			currentUser.update_time = prefs.getString("update_time",
					null);
			currentUser.video_in_use = prefs
					.getLong("video_in_use", 0);
			currentUser.total_size = prefs.getLong("total_size", 0);
			currentUser.email = prefs.getString("email", null);
			currentUser.age = prefs.getString("age", null);
			currentUser.create_time = prefs.getString("create_time", null);
			currentUser.gender = prefs.getString("gender", null);
			currentUser.deadline = prefs.getString("deadline", null);
			currentUser.first_login = prefs.getString("first_login", null);
			currentUser.mobile = prefs.getString("mobile", null);
			currentUser.login_type = prefs.getString("login_type", null);
			currentUser.panoramic_logo = prefs.getString("panoramic_logo",
					null);
		}

		return currentUser;
	}

	/**
	 * The keys here must match those read in getUser_2 and removed in logOut. The user must be
	 * non-null, and the result is true whether or not the commit succeeds.
	 */
	private boolean saveUser(UserInfo user) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("user_login", user.user_login);
		editor.putString("avatar", user.avatar);
		editor.putString("hobby", user.hobby);
		editor.putString("user_nickname", user.user_nickname);
		editor.putString("lock_num", user.lock_num);
		editor.putString("check_level", user.check_level);
		editor.putLong("image_in_use", user.image_in_use);
		editor.putString("password", user.password);
		editor.putString("visitor", user.visitor);
		editor.putString("id", user.id);
		editor.putString("update_time", user.update_time);
		editor.putLong("video_in_use", user.video_in_use);
		editor.putLong("total_size", user.total_size);
		editor.putString("email", user.email);
		editor.putString("age", user.age);
		editor.putString("create_time", user.create_time);
		editor.putString("gender", user.gender);
		editor.putString("deadline", user.deadline);
		editor.putString("first_login", user.first_login);
		editor.putString("mobile", user.mobile);
		editor.putString("login_type", user.login_type);
		editor.putString("panoramic_logo", user.panoramic_logo);
		// commit writes synchronously on the calling thread.
		editor.commit();
		return true;
	}
	
	/**
	 * Removes every key written by saveUser.
	 */
	public void logOut()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove("user_login");
		editor.remove("avatar");
		editor.remove("hobby");
		editor.remove("user_nickname");
		editor.remove("lock_num");
		editor.remove("check_level");
		editor.remove("image_in_use");
		editor.remove("password");
		editor.remove("visitor");
		editor.remove("id");
		editor.remove("update_time");
		editor.remove("video_in_use");
		editor.remove("total_size");
		editor.remove("email");
		editor.remove("age");
		editor.remove("create_time");
		editor.remove("gender");
		editor.remove("deadline");
		editor.remove("first_login");
		editor.remove("mobile");
		editor.remove("login_type");
		editor.remove("panoramic_logo");
		
		editor.commit();
	}
	
	// 每种类型的显示次数最多累计到 10 次
	public void addShow(int type)
	{
		// Each known type's counter grows by one per call and stops at 10: a stored 9 becomes 10,
		// and a stored 10 is left alone. An unknown type changes nothing, though commit still
		// runs.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (prefs == null)
		{
			return;
		}
		int mType_show_image = prefs.getInt("type_show_image", 0);
		int mType_show_video = prefs.getInt("type_show_video", 0);
		int mType_show_live_mode = prefs.getInt("type_show_live_mode", 0);
		int mType_show_live_pro = prefs.getInt("type_show_live_pro", 0);
	
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Type codes 10000 to 10003 select the image, video, live-mode and live-pro counters.
		switch (type) {
		case 10000:{
			if (mType_show_image < 10 )
			{
				mType_show_image = mType_show_image +1;
				editor.putInt("type_show_image",mType_show_image);;
			}	
		}
			break;
		case 10001:{
			if (mType_show_video < 10 )
			{
				mType_show_video = mType_show_video +1;
				editor.putInt("type_show_video",mType_show_video);;
			}	
		}break;
		case 10002:{
			if (mType_show_live_mode < 10 )
			{
				mType_show_live_mode = mType_show_live_mode +1;
				editor.putInt("type_show_live_mode",mType_show_live_mode);;
			}	
		}
			break;
		case 10003:{
			if (mType_show_live_pro< 10 )
			{
				mType_show_live_pro = mType_show_live_pro +1;
				editor.putInt("type_show_live_pro",mType_show_live_pro);;
			}	
		}
			break;
		default:
			break;
		}
		editor.commit();
	}
	
	// 显示次数少于 3 次时返回 true
	public boolean checkShow(int type)
	{
		// Returns true while the type's counter is 0, 1 or 2, so after three addShow calls for a
		// type this turns false. Unknown types also return false.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (prefs == null)
		{
			return false;
		}
		int mType_show_image = prefs.getInt("type_show_image", 0);
		int mType_show_video = prefs.getInt("type_show_video", 0);
		int mType_show_live_mode = prefs.getInt("type_show_live_mode", 0);
		int mType_show_live_pro = prefs.getInt("type_show_live_pro", 0);
		switch (type) {
		case 10000:{
			if (mType_show_image < 3 )
			{
				return true;
			}	
		}
			break;
		case 10001:{
			if (mType_show_video < 3 )
			{
				return true;
			}	
		}break;
		case 10002:{
			if (mType_show_live_mode < 3 )
			{
				return true;
			}	
		}
			break;
		case 10003:{
			if (mType_show_live_pro< 3 )
			{
				return true;
			}	
		}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * An Apache SSLSocketFactory whose layered sockets come from its own TLS context instead of
	 * the superclass's.
	 */
	public static class SSLSocketFactoryEx extends SSLSocketFactory {

		/**
		 * The field initialiser can throw NoSuchAlgorithmException, which the constructor
		 * declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			// The superclass gets the empty trust store built in createHttpClient. The init below
			// passes nulls, so the platform's default key and trust managers are used.
			super(truststore);

			// 使用系统默认的证书校验
			sslContext.init(null, null, null);
		}

		/**
		 * Wraps an existing connected socket in TLS, then checks the host name with the verifier
		 * set on this factory (browser-compatible in createHttpClient) before returning the
		 * socket.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		/**
		 * Returns an unconnected socket from the TLS context; no host name check happens in this
		 * method.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	
	/**
	 * Holds the list passed to setFileList itself, so later changes the caller makes to that list
	 * show up through getFileList.
	 */
	private List<CamoramaEntity> fileList;
	public void  setFileList (List<CamoramaEntity> mfileList)
	{
		this.fileList = new   ArrayList<CamoramaEntity>();
		this.fileList = mfileList;
	}
	
	public List<CamoramaEntity>  getFileList ()
	{
		return this.fileList;
	}

	/**
	 * Activities stay in the list until removeActivity; nothing here removes a single entry.
	 */
	public void addActivity(Activity activity){
		activityList.add(activity);
	}

	/**
	 * Finishes every non-null tracked activity. An exception stops the loop, so later entries may
	 * stay open, but the list is still replaced with an empty one.
	 */
	public void removeActivity(){
		try {
			for(Activity activity:activityList){
				if(activity != null)
					activity.finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		activityList = new LinkedList<Activity>();
	}

	/**
	 * Finishes the tracked activities first and then starts WelcomeActivity from the application
	 * context.
	 */
	public void restartApp() {
		removeActivity();
		Intent close = new Intent().setClass(this, WelcomeActivity.class);
		startActivity(close);
	}
}
