package com.evtenor.app.camorama.general;

import android.content.Context;
import android.os.Build;

import com.evtenor.app.camorama.BuildConfig;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.entity.LogFile;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves the trace of an uncaught exception as a file under Constants.PATH_LOG and records it in
 * the LogFile table, where UploadLogTask finds it on a later start. The previous handler then
 * runs as before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// initApplication runs again after ApplicaionEx.restartApp: keep the handler found first.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveLog(ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * Nothing is saved without a log folder, that is without an SD card.
	 */
	private void saveLog(Throwable ex) throws Exception {
		if (Constants.PATH_LOG == null)
			return;
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		String log = trace.toString();

		File dir = new File(Constants.PATH_LOG);
		dir.mkdirs();
		String filename = "crash_" + System.currentTimeMillis() + ".log";
		FileWriter writer = new FileWriter(new File(dir, filename));
		writer.write(Utils.logTime() + "\n" + log);
		writer.close();

		LogFile logFile = new LogFile();
		logFile.setFilename(filename);
		logFile.setImei(Utils.getIMEI());
		logFile.setDesc(Utils.getExceptionDesc(log));
		logFile.setModel(Build.MODEL);
		logFile.setSysver(Build.VERSION.RELEASE);
		logFile.setAppver(BuildConfig.VERSION_NAME);
		DatabaseHelper.getInstance(mContext, "CAMORAMA_DATABASE", null).insertLogFile(logFile);
	}
}
