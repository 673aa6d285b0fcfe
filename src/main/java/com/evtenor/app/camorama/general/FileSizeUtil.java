package com.evtenor.app.camorama.general;

import java.io.File;

public class FileSizeUtil {

	public static String FormetFileSize(long fileS) {
		return Utils.FormetFileSize(fileS);
	}

	/**
	 * The formatted size of a file, or of everything under a folder.
	 */
	public static String getAutoFileOrFilesSize(String filePath) {
		return FormetFileSize(getSize(new File(filePath)));
	}

	private static long getSize(File f) {
		File[] files = f.listFiles();
		if (files == null)
			return f.length();
		long size = 0;
		for (File file : files)
			size += getSize(file);
		return size;
	}
}
