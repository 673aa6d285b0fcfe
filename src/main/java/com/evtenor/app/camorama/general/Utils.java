/*
 * Static helpers for the camera album app. They build storage paths under external storage from
 * Constants, list, move and delete media files, and decode and shrink bitmaps into square or
 * circular thumbnails. They also read video metadata with MediaMetadataRetriever, format sizes and
 * times, inspect Wi-Fi, and compose watermark images. initScreen writes Constants.SCREEN_WIDTH and
 * Constants.saveWidth, which the thumbnail, watermark and decodeUri helpers read, so it needs to
 * run before them. Two pieces of static state are shared across calls: lastIP caches a resolved
 * address, and clickList records the order in which album entries were selected.
 */
package com.evtenor.app.camorama.general;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.cameraalbum.downloadFile.DownloadInfo;
import com.evtenor.app.camorama.cameraalbum.stickygridheaders.HeaderEntity;
import com.evtenor.app.camorama.databasehelper.DatabaseHelper;
import com.evtenor.app.camorama.encoder.KeyFrame;
import com.evtenor.app.camorama.entity.AudioSetting;
import com.evtenor.app.camorama.entity.CamoramaEntity;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.entity.DBFileEntity;
import com.evtenor.app.camorama.entity.IndexEntity;
import com.evtenor.app.camorama.ffmpegkit.FFmpegKit;
import com.evtenor.app.camorama.provider.MyFileProvider;
import com.evtenor.app.camorama.renderview.GLRenderer;
import com.evtenor.app.camorama.renderview.USModel;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

public class Utils {

	public static final int IO_BUFFER_SIZE = 8192;

	/**
	 * One shared pattern with a single fraction digit, used by formatShow; for example 2.46 is
	 * formatted as "2.5".
	 */
	private static DecimalFormat format = new DecimalFormat("0.0");
	
    /**
     * Hardware name fragments checked by isCPUSupport4KDecode; if the cpuinfo Hardware value
     * contains any of them, that method reports no 4K decode support.
     */
    private static final String[] CPUS = new String[]{"MSM8953", "MSM8956", "MSM8976", "SDM660"};
    private static final String[] BOARDS = new String[]{"NXT-AL10"};
	 
    /**
     * Holds the first non-empty address getIP resolves. Later calls return it without a lookup for
     * as long as the class stays loaded.
     */
    private static String lastIP = null;
    
    
	public static String formatShow(float f)
	{
		return format.format(f);
	}
	
	
	/**
	 * The speed is divided by 1024 once to get KB; when that exceeds 1024 it is divided again and
	 * shown with an M suffix. For example, 3,145,728 gives 3072 KB and so "3.0M/s", while 512,000
	 * gives "500.0KB/s". String.format uses the default locale, so the decimal separator can
	 * differ.
	 */
	public static String showDownLoadSpeed(float speed)
	{
		float down = speed / 1024;
		if(down > 1024)
		{
			return String.format("%.1fM/s",down / 1024);
		}
		else
		{
			return String.format("%.1fKB/s",down);
		}
	}
	
	
	/**
	 * Returns true as soon as the path is an existing regular file and delete has been called; the
	 * result of delete itself is not checked. Directories and missing paths return false.
	 */
	public static boolean deleteFile(String path)
	{
		boolean b = false;
		File file = new File(path);
		if (file.isFile() && file.exists()) 
		{
			file.delete();
			b = true;
		}
		return b;
	}
	
	
	/**
	 * Drops the extension from the file name and strips every colon from the url, so "clip.mp4"
	 * with url "10:20" becomes PATH_TMP/clip_1020.tmp. A name without a dot makes lastIndexOf
	 * return -1, and substring then throws.
	 */
	public static String getDownloadTmpPath(String filename, String url)
	{
		if (filename == null)
		{
			return null;
		}
		String name = filename.substring(0, filename.lastIndexOf("."));
		
		String realUrl = url.replaceAll(":", "");
		 
		return Constants.PATH_TMP + "/" + name + "_" + realUrl + ".tmp";
	}
	
	
	/**
	 * Only the exact MEDIA_MOUNTED state counts; a read-only mount or any other state returns
	 * false.
	 */
	public static boolean hasSDCard() 
	{
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) 
		{

			return false;
		}
		return true;
	}
	
	
	/**
	 * Encodes to UTF-8 and decodes again, giving an equal string for ordinary text. The result is
	 * null only if the charset lookup fails.
	 */
	public static String toUtf8(String s)
	{
		String str =null;
		try 
		{
			str = new String(s.getBytes("UTF-8"), "UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return str;
	}


	/**
	 * Total capacity of the external storage root in bytes, computed as block size times block
	 * count. It uses the long getters from API 18 and the older int getters below that.
	 */
	public static long getAllSize()
	{
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize,blockCount = 0;
		if (Build.VERSION.SDK_INT >= 18)
		{
			blockSize = stat.getBlockSizeLong();
			blockCount = stat.getBlockCountLong();
		} 
		else
		{
			blockSize = stat.getBlockSize();
			blockCount = stat.getBlockCount();
		}
		long result = blockSize * blockCount;
		return result;
	}


	/**
	 * For index 3 and "a.jpg" this gives <external root>PATH_HTML5/3_a.jpg; a null name gives
	 * null.
	 */
	public static String getSaveHtml5Path(String filename, int index)
	{
		if (filename == null)
		{
			return null;
		}
		return Environment.getExternalStorageDirectory() + Constants.PATH_HTML5 + "/" + index + "_" + filename;
	}
	
	
	/**
	 * Uses 1024-based thresholds and the "#.00" pattern. For example, 512 gives "512.00B", 1536
	 * gives "1.50K", and 1,572,864 gives "1.50M". Zero is handled first because "#.00" would
	 * render it as ".00".
	 */
	public static String FormetFileSize(long filesize) 
	{  
        if (filesize == 0) 
        {  
            // Spelled out so zero has a leading digit, unlike what the pattern would print.
            return "0.00B";  
        }   
        DecimalFormat df = new DecimalFormat("#.00");   
        String fileSizeString; 
        if (filesize < 1024L) 
        {  
            fileSizeString = df.format((double) filesize) + "B";  
        } 
        else if (filesize < 1048576L) 
        {  
            fileSizeString = df.format((double) filesize / 1024) + "K";  
        } 
        else if (filesize < 1073741824L) 
        {  
            fileSizeString = df.format((double) filesize / 1048576) + "M";  
        } 
        else 
        {  
            fileSizeString = df.format((double) filesize / 1073741824) + "G";  
        }  
      return fileSizeString;  
    }  


    public static long getUsableSpace(File path) 
    {
        if (Build.VERSION.SDK_INT >= 9)
        {
        	// Bytes available to this app on the volume holding the path, which can be less than
        	// the total free space.
        	return path.getUsableSpace();
        } 
        else 
        {
            StatFs stats = new StatFs(path.getPath());
            // The cast to long happens before the multiply, so large volumes don't overflow int
            // arithmetic.
            return stats.getBlockSize() * (long) stats.getAvailableBlocks();
        }
	}
	
	
	/**
	 * Reads only the image header. If the decoder reports -1 for width or height, the file is
	 * treated as unreadable: it is deleted and null is returned.
	 */
	public static Bitmap decodeFile(String url)
	{
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		bm = BitmapFactory.decodeFile(url, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width == -1 || height == -1)
		{
			File file = new File(url);
			file.delete();
			file = null;
			return null;
		}
		return bm;
	}
	

	/**
	 * A whitespace-only string such as "  " counts as empty; isEmpty below is the exact opposite
	 * of this check.
	 */
	public static boolean isNotEmpty(String s) 
	{
		return s != null && !s.trim().equals("");
	}
	
	public static boolean isEmpty(String s)
	{
		if (s == null)
			return true;
		if (s.trim().equals(""))
			return true;
		return false;
	}

	
	/**
	 * Returns 0 when the package manager can't find this app's own package info.
	 */
	public static int getVersionCode(Context context) 
	{
		int versionCode = 0;
		try 
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} 
		catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}


	/**
	 * The pattern gives an abbreviated English month, an unpadded day, a comma with no space, and
	 * a four-digit year, in the device's default time zone.
	 */
	public static String converTimeEnglish(long time)
	{
		String s = "";
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d,yyyy",Locale.ENGLISH);
		s = sdf.format(new Long(time));
		return s;
	}

	
	/**
	 * The fixed locale keeps the digits ASCII; the date is taken in the default time zone.
	 */
	public static String converTimeyyyyMMdd(long time)
	{
		String s = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.CHINA);
		s = sdf.format(new Long(time));
		return s;
	}


	/**
	 * Keeps a window of 89 characters: the 40 before "Exception", the nine letters of the word,
	 * and the 40 after. For example, a match at index 100 in a 300-character log keeps
	 * substring(60, 149). If the word is missing, or the window would touch either end of the log,
	 * the whole log is returned unchanged.
	 */
	public static String getExceptionDesc(String log)
	{
		if (isNotEmpty(log))
		{
			int a = log.indexOf("Exception");
			int begin = a - 40;
			int end = a + 9 + 40;
			if (begin > 0 && end < log.length())
			{
				log = log.substring(begin, end);
			}
		}
		return log;
	}


	/**
	 * Deletes everything beneath the given directory, depth first, but leaves the directory itself
	 * in place. For a plain file, listFiles returns null, so the call does nothing.
	 */
	public static void deleteFileByPath(File file)
	{
		if (file == null)
		{
			return;
		}
        
        File[] files = file.listFiles();
        if (files != null)
        {
			for (File f : files)
			{
		    	if (f.isDirectory()) 
		    	{
		    		deleteFileByPath(f);
		    		try 
		    		{
		    			f.delete();
		    		} 
		    		catch (Exception e) 
		    		{
		    		}
		    	} 
		    	else 
		    	{
		    		if (f.exists()) 
		    		{
		    			deleteFileByPath(f);
		    			try 
		    			{
		    				f.delete();
		    			} 
		    			catch (Exception e) 
		    			{
		    			}
		    		}
		    	}
			}
        }
    }
	
	
	/**
	 * Decodes at full resolution with no sampling; returns null when the path is not a regular
	 * file or can't be decoded.
	 */
	public static Bitmap getFile(String url)
	{
		Bitmap result = null;
		File file = new File(url);
		if (file.exists() && file.isFile())
		{
			result = BitmapFactory.decodeFile(url);
		}
		return result;
	}


	public static String getCloudPath(String filename)
	{
		if (filename == null)
		{
			return null;
		}
		return Environment.getExternalStorageDirectory() + Constants.CAMORAMA_PATH_CLOUD + "/" + filename;
	}


	/**
	 * Free bytes on external storage, or 0 when it is not mounted. If getFreeBytes throws an
	 * Exception, it falls back to available blocks times block size.
	 */
	public static long getPhoneSDcard() 
	{
		long size = 0;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			try 
			{
				size = sf.getFreeBytes();
			} 
			catch (Exception e)
			{
				long blockSize = sf.getBlockSize();
				long availCount = sf.getAvailableBlocks();
				size = availCount * blockSize;
			}
		}
		return size;
	}
	
	
	public static int getBitmapSize(Bitmap bitmap) 
	{
		// Row stride times height. For example, a 100x100 ARGB_8888 bitmap has 400-byte rows and
		// so reports 40,000 bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	
	public static int getMemoryClass(Context context) 
	{
		// The per-app heap limit, in megabytes, reported by the system for this device.
		return ((ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE)).getMemoryClass();
	}


	public static String getThumbPath(String filename)
	{
		// The full name, extension included, is kept before the suffix, so "a.mp4" and "a.jpg" get
		// different thumb files.
		String path = Constants.PATH_THUMB + "/" + filename + Constants.THUMB_NAME_END;
		return path;
	}
	
	
	public static String getTmpPath(String name)
	{
		String path = Constants.PATH_TMP + "/" + name;
		return path;
	}
	
	
	public static String getFilePath(String filename)
	{
		String filepath = Constants.PATH_ALBUM + "/" + filename;
		return filepath;
	}


	public static String getShareVidePath(String filename)
	{
		String filepath = Constants.PATH_SHARE_VIDEO + "/" + filename;
		return filepath;
	}


	/**
	 * Returns false for directories as well as for missing paths.
	 */
	public static boolean isFileExists(String url)
	{
		File file = new File(url);
		boolean b1 = file.exists();
		boolean b2 = file.isFile();
		return b1 && b2;
	}
	
	
	/**
	 * Queries GL_MAX_TEXTURE_SIZE, so it needs a current GL context on the calling thread. If
	 * either side is too large, the longer side is set to the limit and the other is scaled with
	 * rounding. For example, with a 4096 limit, an 8000x3000 image uses scale 0.512 and becomes
	 * 4096x1536.
	 */
	public static Bitmap GetTextureImage(Bitmap bitmap) 
	{
		IntBuffer b = IntBuffer.allocate(1);
		GLES20.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, b);
		int maxSize = b.get(0);

		float resizeScale = 1.0f;
		int newWidth = 0;
		int newHeight = 0;
		boolean resized = false;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		if (width > maxSize || height > maxSize) 
		{
			resized = true;
			if (width > height) 
			{
				resizeScale = (float) maxSize / width;
				newWidth = maxSize;
				newHeight = (int) (height * resizeScale + 0.5);
			}
			else 
			{
				resizeScale = (float) maxSize / height;
				newHeight = maxSize;
				newWidth = (int) (width * resizeScale + 0.5);
			}
		}
		if (resized) 
		{
			Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, newWidth,newHeight, true);
			// The caller's original bitmap is recycled when a scaled copy replaces it, so only the
			// returned bitmap may be used afterwards.
			bitmap.recycle();
			bitmap = tmpBitmap;
		}
		return bitmap;
	}



	/**
	 * Creates each app folder under the external storage root; nothing is created when storage is
	 * not mounted.
	 */
	public static void createFolder() 
	{
		if (hasSDCard()) 
		{
			try 
			{
				String filepath = Environment.getExternalStorageDirectory().toString();
				createFile(filepath + Constants.CAMORAMA_ALBUM);
				createFile(filepath + Constants.CAMORAMA_TMP);
				createFile(filepath + Constants.CAMORAMA_ICON);
				createFile(filepath + Constants.CAMORAMA_LOG);
				createFile(filepath + Constants.CAMORAMA_THUMB);
				createFile(filepath + Constants.CAMORAMA_PATH_CLOUD);
				createFile(filepath + Constants.PATH_HTML5);
				createFile(filepath + Constants.CAMERA_THUMB);
				createFile(filepath + Constants.PATH_SAVEEDITED);
				createFile(filepath + Constants.CAMORAMA_EDIT);
				createFile(filepath + Constants.CAMORAMA_WATERMARK);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Makes the whole directory chain with mkdirs. If the path already exists as a regular file,
	 * mkdirs fails and nothing changes.
	 */
	public static void createFile(String path)
	{
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) 
		{
			file.mkdirs();
		}
	}


	public static int getScreenWidth(Context context) 
	{
		// Ignores the context and returns the width recorded by initScreen.
		return Constants.SCREEN_WIDTH;
	}


	/**
	 * Lists the regular files in the directory whose names end in one of the six case-sensitive
	 * extensions. MP4 files get type 101 in the album folder and 103 in the share-video folder,
	 * and keep whatever type they were created with elsewhere. Image files are kept only from the
	 * album folder, with type 100. Each file is added at most once, because no name can end with
	 * two of these extensions.
	 */
	public static List<CamoramaEntity> getSDCardFiles(String path) 
	{
		List<CamoramaEntity> list = new ArrayList<CamoramaEntity>();
		
		CamoramaEntity camoramaEntity;
		String[] what = { "mp4", "jpg", "MP4", "JPG", "PNG", "png" };
		File filedir = null;
		try
		{
			filedir = new File(path);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		if (filedir == null) 
		{
			return list;
		}
		
		File[] files = filedir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) 
		{
			File file = files[i];
			if (file.exists() && file.isFile()) 
			{
				for (int j = 0; j < what.length; j++) 
				{
					// The suffix test is case-sensitive, so a name such as "clip.Mp4" matches none
					// of the entries and is skipped.
					if (file.getName().substring(file.getName().length()- what[j].length()).equals(what[j])) 
					{
						camoramaEntity = new CamoramaEntity();
						camoramaEntity.setName(file.getName());
						if (what[j].equals("MP4") || what[j].equals("mp4"))
						{
							if(Constants.PATH_ALBUM.equals(path))
							{
								camoramaEntity.setType(101);
							}
							else if(Constants.PATH_SHARE_VIDEO.equals(path))
							{
								camoramaEntity.setType(103);
							}
						}
						else if (what[j].equals("JPG") || what[j].equals("jpg") || what[j].equals("PNG") || what[j].equals("png"))
						{
							if (Constants.PATH_ALBUM.equals(path))
							{
								camoramaEntity.setType(100);
							}
							else
							{
								// images are only listed from the album folder
								continue;
							}
						}
						
						// The file's modification time stands in as the shooting time.
						camoramaEntity.setShootingTime(file.lastModified());
						if (what[j].equals("MP4") || what[j].equals("mp4")) 
						{
							// A MediaPlayer is prepared for each video just to read its length;
							// failures in setDataSource or prepare are only printed.
							MediaPlayer mp = new MediaPlayer();
							try 
							{
								mp.setDataSource(file.getAbsolutePath());
								mp.prepare();
							} 
							catch (IOException ioe)
							{
								ioe.printStackTrace();
							}
							catch(Exception ee)
							{
								ee.printStackTrace();
							}
							// The duration in milliseconds is turned into an mm:ss string by
							// converStringTimeMMSS.
							double videoLength = (double) mp.getDuration();
							camoramaEntity.setVideoDuration(converStringTimeMMSS(new Integer((int) videoLength)));
							mp.release();
							mp = null;
						}
						list.add(camoramaEntity);
					}

				}
			}
		}
		return list;
	}


	/**
	 * Adds 500 ms to non-zero values so the seconds field rounds to the nearest second. Formatting
	 * in UTC stops the local offset from shifting the fields. For example, 61,600 ms becomes
	 * 62,100 and prints "01:02". The mm field holds only minutes within the hour, so 3,700,000 ms
	 * prints "01:40".
	 */
	public static String converStringTimeMMSS(int t)
	{
		if(t!= 0)
		{
			t = t +500;
		}
		String s = "";
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		s = sdf.format(t);
		return s;
	}
	
	
	/**
	 * Takes a frame, center-crops it to a saveWidth square, then masks it to a circle. Returns
	 * null when no frame could be read.
	 */
	public static Bitmap getVideoThumb(String path)
	{
		Bitmap bitmap = createVideoThumbnail(path, Constants.saveWidth, Constants.saveWidth);
		if (bitmap != null)
		{
			bitmap = toRoundBitmap(bitmap);
		}
		return bitmap;
	}

	
	/**
	 * getFrameAtTime with no argument lets the retriever choose a representative frame.
	 * extractThumbnail scales and center-crops it to width x height and recycles the full frame.
	 * The retriever is released in finally on every path.
	 */
	public static Bitmap createVideoThumbnail(String videoPath,int width, int height)
	{
	    Bitmap bitmap = null;
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    try 
	    {
	        retriever.setDataSource(videoPath);
	        bitmap = retriever.getFrameAtTime();
	    } 
	    catch(IllegalArgumentException ex) 
	    {
	    	ex.printStackTrace();
	    } 
	    catch (RuntimeException ex) 
	    {
	    	ex.printStackTrace();
	    }
	    finally
	    {
	    	try
	    	{
	    		retriever.release();
	    	}
	    	catch (RuntimeException | IOException ex)
	    	{
	    		ex.printStackTrace();
	    	}
	    }

	    if (bitmap != null)
	    {
	    	bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	    }
	    return bitmap;
    }
	
	
	/**
	 * The time is given in milliseconds and converted to the microseconds the retriever expects.
	 * OPTION_CLOSEST_SYNC returns the nearest sync frame, which can come from a slightly different
	 * moment. Returns null on any failure.
	 */
	public static Bitmap getImageFromVideo(String path, long time)
	{
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			bitmap = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} 
		catch (IllegalArgumentException ex) 
		{
			ex.printStackTrace();
		} 
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
		} 
		finally
		{
			try
			{
				retriever.release();
			} 
			catch (RuntimeException | IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return bitmap;
	}


	/**
	 * Does nothing when the thumb file already exists. Type 100 entries are decoded as images and
	 * type 101 entries as videos; other types produce no thumb. The result is written as a
	 * quality-100 JPEG and then recycled.
	 */
	public static void createThumbFile(CamoramaEntity entity) 
	{
		String thumbPath = Utils.getThumbPath(entity.getName());
		File file = new File(Utils.getFilePath(entity.getName()));
		File bfile = new File(thumbPath);
		if (!bfile.exists())
		{
			Bitmap result = null;
			if (entity.getType() == 100)
			{
				result = Utils.compressImageFromFile(file.getAbsolutePath());
			} 
			else if(entity.getType() == 101) 
			{
				result = Utils.getVideoThumb(file.getAbsolutePath());
				// When the retriever yields no frame, FFmpegKit writes a frame straight to
				// thumbPath. A return of 0 means the file can be read back, shrunk and made round,
				// and the write below then replaces it with the round version.
				if (result == null)
				{
					int ret = FFmpegKit.getThumbnail(file.getAbsolutePath(), thumbPath, 1);
					if (ret == 0) 
					{
						result = Utils.compressImageFromFile(thumbPath);
					}
				}
			} 
			if (result != null) 
			{
				BufferedOutputStream bos = null;
				try 
				{
					// A 16 KB buffer sits in front of the file stream; the flush and close must
					// come before recycle, while the bitmap is still valid.
					bos = new BufferedOutputStream(new FileOutputStream(bfile),16384);
					result.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
					bos.flush();
					bos.close();
					result.recycle();
					result = null;
				}
				catch (FileNotFoundException e) 
				{
					result.recycle();
					result = null;
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					result.recycle();
					result = null;
					e.printStackTrace();
					closeQuietly(bos);
				}
			}
		}
	}


	/**
	 * Same write path as createThumbFile, but for downloaded items: type 10 is decoded as an image
	 * and type 12 as a video. No FFmpeg fallback is used, and any other type is skipped.
	 */
	public static void createDownLoadThumbFile(DownloadInfo info) {
		
		String thumbPath = info.getLocalFileThumbPath();
		File file = new File(info.getLocalFilePath());
		File bfile = new File(thumbPath);
		if (!bfile.exists())
		{
			if (info.type == 10)
			{
				Bitmap result = Utils.compressImageFromFile(file.getAbsolutePath());
				if (result != null) 
				{
					BufferedOutputStream bos = null;
					try 
					{
						bos = new BufferedOutputStream(new FileOutputStream(bfile),16384);
						result.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
						bos.flush();
						bos.close();
						result.recycle();
						result = null;
					}
					catch (FileNotFoundException e) 
					{
						result.recycle();
						result = null;
						e.printStackTrace();
					}
					catch (IOException e) 
					{
						result.recycle();
						result = null;
						e.printStackTrace();
						closeQuietly(bos);
					}
				}
				
			} 
			else if(info.type == 12) 
			{
				Bitmap result = Utils.getVideoThumb(file.getAbsolutePath());
				if (result != null) 
				{
					BufferedOutputStream bos = null;
					try 
					{
						bos = new BufferedOutputStream(new FileOutputStream(bfile),16384);
						result.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
						bos.flush();
						bos.close();
						result.recycle();
						result = null;
					}
					catch (FileNotFoundException e) 
					{
						result.recycle();
						result = null;
						e.printStackTrace();
					}
					catch (IOException e) 
					{
						result.recycle();
						result = null;
						e.printStackTrace();
						closeQuietly(bos);
					}
				}
			} 
		}
	}


	/**
	 * Crops a square whose side is the shorter edge. Landscape input is cropped from the
	 * horizontal center, while portrait input keeps the top square. The square is then masked to a
	 * circle. For example, 300x200 uses clip 50, source rect (50,0,250,200) and a 200x200 output
	 * with radius 100. The input bitmap is left as it is.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) 
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) 
		{
			// Integer division happens before the float conversion, so an odd side of 201 gives a
			// radius of 100.
			roundPx = width / 2;
			left = 0;
			top = 0;
			right = width;
			bottom = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		}
		else 
		{
			roundPx = height / 2;
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		Bitmap output = Bitmap.createBitmap(width,height, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xffffffff;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// A rounded rect whose corner radius is half the side is a full circle. It is painted
		// opaque first so SRC_IN then keeps image pixels only inside it.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}


	/**
	 * Decodes the whole file at full size before cutting a saveWidth square, so memory use follows
	 * the source resolution.
	 */
	public static Bitmap compressImageFromFile(String url) 
	{
		Bitmap bt = BitmapFactory.decodeFile(url);
		if (bt != null)
		{
			bt = ThumbnailUtils.extractThumbnail(bt, Constants.saveWidth,Constants.saveWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			bt = toRoundBitmap(bt);
		}
		return bt;
	}


	/**
	 * The sample size is the longer side divided by saveWidth, truncated, with a minimum of 1. For
	 * example, with saveWidth 108, a 4000x3000 image gives 37. BitmapFactory rounds sample sizes
	 * down to a power of two, so 32 is used and the result is about 125x93.
	 */
	public static Bitmap compressShootImageFromFile(String url)
	{
		Bitmap bt = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, opts);
		opts.inJustDecodeBounds = false;
		int w = opts.outWidth;
		int h = opts.outHeight;
		float hh = Constants.saveWidth;
		float ww = Constants.saveWidth;
		int be = 1;
		if (w >= h && w > ww)
		{
			be = (int) (w / ww);
		}
		else if (w < h && h > hh)
		{
			be = (int) (h / hh);
		} else
		{
			be = 1;
		}
		if (be <= 0)
		{
			be = 1;
		}
		opts.inSampleSize = be;
		opts.inPreferredConfig = Config.ARGB_8888;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		bt = BitmapFactory.decodeFile(url, opts);
		return bt;
	}


	/**
	 * Type 103 entries resolve in the share-video folder, and every other type resolves in the
	 * album folder. The thumb is looked up by the same name in both cases. Each deletion is
	 * followed by a media-scanner broadcast so the system's media index drops the entry.
	 */
	public static void deleteLocalFile(Context context, CamoramaEntity entity) 
	{
		File file;
		String thumbPath;
		File bfile;
		if(entity.getType() == 103)
		{
			thumbPath = Utils.getThumbPath(entity.getName());
			file = new File(Utils.getShareVidePath(entity.getName()));
			bfile = new File(thumbPath);
		}
		else
		{
			thumbPath = Utils.getThumbPath(entity.getName());
			file = new File(Utils.getFilePath(entity.getName()));
			bfile = new File(thumbPath);
		}
		if (file.isFile() && file.exists()) 
		{
			file.delete();
			Utils.updateSDCard(context,file);
		}
		if (bfile.isFile() && bfile.exists()) 
		{
			bfile.delete();
			Utils.updateSDCard(context,bfile);
		}
	}


	// 0 for square media, 2 for 2:1, 1 for anything else, -1 for an unknown type
	public static int getAspectRatioType(String filePath, int type) 
	{
		int result = 1;
		// Images are measured from their header alone, without decoding pixels.
		if (type == 10)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			int width = options.outWidth;
			int height = options.outHeight;
			if (width == height)
			{
				result = 0;
			}
			else if (width == 2 * height)
			{
				result = 2;
			}
			else
			{
				result = 1;
			}
		}
		else if (type == 11)
		{
			// Videos are measured from container metadata; a missing or unparsable width or height
			// lands in the catch and yields 1.
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try
			{
				mmr.setDataSource(filePath);
				String widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				int width = Integer.parseInt(widthStr);
				int height = Integer.parseInt(heightStr);
				if (width == height ) 
				{
					result = 0;
				} 
				else if (width == 2 * height ) 
				{
					result = 2;
				} 
				else 
				{
					result = 1;
				}

			} catch (Exception e) 
			{
				result = 1;
			} finally 
			{
				try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		else 
		{
			result = -1;
		}
		return result;
	}


	/**
	 * Reads a ptX x ptY block of the framebuffer from the origin, so it has to run on the GL
	 * thread. The block is written as a quality-100 JPEG into the edit folder under a timestamped
	 * name. Returns the path after a media-scanner broadcast, or null on an I/O failure.
	 */
	public static String SavePNG(int ptX, int ptY, GL10 gl, Context context) 
	{
		String fileName = null;
		String path = null;
		Bitmap bitmap = null;
		bitmap = SavePixels(0, 0, ptX, ptY, gl);
		try 
		{
			fileName = shareImageUrl();
			path = Environment.getExternalStorageDirectory()
					+ Constants.CAMORAMA_EDIT + "/" + fileName;
			File file = new File(path);
			// shareImageUrl has one-second resolution, so a second capture within the same second
			// replaces the earlier file.
			if (file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			FileOutputStream outStream = new FileOutputStream(file);
			bitmap.compress(CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
			bitmap.recycle();
			bitmap = null;
			updateSDCard(context, path);
			return path;
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return null;
	}


	// Reads the GL framebuffer, swaps red and blue and flips it vertically
	public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl)
	{
		int b[] = new int[w * h];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		for (int i = 0, k = 0; i < h; i++, k++) 
		{
			for (int j = 0; j < w; j++) 
			{
				int pix = b[i * w + j];
				// Bits 16 to 23 move to bits 0 to 7 and bits 0 to 7 move to 16 to 23, while alpha
				// and bits 8 to 15 stay. For example, 0x11223344 becomes 0x11443322.
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int pix1 = (pix & 0xff00ff00) | pr | pb;
				// k runs in step with i; row i is written to row h-1-i because GL rows start at
				// the bottom and Bitmap rows start at the top.
				bt[(h - k - 1) * w + j] = pix1;
			}
		}
		Bitmap sb = Bitmap.createBitmap(bt, w, h, Config.ARGB_8888);
		return sb;
	}


	public static String shareImageUrl() 
	{
		long dataTaken = System.currentTimeMillis();
		Date date = new Date(dataTaken);
		// The quoted IMG is a literal prefix; the rest follows the default time zone, giving names
		// like IMG_yyyy-MM-dd_HH_mm_ss.jpg.
		SimpleDateFormat formatter = new SimpleDateFormat("'IMG'_yyyy-MM-dd_HH_mm_ss");
		String fileName = formatter.format(date) + "." + "jpg";
		return fileName;
	}


	public static String logTime() 
	{
		long dataTaken = System.currentTimeMillis();
		Date date = new Date(dataTaken);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String fileName = formatter.format(date);
		return fileName;
	}


	/**
	 * Because hh and ww both equal saveWidth, this yields the same sample size as
	 * compressShootImageFromFile for any input.
	 */
	public static Bitmap compressScreenShotFromFile(String url) 
	{
		Bitmap bt = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, opts); 
		opts.inJustDecodeBounds = false; 
		int w = opts.outWidth; 
		int h = opts.outHeight; 
		float hh = Constants.saveWidth;
		float ww = Constants.saveWidth;
		int be = 1;
		if (w >= h && w > hh)
		{
			be = (int) (w / hh);
		} 
		else if (w < h && h > ww) 
		{
			be = (int) (h / ww);
		} 
		else
		{
			be = 1;
		}
		if (be <= 0) 
		{
			be = 1;
		}
		opts.inSampleSize = be;
		opts.inPreferredConfig = Config.ARGB_8888;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		bt = BitmapFactory.decodeFile(url, opts);
		return bt;
	}


	public static List<CamoramaEntity> sortCamoram(List<String> data,
			String[] what) 
	{
		List<CamoramaEntity> result = new ArrayList<CamoramaEntity>();
		if(what != null && what.length == 3)
		{
		}
		return result;
	}


	/**
	 * Cuts the name at its first dot, removes every "CAMO", and parses what is left. For example,
	 * "CAMO0123.mp4" gives 123, while "x.jpg" or a name with no dot gives -1.
	 */
	public static int nameToInt(String name) 
	{
		int index = name.indexOf(".");
		int i = -1;
		if (index > -1) 
		{
			String str = name.substring(0, index).replaceAll("CAMO", "");
			try 
			{
				i = Integer.parseInt(str);
			} 
			catch (Exception e) 
			{

			}
		}
		return i;
	}
	
	
	/**
	 * Any parse failure, null included, returns -1, which can't be told apart from an input of
	 * "-1".
	 */
	public static long sizeToLong(String size)
	{
		long l = -1;
		try
		{
			l = Long.parseLong(size);
		} 
		catch (Exception e) 
		{
			
		}
		return l;
	}


	public static long timeToLong(String time)
	{
		long l = -1;
		try 
		{
			l = Long.parseLong(time);
		}
		catch (Exception e) 
		{
			
		}
		return l;
	}

	
	/**
	 * For "a.mp4" this gives <root>CAMERA_THUMB/a_<yyyyMMddHHmmss of time>.jpg in the default time
	 * zone. A name without a dot throws from substring.
	 */
	public static String getCameraThumbPath(String filename, long time)
	{
		if (filename == null)
		{
			return null;
		}
		String name = filename.substring(0, filename.lastIndexOf("."));
		
		Date date = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String value = formatter.format(date);
		return Environment.getExternalStorageDirectory() + Constants.CAMERA_THUMB + "/" + name + "_" + value + ".jpg";
	}
	

	public static String getSaveName()
	{
		long dataTaken = System.currentTimeMillis();
		Date date = new Date(dataTaken);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// Second-resolution timestamp, so two saves within one second get the same name.
		String fileName = formatter.format(date) + "." + "mp4";
		return fileName;
	}
	

	/**
	 * Asks the media scanner to index this one path, so galleries see a file that was added or
	 * removed.
	 */
	public static void updateSDCard(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(url));
		intent.setData(uri);
		context.sendBroadcast(intent);
	}
	
	public static void updateSDCard(Context context, File file)
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		context.sendBroadcast(intent);
	}


	/**
	 * Like createThumbFile, but reads from the share-video folder and writes a square saveWidth
	 * thumb with no circular mask. The finally block closes the stream, recycles the bitmap and
	 * releases the retriever on every path.
	 */
	public static void createShareViodeThumbFile(CamoramaEntity entity) 
	{
		String thumbPath = Utils.getThumbPath(entity.getName());
		
		File file = new File(Utils.getShareVidePath(entity.getName()));
		File bfile = new File(thumbPath);
		if (!bfile.exists()) 
		{
			MediaMetadataRetriever retriever = null;
			Bitmap bitmap = null;
			BufferedOutputStream bos = null;
			try 
			{
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(file.getAbsolutePath());
				bitmap = retriever.getFrameAtTime();
				if(bitmap != null)
				{
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, Constants.saveWidth, Constants.saveWidth,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					bos = new BufferedOutputStream(new FileOutputStream(bfile),16384);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
					bos.flush();
					bos.close();
					bos = null;
					bitmap.recycle();
					bitmap = null;
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				try 
				{
					if(bos != null)
					{
						bos.flush();
						bos.close();
					}
					if(bitmap != null)
					{
						bitmap.recycle();
						bitmap = null;
					}
					if(retriever != null)
					{
						retriever.release();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Expects exactly "a_b" with two integers: "3_10" gives IndexEntity(type, 3, 10). Null, a
	 * different number of parts, or non-numeric parts give null.
	 */
	public static IndexEntity converIndex(String allCount, int type)
	{
		if(allCount != null)
		{
			String[] str = allCount.split("_");
			if(str.length == 2)
			{
				try
				{
					int a = Integer.parseInt(str[0]);
					int b = Integer.parseInt(str[1]);
					return new IndexEntity(type, a, b);
				}
				catch(Exception e)
				{
					
				}
			}
		}
		return null;
	}


	public static boolean isNumeric(String str)
	{
		// The pattern allows zero digits, so "" counts as numeric. A sign or decimal point, as in
		// "-1" or "1.5", makes it false.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches())
		{
			return false;
		}
		return true;
	}


	/**
	 * Resolves by DNS on the first call, which blocks and must not run on the main thread. It
	 * returns null when the host is unknown, and is served from lastIP once a lookup succeeds.
	 */
	public static String getIP()
	{
		String result = null;
		if(isNotEmpty(lastIP))
		{
			return lastIP;
		}
		try
		{
			InetAddress address = InetAddress.getByName(Constants.WIPET_UPGRADE_SERVER);
			if(address != null)
			{
				result = address.getHostAddress().toString();
				if(isNotEmpty(result))
				{
					lastIP = result;
				}
			}
		} 
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * An asset path that lists children is treated as a folder and copied recursively. One that
	 * lists none is opened as a file and copied in 1 KB chunks. Any exception is printed and stops
	 * the copy at that point.
	 */
	public static void CopyAssets(Context context, String oldPath, String toPath)
	{
		try
		{
			String fileNames[] = context.getAssets().list(oldPath);
			if (fileNames.length > 0)
			{
				File file = new File(toPath);
				file.mkdirs();
				for (String fileName : fileNames)
				{
					CopyAssets(context, oldPath + "/" + fileName, toPath + "/" + fileName);
				}
			}
			else
			{
				InputStream is = null;
				AssetManager asm = context.getAssets();
				if(asm != null)
				{
					is = asm.open(oldPath);
				}
				else
				{
					return;
				}
				FileOutputStream fos = new FileOutputStream(new File(toPath));
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = is.read(buffer)) != -1)
				{
					fos.write(buffer, 0, byteCount);
				}
				fos.flush();
				is.close();
				fos.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Moves rather than copies: an existing target file is deleted, then renameTo moves the
	 * source, so the source is gone on success. Returns false when the source is not a regular
	 * file or the rename fails, for example across file systems.
	 */
	public static boolean copyFile(String oldPath, String toPath)
	{
		File oldFile = new File(oldPath);
		if (oldFile.exists() && oldFile.isFile())
		{
			File toFile = new File(toPath);
			if (toFile.exists() && toFile.isFile())
			{
				toFile.delete();
			}
			return oldFile.renameTo(toFile);
		}
		return false;

	}

	
	public static void deleteFiles(String fileName)
	{
		String oldPath = Constants.PATH_TMP + "/" + fileName;
		File file = new File(oldPath);
		if (file.exists() && file.isFile())
		{
			file.delete();
		}
	}


	/**
	 * Renames the named temp file into the share-video folder; returns false when it is missing or
	 * the rename fails.
	 */
	public static boolean moveFiles(String fileName) 
	{
		String oldPath = Constants.PATH_TMP + "/" + fileName;
		File file = new File(oldPath);
		if (file.exists() && file.isFile()) 
		{
			String toPath = Constants.PATH_SHARE_VIDEO + "/" + fileName;
			boolean result = file.renameTo(new File(toPath));
			return result;
		}
		return false;
	}
	
	
    /**
     * Hashes the file in 1 KB reads and compares against the digest printed in base 16 by
     * BigInteger. That form is lowercase and drops leading zeros, so a digest starting 0x0a only
     * matches an expected string starting "a".
     */
    public static boolean checkMD5(String md5, File file)
    {
    	if(!file.isFile())
    	{
    		return false;
    	}
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try 
        {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1)
            {
                digest.update(buffer, 0, len);
            }
            in.close();
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        	return false;
        }
        
        BigInteger bigInt = new BigInteger(1, digest.digest());
        if(bigInt.toString(16).equals(md5))
    	{
        	return true;
    	}
        return false;
    }
    
    
	/**
	 * Returns the video-height metadata string, or "0" when the source can't be opened. The value
	 * is null when the container has no height entry.
	 */
	public static String getVideoDpSize(String path)
	{
		String value = "0";
		MediaMetadataRetriever retr = new MediaMetadataRetriever(); 
		try 
		{ 
			retr.setDataSource(path); 
		} 
		catch (Exception e)
		{ 
			e.printStackTrace();
			try { retr.release(); } catch (IOException ex) { ex.printStackTrace(); }
			return value;
		}
		value  =  retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT); 
		try { retr.release(); } catch (IOException e) { e.printStackTrace(); }
		retr = null;
		return value;
	}

	
	public static String getImageDpSize(String path)
	{
		String value = "0";
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		// Bounds-only mode is switched back off, so this performs a full decode just to learn the
		// width. The bitmap is recycled straight away, and a failed decode leaves outWidth at -1.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		value = "" + options.outWidth;
		return value;
	}


    /**
     * Reports true whenever the answer can't be worked out: SSID of two characters or fewer, no
     * saved configurations, no matching entry, or any exception. Otherwise it looks for the
     * configuration with status CURRENT whose SSID matches, ignoring quotes and case, and reports
     * whether it is secured.
     */
    public static boolean checkIsCurrentWifiHasPassword(String ssidName, Context context)
    {
        try
        {
            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            List<WifiConfiguration> listOfConfigurations = mWifiManager.getConfiguredNetworks();
            String currentWifiSsid = mWifiInfo.getSSID();
            // An SSID of two characters or fewer covers an empty pair of quotes as well as null.
            if (currentWifiSsid == null || currentWifiSsid.length() <= 2)
            {
                return true;
            }
            if (currentWifiSsid.startsWith("\"") && currentWifiSsid.endsWith("\""))
            {
                currentWifiSsid = currentWifiSsid.substring(1, currentWifiSsid.length() - 1);
            }
            if (listOfConfigurations == null || listOfConfigurations.size() <= 0)
            {
                return true;
            }
            for (WifiConfiguration conf : listOfConfigurations)
            {
                if (conf == null)
                {
                    continue;
                }
                if (conf.status != WifiConfiguration.Status.CURRENT)
                {
                    continue;
                }
                String wifiConfigSsid = null;
                if (!TextUtils.isEmpty(conf.SSID))
                {
                    wifiConfigSsid = conf.SSID;
                    if (conf.SSID.startsWith("\"") && conf.SSID.endsWith("\""))
                    {
                        wifiConfigSsid = conf.SSID.substring(1, conf.SSID.length() - 1);
                    }
                }
                if (!TextUtils.isEmpty(currentWifiSsid) && !currentWifiSsid.equalsIgnoreCase(wifiConfigSsid))
                {
                    continue;
                }
                // key management index 0 is NONE, i.e. an open network
                return !conf.allowedKeyManagement.get(0);
            }
            return true;
        }
        catch (Exception e)
        {
            return true;
        }
    }	
    
    
	public static String getConnectWifiSsid(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The SSID as the platform reports it, normally wrapped in double quotes.
		return wifiInfo.getSSID();
	}
	
	
	/**
	 * From KitKat on, the status bar is made translucent and a view of status-bar height is added
	 * to the decor view. The content root is set to fit system windows so it is padded below that
	 * view. The color argument is used as a drawable or color resource id, not an ARGB value.
	 */
	public static void setColor(Activity activity, int color) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup decorView = (ViewGroup) activity.getWindow()
					.getDecorView();
			View statusBarView = createStatusView(activity, color);
			decorView.addView(statusBarView);
			ViewGroup rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
					.getChildAt(0);
			rootView.setFitsSystemWindows(true);
			rootView.setClipToPadding(true);
		}
	}
	
	
	private static View createStatusView(Activity activity, int statusColor) 
	{
		int statusBarHeight = 0;
		// Looks up the system dimension by name. If the id comes back as 0, getDimensionPixelSize
		// throws Resources.NotFoundException.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		View statusView = new View(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,statusBarHeight);
		statusView.setLayoutParams(params);
		statusView.setBackgroundResource(statusColor);
		return statusView;
	}
	
	
	public static int getStatusViewHeight(Activity activity) 
	{
		int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        return statusBarHeight;
	}




	/**
	 * Seconds to HH:mm:ss, each field padded to two digits. For example, 3725 gives "01:02:05",
	 * and 100 hours or more print three hour digits.
	 */
	public static String format(int time)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getHour(time));
		sb.append(":");
		sb.append(getMin(time));
		sb.append(":");
		sb.append(getSec(time));
		return sb.toString();
	}


	private static CharSequence getSec(int time)
	{

		int hour = time % 60;
		if (hour < 10) {
			return "0" + hour;
		} else {
			return String.valueOf(hour);
		}
	}

	private static CharSequence getMin(int time)
	{
		int hour = time % 3600 / 60;
		if (hour < 10) {
			return "0" + hour;
		} else {
			return String.valueOf(hour);
		}

	}

	private static CharSequence getHour(int time)
	{
		int hour = time / 3600;
		if (hour < 10) {
			return "0" + hour;
		} else {
			return String.valueOf(hour);
		}
	}

	
	/**
	 * Returns the last path segment only when it is longer than four characters. For example,
	 * "/a/b/clip.mp4" gives "clip.mp4", "/a/x.js" gives "", and null gives "".
	 */
	public static String getOnLineName(String path)
	{
		String result = "";
		if(path != null)
		{
			int index = path.lastIndexOf("/") + 1;
			int length = path.length();
			if(length - index > 4)
			{
				result = path.substring(index, length);
			}
		}
		return result;
	}
		
		
	/**
	 * serialId "3/10" gives name plus 10-3, for example "Burst7". Equal numbers, a missing or
	 * malformed id, or a parse error leave name followed by "*".
	 */
	public static String getContinusCount(String name, String serialId)
	{
		String result  = name + "*";
		if(serialId != null)
		{
			String[] indexs = serialId.split("/");
			if(indexs.length == 2)
			{
				try
				{
					int a = new Integer(indexs[1]);
					int b = new Integer(indexs[0]);
					int count = a - b;
					if(count != 0)
					{
						result = name + count;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}


	public static String getCurrentTime() 
	{
		long t = System.currentTimeMillis();
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", t).toString();
	}


	/**
	 * Moves the input 5,000 ms forward, then subtracts the local zone and DST offsets valid at
	 * that instant. For example, with UTC+8 and no DST, the result is myTime + 5,000 - 28,800,000.
	 */
	public static long getUTCTime(long myTime) 
	{
		long result = 0;
		Calendar mCalendar = Calendar.getInstance();
		long a = myTime + 5000;
		mCalendar.setTimeInMillis(a);
		int zoneOffset = mCalendar.get(java.util.Calendar.ZONE_OFFSET);
		int dstOffset = mCalendar.get(java.util.Calendar.DST_OFFSET);
		mCalendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
		result  = mCalendar.getTimeInMillis();
		return result;
	}
	
	
	public static String getPMTime(long time) 
	{
		String s = "";
		// English 12-hour clock with an AM/PM marker; for example, 13:05 prints "1:05 PM" in the
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a",Locale.ENGLISH);
		s = sdf.format(new Long(time));
		return s;
	}

	public static String getHeaderTime(long time) 
	{
		long currentTime = time;

		char y = '\u5e74' ;
		char m = '\u6708' ;
		char d = '\u65e5' ;
		// Year, then unpadded month and day, each followed by the unit character held in the
		// escape above it.
		String s = DateFormat.format("yyyy" + y + "M" + m + "d" + d, currentTime).toString();
		return s;
	}


	public static String getSortTime(long time)
	{
		long t = time;
		// Zero-padded year-month-day, so these strings sort in date order when compared as text.
		return DateFormat.format("yyyy-MM-dd", t).toString();
	}


	/**
	 * Takes epoch seconds as text, converts them to milliseconds and adds the local zone and DST
	 * offsets. The offsets are read before setTimeInMillis, so they belong to the current moment
	 * rather than the given time. For example, "3600" at UTC+8 gives 32,400,000; an unparsable
	 * input gives 0.
	 */
	public static long utc2Local(String time)
	{
		long result = 0;
		long utcTime = Utils.timeToLong(time);
		if(utcTime == -1)
		{
			return 0;
		}
		Calendar cal = Calendar.getInstance();
		final int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
		final int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
		cal.setTimeInMillis(utcTime * 1000);
		cal.add(java.util.Calendar.MILLISECOND, zoneOffset + dstOffset);
		result = cal.getTimeInMillis();
		return result;
	}
	
	
    public static void showHashKey(Context context, String packageName) 
    {
        try 
        {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
			}
		}
		catch (Exception e) 
		{
			
		}
    }


	/**
	 * Empties the temp, log, thumb, camera-thumb and HTML5 folders when storage is mounted, then
	 * clears the database cache whether or not it is mounted.
	 */
	public static void clearCache(Context context)
	{
		if(Utils.hasSDCard())
		{
			String filepath = Environment.getExternalStorageDirectory().toString();
			clearCacheFile(filepath + Constants.CAMORAMA_TMP);
			clearCacheFile(filepath + Constants.CAMORAMA_LOG);
			clearCacheFile(filepath + Constants.CAMORAMA_THUMB);
			clearCacheFile(filepath + Constants.CAMERA_THUMB);
			clearCacheFile(filepath + Constants.PATH_HTML5);
		}
		DatabaseHelper.getInstance(context, "CAMORAMA_DATABASE",null).clearCache();
	}
	
	
	/**
	 * Deletes only the regular files directly inside the folder; subfolders and their contents
	 * stay.
	 */
	private static void clearCacheFile(String path)
	{
		File file = new File(path);
		if (file.exists() && file.isDirectory()) 
		{
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) 
			{
				if (files[i].isFile()) 
				{
					files[i].delete();
				}
			}
		}
	}
	
	
	public static  byte[] bitmapToByte(Bitmap bitmap)
	{
		ByteArrayOutputStream  baos = new ByteArrayOutputStream(); 
		bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos); 
		// The input bitmap is recycled here, so the caller must not draw or reuse it afterwards.
		bitmap.recycle();
		bitmap = null;
		byte[]  b = baos.toByteArray();
		try
		{
			baos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return b;
	}
	
	
	/**
	 * The frame time is in microseconds, as getFrameAtTime expects. The frame is stretched to
	 * exactly 100x100 whatever its aspect ratio, and the source frame is recycled.
	 */
	public static Bitmap getCropBitmap(MediaMetadataRetriever mediaMetadataRetriever, int time)
	{
		
		Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(time);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		float scaleWidth = 100;
		float scaleHeight = 100;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth / w, scaleHeight / h);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		bitmap.recycle();
		return newbmp;
	}


	/**
	 * Groups adjacent entries with equal shooting dates into headers covering the index range from
	 * begin to end. For example, dates A, A, B give A over 0 to 1 and B over 2 to 2. The list has
	 * to be sorted by date, or a repeated date starts a second header.
	 */
	public static List<HeaderEntity> childToHeaderList(List<CamoramaEntity> camoramas) 
	{
		List<HeaderEntity> list = new ArrayList<HeaderEntity>();
		HeaderEntity currentHeader = new HeaderEntity();
		for(int i = 0; i < camoramas.size();i++)
		{
			CamoramaEntity albumData = camoramas.get(i);
			if(albumData.getShootingDate().equals(currentHeader.getTime()))
			{
				currentHeader.setEnd(i);
			}
			else
			{
				currentHeader = new HeaderEntity();
				currentHeader.setTime(albumData.getShootingDate());
				currentHeader.setBegin(i);
				currentHeader.setEnd(i);
				currentHeader.setbSelect(true);
				list.add(currentHeader);
			}
		}
		return list;
	}


	/**
	 * Cached duration lookup keyed by name, size and shooting time; returns "" when there is no
	 * helper or no row.
	 */
	public  static String getVideoDuration(DatabaseHelper helper, String videoName, CamoramaEntity model)
	{
		String durationTime = "";
		if(helper != null)
		{
			List<DBFileEntity> list = helper.getVideoDurationList(videoName, String.valueOf(model.getSize()), String.valueOf(model.getShootingTime()));
			if(list.size() > 0)
			{
				durationTime = list.get(0).getVideo_time();
			}
		}
		return durationTime;
	}
	
	
	public static void insertVideoDuration(DatabaseHelper helper, String videoName, CamoramaEntity model, int duration)
	{
		if (helper != null)
		{
			// Stored in the same mm:ss form that converStringTimeMMSS produces, so
			// getVideoDuration returns display-ready text.
			helper.insertVideoDuration(videoName, String.valueOf(model.getSize()), String.valueOf(model.getShootingTime()), converStringTimeMMSS(duration));
		}
	}
	
	
	public static int getSpeedMax(DatabaseHelper helper, CamoramaEntity model)
	{
		int value = 0;
		if(helper != null)
		{
			// Keyed by name and shooting time only, not by size; returns 0 when there is no
			// helper.
			value = helper.getSpeedMax(model.getName(), String.valueOf(model.getShootingTime()));
		}
		return value;
	}


	public static void insertSpeedMax(DatabaseHelper helper, CamoramaEntity model, int max) 
	{
		if(helper != null)
		{
			helper.insertSpeedMax(model.getName(), String.valueOf(model.getShootingTime()), String.valueOf(max));
		}
	}
	
	
	/**
	 * For strings from converStringTimeMMSS this means under 2,500 ms. For example, 2,499 becomes
	 * 2,999 and shows "00:02", while 2,500 shows "00:03".
	 */
	public static boolean isShortVideo(String time)
	{
		return "00:00".equals(time) || "00:01".equals(time) || "00:02".equals(time);
	}
	
	
	/**
	 * For "bright=5;contrast=3;" with typeName "contrast" and splite ";", the value starts after
	 * "contrast=" and ends at the next ";", giving 3. The value has to be followed by the
	 * separator, since indexOf would return -1 and substring would throw. A missing key or
	 * non-numeric value gives 0.
	 */
	public static int getImageSettingIntValue(String values, String typeName, String splite)
	{
		int result = 0;
		String searchStr = typeName + "=";
		if(isNotEmpty(values))
		{
			// The key is matched as plain text, so its first occurrence wins even inside a longer
			// key name.
			if(values.contains(searchStr))
			{
				int startPos = values.indexOf(searchStr);
				String valueTmp = values.substring(startPos + searchStr.length(), values.length());
				int endPos = valueTmp.indexOf(splite);
				String value = valueTmp.substring(0,endPos);
				try
				{
					result = Integer.parseInt(value);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same parsing as getImageSettingIntValue but returns the raw text, or "" when the key is
	 * absent; the same trailing-separator rule applies.
	 */
	public static String getImageSettingStringValue(String values, String typeName, String splite)
	{
		String result = "";
		String searchStr = typeName + "=";
		if(isNotEmpty(values))
		{
			if(values.contains(searchStr))
			{
				int startPos = values.indexOf(searchStr);
				String valueTmp = values.substring(startPos + searchStr.length(), values.length());
				int endPos = valueTmp.indexOf(splite);
				result = valueTmp.substring(0,endPos);
			}
		}
		return result;
	}
	
	
	public static boolean isDownloadOK(String localFilePath, long size)
	{
		File file = new File(localFilePath);
		if(file.exists() && file.isFile())
		{
			// Complete only when the byte length equals the expected size exactly; a longer file
			// also counts as incomplete.
			if(file.length() == size)
			{
				return true;
			}
		}
		return false;
	}
	
	
	public static boolean isWifi(Context context)
	{
		ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks the Wi-Fi network specifically, so mobile data alone reports false.
		if(mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
		{
			return true;
		}
		return false;
	}


	public static String getTimeShow(float tm)
	{
		BigDecimal b = new BigDecimal(tm);
		// Rounds half up to one decimal. The float is widened exactly, so 2.45f is slightly above
		// 2.45 and prints "2.5s", while 1 prints "1.0s".
		String w = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "s";
		return w;
	}
	
	
	/**
	 * Maps three resolution codes to display labels; any other value, null included, is returned
	 * unchanged.
	 */
	public static String conver4K(String src)
	{
		if("2880S".equals(src))
		{
			return "4K";
		}
		else if("1920S".equals(src))
		{
			return "3K";
		}
		else if("1440S".equals(src))
		{
			return "2K";
		}
		return src;
	}


	/**
	 * Copies the renderer's state, z, field of view, model and lens direction into a new frame.
	 * For lens direction 2 the renderer's own y is kept, for 1 a fixed positive y is used, and for
	 * any other value the matching negative y is used. The frame is returned with bSet false.
	 */
	public static KeyFrame getKeyFrame(int timeLineFrameNumber,
	                                   int time, GLRenderer renderer)
	{
		int lensDir = renderer.getLensDir();
		float x = renderer.getX();
		float y = renderer.getY();

		KeyFrame frame = new KeyFrame();
	    frame.modelState = renderer.getState();
	    frame.z = renderer.getZ();
	    frame.fovy = renderer.getFovy();
	    frame.model = renderer.getModel();
	    frame.lensDir = lensDir;
	    frame.bSet = true;
		
	    if (lensDir == 2)
	    {
	    	frame.x = x;
	    	frame.y = y ;
	    }
	    else if (lensDir == 1)
	    {
	    	frame.x = x;
	    	frame.y = 10.828898F ;
	    }
	    else
	    {
	    	frame.x = x;
	    	frame.y = -10.828898F ;
	    }
	    frame.bSet = false;

		return frame;
	}


	/**
	 * Shares an existing file through MyFileProvider's content URI with read and write grants.
	 * NEW_TASK lets this start from a context that is not an Activity. A missing path does
	 * nothing.
	 */
	public static void shareIntent(Context context, String filePath, String title) 
	{
		
		File file = new File(filePath);
		if(file.exists())
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_STREAM, MyFileProvider.getMyUri(context, file));
			shareIntent.setType(getMimeType(filePath));
			context.startActivity(Intent.createChooser(shareIntent, title));
		}
	}
	
	
	/**
	 * The MIME type comes from media metadata; it is "text/plain" when the path is null or the
	 * retriever fails, and null when the metadata has no MIME entry.
	 */
	private static String getMimeType(String filePath) 
	{
		String mime = "text/plain";
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		if (filePath != null) 
		{
			try 
			{
				mmr.setDataSource(filePath);
				mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			} 
			catch (RuntimeException e) 
			{
			}
		}
		try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
		return mime;
	}
	
	
	/**
	 * Reads the Chinese or English asset text line by line, ending each line with "\n"; returns ""
	 * if the asset can't be opened or read.
	 */
	public static String getUpdateFirmDescript(Resources resources)
	{
		String name = "updatefirm-en.txt";
		boolean bzh = isZh(resources);
		if(bzh)
		{
			name = "updatefirm-zh.txt";
		}
		String result = "";
		InputStreamReader isr = null;
		try 
		{
			isr = new InputStreamReader(resources.getAssets().open(name));
			BufferedReader br = new BufferedReader(isr);
			String mimeTypeLine = null;
			while ((mimeTypeLine = br.readLine()) != null)
			{
				result = result + mimeTypeLine + "\n";
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			result = "";
		}
		finally
		{
			closeQuietly(isr);
		}
		return result;
	}
	
	
	public static boolean isZh(Resources resources)
	{
		
		Locale locale = resources.getConfiguration().locale;
		String language = locale.toString();
		// Locale.toString yields forms like "zh_CN", so a bare "zh" locale with no country does
		// not match.
		if (language.startsWith("zh_")) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public static boolean isJa(Resources resources)
	{
		
		Locale locale = resources.getConfiguration().locale;
		String language = locale.toString();
		// Requires the Japan region, so "ja" alone or another "ja" region returns false.
		if (language.startsWith("ja_JP")) {
			return true;
		} else {
			return false;
		}
	}


	public static String getSDCard()
	{
		return  Environment.getExternalStorageDirectory().toString();
	}
	
	
	/**
	 * Uses integer steps of 1024. For example, 1536 bytes gives "1KB", 5,242,880 gives "5.0MB",
	 * and 1536 MB becomes 1536*100/1024 = 150, printed as "1.50GB".
	 */
	public static String getPrintSize(long size) {  
	    if (size < 1024) {  
	        return String.valueOf(size) + "B";  
	    } else {  
	        size = size / 1024;  
	    }  
	    if (size < 1024) {  
	        return String.valueOf(size) + "KB";  
	    } else {  
	        size = size / 1024;  
	    }  
	    if (size < 1024) {  
	        size = size * 100;  
	        return String.valueOf((size / 100)) + "." + String.valueOf((size % 100)) + "MB";
	    } else {
	    	size = size * 100 / 1024;  
	        return String.valueOf((size / 100)) + "." + String.format(Locale.US, "%02d", size % 100) + "GB";
	    }  
	} 


	/**
	 * Lowercases the path and checks the text after the last dot for "mp3" or "wav". For example,
	 * "song.MP3" is true, while ".mp3" is false because a dot at position 0 is rejected.
	 */
	public static boolean isAudio(String path)
	{
		boolean bresult = false;
		path = path.toLowerCase();
		int pos = path.lastIndexOf(".");
		int end = path.length();
		if(pos > 0 && end > pos)
		{
			String type = path.substring(pos + 1, end);
			if(type.contains("mp3"))
			{
				bresult = true;
			}
			else if(type.contains("wav"))
			{
				bresult = true;
			}
		}
		return bresult;
	}
	

	/**
	 * Returns true if the file is present. Otherwise, for built-in tracks, it copies the asset
	 * named by the resource plus AUDIO_TXT to the path and checks again.
	 */
	public static boolean checkAudioFile(Context context, AudioSetting audioSetting)
	{
		if(checkFileExists(audioSetting.getPath()))
		{
			return true;
		}
		if(audioSetting.isFromcamorama())
		{
			try 
			{
				CopyAssets(context, audioSetting.getAudioresource() + Constants.AUDIO_TXT, audioSetting.getPath());
				return checkFileExists(audioSetting.getPath());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	public static boolean checkFileExists(String path)
	{
		File audioFile = new File(path);
		if(audioFile.exists() && audioFile.isFile())
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns false only when the Hardware value contains one of CPUS; it is true when the name
	 * can't be read.
	 */
	public static boolean isCPUSupport4KDecode() {
		String cpu = getCpuName();
		
		Log.d("Utils", "CPU Name is " + cpu);
		
		if (cpu != null) {
			for (int i = 0;i < CPUS.length;i++) {
				if (cpu.contains(CPUS[i])) {
					return false;
				}
			}
		} else {
			Log.d("Utils", "Board Name is " + Build.BOARD);
		}

		return true;
	}
	
	
	/**
	 * Returns the text after the first colon on the first cpuinfo line containing "Hardware",
	 * leading space included. Returns null when there is no such line or the read fails.
	 */
	public static String getCpuName() {  
        String str1 = "/proc/cpuinfo";  
        String str2 = "";  
        String[] cpuInfo = null;  
        try {  
            FileReader fr = new FileReader(str1);  
            BufferedReader localBufferedReader = new BufferedReader(fr);  
            while ((str2 = localBufferedReader.readLine()) != null) {  
                if (str2.contains("Hardware")) {  
                    cpuInfo = str2.split(":");  
                    localBufferedReader.close();  
                    return cpuInfo[1];  
                }  
            }  
            localBufferedReader.close();  
        } catch (IOException e) {  
        }  
        return null;  
    } 


	/**
	 * Records screen size in pixels and inches, and sets saveWidth to a tenth of the width with a
	 * floor of 100. For example, 1080 gives 108, while 720 gives 72 and is raised to 100.
	 */
	public static void initScreen(Context context) 
	{
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		Constants.SCREEN_WIDTH = dm.widthPixels;
		Constants.SCREEN_HEIGHT = dm.heightPixels;
		// the screen's physical size in inches
		Constants.physicalWidth = dm.widthPixels / dm.xdpi;
		Constants.physicalHeight = dm.heightPixels / dm.ydpi;
		Constants.saveWidth = dm.widthPixels / 10;
		if (Constants.saveWidth < 100) {
			Constants.saveWidth = 100;
		}
	}


	public static final int[] WATCH_TYPE = new int[]{0, 1, 2};

	/**
	 * Drawables aligned by index with WATCH_TYPE.
	 */
	public static final int[] WATCH_TYPE_BACK = new int[]{R.drawable.playback_direction_up,
			R.drawable.playback_direction_down,
			R.drawable.playback_direction_forward};

	/**
	 * Finds the current value's index (0 when absent), adds one and takes it mod 2. So 0 becomes
	 * 1, 1 becomes 0, and 2 or an unknown value becomes 1.
	 */
	public static int getNextWatchType(int currentWatchModel,int i, int model)
	{
		int index = 0 ;
		for (int j = 0; j < WATCH_TYPE.length; j++)
		{
			if (currentWatchModel == WATCH_TYPE[j])
			{
				index = j;
				break;
			}
		}
		index++;
		return  (index %2);
	}

	/**
	 * Returns the index of the current value, with 0 for a value not in WATCH_TYPE.
	 */
	public static int getCurrentWatchType(int currentWatchModel, int i)
	{
		int index = 0 ;
		for (int j = 0; j < WATCH_TYPE.length; j++)
		{
			if (currentWatchModel == WATCH_TYPE[j])
			{
				index = j;
				break;
			}
		}
		// the third watch type is only kept for model 6
		return USModel.MODEL[i] != 6 ? (index==2?0:index) : index;
	}
	
	/**
	 * True only when physicalWidth is exactly 0.
	 */
	public static boolean hiddenVRButton() {
		return Constants.physicalWidth == 0? true:false;
	}
	/**
	 * Draws the text in white at a size of screen width / 32 onto a bitmap sized to fit it. The
	 * logo is scaled to at most a sixth of the screen width and stacked with the text by
	 * mergeBitmap. The result is saved as PNG to PATH_WATERMARK and returned. Returns null when no
	 * logo is given.
	 */
	public static Bitmap createWaterMark(String txt,Bitmap bmpLogo, Configs configs) {
		int textSize = getWaterMarkTextSize();
		Paint textPaint = new Paint();
		textPaint.setColor(0XFFFFFFFF);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		
		int textBitmapWidth = (int) textPaint.measureText(txt) + 4;
		// The height is 10 px above the text size; for example, on a 1080-pixel screen, size 33
		// gives height 43 and a baseline at 21 + 8 = 29.
		int textBitmapHeight = textSize + 10;
		
		Bitmap mediaBmp = Bitmap.createBitmap(textBitmapWidth, textBitmapHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mediaBmp);
		canvas.drawText(txt, 5, (textBitmapHeight / 2) + 8, textPaint);

		Bitmap wmLogo = getWaterMarkImg(bmpLogo, Constants.SCREEN_WIDTH);
		
		if(wmLogo != null){
			Bitmap mergeBmp = mergeBitmap(mediaBmp, wmLogo, configs);	
			saveBitmap(mergeBmp, Constants.PATH_WATERMARK);
			wmLogo.recycle();
			wmLogo =null;
			return mergeBmp;
		}else{
			mediaBmp.recycle();
			mediaBmp = null;
			return null;
		}
		
		
	}
	
	/**
	 * Replaces any existing file, or creates missing parent folders first, then writes a
	 * quality-100 PNG. Null input does nothing.
	 */
	public static void saveBitmap(Bitmap bm, String filePath) {
		
		if(bm == null || filePath == null){
			return;
		}
		
		try {
			File file = new File(filePath);
			
			if (file.exists()){
            	file.delete();
            }else{
            	file.getParentFile().mkdirs();        
            }
			file.createNewFile();
			FileOutputStream outStream = new FileOutputStream(file);
			bm.compress(CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private static int getWaterMarkTextSize() {
		return Constants.SCREEN_WIDTH / 32;
	}
	/**
	 * Fits the logo inside a square whose side is a sixth of width, keeping its aspect ratio with
	 * rounding. For example, with width 1080 the limit is 180: 400x200 becomes 180x90 and 100x300
	 * becomes 60x180. A logo that already fits is returned as the same object. A scaled one
	 * replaces the input, which is recycled.
	 */
	public static Bitmap getWaterMarkImg(Bitmap bm, int width) {
		
		int w = (width * 1)/6;
		if(bm==null){
			return null;
		}
		int bmp_w = bm.getWidth();
		int bmp_h = bm.getHeight();
		
		if(bmp_w > w && bmp_h > w){
			if(bmp_w <= bmp_h){
				bmp_h = w;
				bmp_w = (int)((float) w / bm.getHeight() * bm.getWidth() + 0.5);
			}else{
				bmp_w = w;
				bmp_h = (int)((float) w / bm.getWidth() * bm.getHeight() + 0.5);
			}
		}else if(bmp_w > w){
			bmp_w = w;
			bmp_h = (int)((float) w / bm.getWidth() * bm.getHeight() + 0.5);
		}else if(bmp_h > w){
			bmp_h = w;
			bmp_w = (int)((float) w / bm.getHeight() * bm.getWidth() + 0.5);
		}else{
			return bm;
		}
		
		Bitmap newbm = Bitmap.createScaledBitmap(bm, bmp_w, bmp_h, true);
		bm.recycle();
		return newbm;
	}
	/**
	 * Stacks two bitmaps: the text on top with the logo below, or the logo on top when the
	 * watermark image type is non-zero. Each is right-aligned to the wider one, and the second
	 * starts 5 px below the first, inside a total height of both plus 8. For example, text 200x43
	 * and logo 180x90 give a 200x141 bitmap with the logo at x=20, y=48 to 138.
	 */
	private static Bitmap mergeBitmap(Bitmap textBmp, Bitmap logoBmp, Configs configs) {

		if (textBmp == null || textBmp.isRecycled() || logoBmp == null || logoBmp.isRecycled()) {
			return null;
		}
		
		if(configs.getWaterImgType() != 0){
			Bitmap bitmap = textBmp;
			textBmp = logoBmp;
			logoBmp = bitmap;
		}
		
		int mergeBmpWidth = textBmp.getWidth() >logoBmp.getWidth() ?
				textBmp.getWidth() : logoBmp.getWidth() ;
				
		int x_t = 0;
		int x_l = 0;
		int mergeBmpHeight = textBmp.getHeight() + logoBmp.getHeight()+8 ;

		if(textBmp.getWidth() > logoBmp.getWidth()){
			mergeBmpWidth = textBmp.getWidth();
			x_l = (mergeBmpWidth - logoBmp.getWidth());
		}else{
			mergeBmpWidth = logoBmp.getWidth();
			x_t = (mergeBmpWidth - textBmp.getWidth());
		}
		
		Bitmap newMergeBmp = Bitmap.createBitmap(mergeBmpWidth,
				mergeBmpHeight, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newMergeBmp);
		cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Rect bounds_t = new Rect(0, 0, textBmp.getWidth(),
				textBmp.getHeight());
		
		Rect bounds_f_t = new Rect(x_t, 0, mergeBmpWidth,
				textBmp.getHeight());
		
		Rect bounds_l = new Rect(0, 0, logoBmp.getWidth(), logoBmp.getHeight());
		Rect bounds_f_l = new Rect(x_l,  textBmp.getHeight()+5, mergeBmpWidth, textBmp.getHeight() + 5
				+ logoBmp.getHeight());
		
		cv.drawBitmap(textBmp, bounds_t, bounds_f_t, null);

		cv.drawBitmap(logoBmp, bounds_l, bounds_f_l, null);
		return newMergeBmp;
	}
	
	/**
	 * Picks the watermark file for type 0, 1 or 2. If that file is missing or the type is anything
	 * else, it writes type 1 back into config and decodes file 1 instead.
	 */
	public static Bitmap getWaterMarkImg(Configs config){
	
		if(config == null){
			return null;
		}

		Bitmap bm = null;
		switch (config.getWaterImgType()){
		case 0:
			bm = BitmapFactory.decodeFile(Constants.PATH_WATERMARK0);
			break;
		case 1:
			bm = BitmapFactory.decodeFile(Constants.PATH_WATERMARK1);
			break;
		case 2:
			bm = BitmapFactory.decodeFile(Constants.PATH_WATERMARK2);
			break;
		}
		if(bm == null){
			config.setWatermarkImgType(1);
			bm = BitmapFactory.decodeFile(Constants.PATH_WATERMARK1);
		}
		return bm;
	}


	/**
	 * The first pass reads only bounds. The sample size then goes up by one until neither side
	 * exceeds 1.4 times a sixth of the screen width. For example, with a 1080-pixel screen the
	 * limit is 252, and 1000x800 stops at 4. The second pass decodes with that size, and the
	 * decoder rounds it down to a power of two.
	 */
	public static Bitmap decodeUri(Context mContext, Uri selectedImg) {
		int w = (Constants.SCREEN_WIDTH * 1)/6;
		int h = (Constants.SCREEN_WIDTH * 1)/6;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        
        resolveUri(mContext, selectedImg, o);
        
        int i = 0;
        int sampleSize = 1;
        while (i < Integer.MAX_VALUE) 
        {
	        if ((o.outWidth / sampleSize > w && o.outWidth / sampleSize > w * 1.4)
	        		|| (o.outHeight / sampleSize > h && o.outHeight / sampleSize > h * 1.4)) 
	        {
	        	sampleSize++;
	        } 
	        else 
	        {
	        	break;
	        }
	        i++;
        }
        
        o.inSampleSize = sampleSize;
        
        o.inJustDecodeBounds = false;
        o.inPreferredConfig = Config.ARGB_8888;
        Bitmap b = null;
		try {
			b = resolveUriForBitmap(mContext, selectedImg, o);
		} catch (Throwable e) {
			e.printStackTrace();
		}
        return b;
	}
	
	/**
	 * Reads only content and file URIs, filling o with whatever the decoder reports; other schemes
	 * are only logged.
	 */
	private static void resolveUri(Context context , Uri uri, Options o) {
		if (uri == null) {
			return;
		}

	    String scheme = uri.getScheme();
	    
	    InputStream is = null;
		if ((ContentResolver.SCHEME_CONTENT.equals(scheme)
	            || ContentResolver.SCHEME_FILE.equals(scheme))) 
		{
	        try 
	        {
	            is = context.getContentResolver().openInputStream(uri);
	            BitmapFactory.decodeStream(is, null, o);
	        } 
	        catch (Exception e) 
	        {
	            Log.w("resolveUri", "Unable to open content: " + uri, e);
	        } 
	        finally 
	        {
	            if (is != null) 
	            {
	                try
					{
						is.close();
					} 
	            	catch (IOException e) 
					{
	            		Log.w("resolveUri", "Unable to close content: " + uri, e);
					}
	            }
	        }
	    } 
	    else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) 
	    {
	        Log.w("resolveUri", "Unable to close content: " + uri);
	    } 
	    else
	    {
	        Log.w("resolveUri", "Unable to close content: " + uri);
	    }
	}
	
	/**
	 * Same scheme handling as resolveUri but keeps the decoded bitmap, which is null for
	 * unsupported schemes or failures.
	 */
	private static Bitmap resolveUriForBitmap(Context context , Uri uri, Options o) {
		if (uri == null) {
			return null;
		}

	    String scheme = uri.getScheme();
	    Bitmap b = null;
	    InputStream is = null;
		if ((ContentResolver.SCHEME_CONTENT.equals(scheme)
	            || ContentResolver.SCHEME_FILE.equals(scheme))) 
		{
	        try 
	        {
	            is = context.getContentResolver().openInputStream(uri);
	            b = BitmapFactory.decodeStream(is, null, o);
	        } 
	        catch (Exception e) 
	        {
	            Log.w("resolveUriForBitmap", "Unable to open content: " + uri, e);
	        } 
	        finally 
	        {
	            if (is != null) 
	            {
	                try
					{
						is.close();
					} 
	            	catch (IOException e) 
					{
	            		Log.w("resolveUriForBitmap", "Unable to close content: " + uri, e);
					}
	            }
	        }
	    } 
	    else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) 
	    {
	        Log.w("resolveUriForBitmap", "Unable to close content: " + uri);
	    } 
	    else
	    {
	        Log.w("resolveUriForBitmap", "Unable to close content: " + uri);
	    }
		return b;
	}
	
	/**
	 * Returns the same bitmap when the scaled size equals the current size, as with a rate of 1.0.
	 * Otherwise it returns a new bitmap with truncated dimensions and leaves the original
	 * unrecycled.
	 */
	public static Bitmap changeBitmapSize(Bitmap bm,float rate) {
		
        float width = bm.getWidth() * rate;
        float height = bm.getHeight() * rate;
		if (width != bm.getWidth() || height != bm.getHeight())
		{
			return Bitmap.createScaledBitmap(bm, (int)width, (int)height, true);
		}
		else
		{
			return bm;
		}
	}
	
	/**
	 * Stores the file name after the last slash: type 1 writes the local-save name and type 5 the
	 * folder-save name. Other types, and paths with no slash, change nothing.
	 */
	public static void setClickName(int clickType, String fileAbPath) {
		if(fileAbPath == null){
			return;
		}
		
		int index = fileAbPath.lastIndexOf("/");
		if(index > -1){
			if(clickType == 1){
				Constants.CLICK_SAVE_LOCAL = fileAbPath.substring(index+1, fileAbPath.length());
			}else if(clickType == 5){
				Constants.CLICK_SAVE_CAMORA_FOLDER = fileAbPath.substring(index+1, fileAbPath.length());
			}
		}
	}

	public static String getIMEI()
	{
		
		if(Constants.IMEI != null)
			return Constants.IMEI;
		else
			return "";
	}
	
	/**
	 * Closes c when it is not null; a failure to close is only printed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void checkMergeFile(Configs configs, Context context)
	{
		// The merge path is cleared at the end in every case, so each merge result is checked
		// once.
		String path = configs.getMergePath();
		if(path == null)
			return;
		File file = new File(path);
		if(file.exists() && file.isFile())
		{
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try
			{
				mmr.setDataSource(path);
				String videoLengthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				int videoLengthTime = new Integer(videoLengthStr).intValue();
				// A merged video shorter than 100 ms, or one whose duration can't be read, is
				// deleted. Any other result is scanned and announced with a toast, which needs a
				// thread with a Looper.
				if ((videoLengthTime < 100))
				{
					file.delete();
				}
				else
				{
					Utils.updateSDCard(context, file);
					Toast.makeText(context, R.string.merge_ok, Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception e)
			{
				file.delete();
			}
			finally
			{
				try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		configs.setMergePath(null);
	}

	/**
	 * Selection order shared by the add, remove, sort and clean methods below; entries are matched
	 * by name, and the list lives for the whole process.
	 */
	private static List<CamoramaEntity> clickList = new ArrayList<CamoramaEntity>();

	/**
	 * Only acts when the entry is checked and its name is not already in clickList. The entry's
	 * click count is set to its 1-based place in the selection, so the third pick gets 3.
	 */
	public static List<CamoramaEntity> addClickList(List<CamoramaEntity> list, int position)
	{
		CamoramaEntity model = list.get(position);
		if(model.isCheck()){
			for (int i = 0; i < clickList.size(); i++) {
				if (clickList.get(i).getName().equals(model.getName()))
				{
					return list;
				}
			}
			clickList.add(model);
			list.get(position).setClickCount(clickList.size());
		}
		return list;
	}


	/**
	 * Drops the entry from clickList, sets its count to 0, and moves every higher count down by
	 * one to keep the numbers contiguous. For example, counts 1, 2, 3 with the second removed
	 * become 1, 0, 2.
	 */
	public static List<CamoramaEntity> removeClickList(List<CamoramaEntity> list, int position)
	{
		for (int i = 0; i < clickList.size(); i++) {
			if (clickList.get(i).getName().equals(list.get(position).getName()))
			{
				clickList.remove(i);
				break;
			}
		}
		int tmpCount = list.get(position).getClickCount();
		list.get(position).setClickCount(0);
		for (int i = 0; i < list.size(); i++) {
			int tmpClickCount = list.get(i).getClickCount();
			if(tmpClickCount > tmpCount){
				list.get(i).setClickCount(tmpClickCount-1);
			}
		}
		return list;
	}
	
	public static void cleanClickList(){
		clickList = new ArrayList<CamoramaEntity>();
	}
	
	/**
	 * Returns the shared clickList itself when every item has been picked, judged by equal sizes;
	 * otherwise returns the given list. Changes to the returned list can therefore change the
	 * selection state.
	 */
	public static List<CamoramaEntity> sortByClick(List<CamoramaEntity> list)
	{
		if(clickList.size() == list.size()){
			return clickList;
		}else{
			return list;
		}
	}
	

	public static List<CamoramaEntity> filterMP4(List<CamoramaEntity> list){
		List<CamoramaEntity> list2 = new ArrayList<CamoramaEntity>();
		for (int i = 0; i < list.size(); i++) {
			CamoramaEntity model = list.get(i);
			// Matches ".mp4" anywhere after the first character, case-insensitive, so "a.MP4" and
			// "a.mp4.tmp" both pass.
			if(model.getName() != null && model.getName().toLowerCase().indexOf(".mp4") > 0){
				list2.add(model);
			}
		}
		return list2;
	}
	

	/**
	 * Maps null to "" and returns any other string unchanged; initString below does the same.
	 */
	public static String convertString(String str){
		if(str != null){
			return str;
		}else{
			return "";
		}
	}
	
	public static String initString(String str){
		if(str == null){
			return "";
		}else{
			return str;
		}
	}
 }
