/*
 * Unpacks a zip into destDir one entry at a time, making folders as needed and copying each file
 * through one 8 KB buffer. If an entry's canonical path lies outside destDir, an IOException stops
 * the extraction, and files already written stay on disk.
 */
package com.evtenor.app.camorama.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CZipUtil
{
	/**
	 * Extracts every entry of the zip under destDir, keeping the folders of the entry names.
	 */
	public static void UnZip(File zip, String destDir) throws IOException
	{
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try
		{
			byte[] buffer = new byte[8192];
			// The canonical form resolves "..", links and relative parts, so the prefix test below
			// compares paths of the same form.
			String destPath = new File(destDir).getCanonicalPath();
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				File file = new File(destDir, entry.getName());
				String filePath = file.getCanonicalPath();
				// The added separator stops a sibling from passing: with destPath /a/out,
				// /a/out2/x fails and /a/out/x passes.
				if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator))
				{
					throw new IOException("Zip entry is outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try
				{
					for (int n; (n = in.read(buffer)) > 0;)
					{
						out.write(buffer, 0, n);
					}
				} finally
				{
					out.close();
				}
			}
		} finally
		{
			in.close();
		}
	}
}
