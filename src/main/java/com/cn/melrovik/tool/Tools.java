/*
 * Utility methods that, apart from getimagelistName, are static and keep no state; those needing a
 * Context take it from ContextUtil, so they work only after the application's onCreate has stored
 * the instance. The time methods share one pattern, so getTime4Date parses what getTime writes.
 */
package com.cn.melrovik.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.cn.melrovik.common.ContextUtil;
import com.cn.melrovik.service.MainService;
import com.cn.melrovik.service.PowerKeyService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tools {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 网络是否连接
	 */
	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) ContextUtil.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getTime() {
		// A formatter is built on each call, so no SimpleDateFormat is shared between threads.
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	public static Date getTime4Date(String time) throws ParseException {
		return new SimpleDateFormat(TIME_FORMAT).parse(time);
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * PowerKeyService是否在运行
	 */
	public static boolean isPowerKeyServiceWorked() {
		return isServiceWorked(PowerKeyService.class.getName());
	}

	/**
	 * MainService是否在运行
	 */
	public static boolean isMainServiceWorked() {
		return isServiceWorked(MainService.class.getName());
	}

	private static boolean isServiceWorked(String className) {
		ActivityManager am = (ActivityManager) ContextUtil.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no match is cut off by a limit.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			// Compares full class names, so a class of the same simple name in another package
			// does not match.
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 文件夹下的文件路径
	 */
	public static ArrayList<String> ListFile(String dir) {
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		// listFiles returns null when the folder is missing or unreadable, which yields an empty
		// list; subfolders are skipped.
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					list.add(file.getAbsolutePath());
				}
			}
		}
		return list;
	}

	/**
	 * 视频的一帧作为缩略图，读不出时为null
	 */
	public static Bitmap createVideoThumbnail(String path) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// A negative time asks the retriever for a representative frame of its own choosing.
			bitmap = retriever.getFrameAtTime(-1);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// Release is always attempted, and its own failure is ignored so the bitmap is
				// still returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 * 视频缩略图，kind为MediaStore.Images.Thumbnails.MINI_KIND或MICRO_KIND
	 */
	public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
		// OPTIONS_RECYCLE_INPUT frees the full-size frame once the scaled copy is made.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 图片文件夹（MainService下载图片的位置）中已下载完的图片路径
	 */
	public ArrayList<String> getimagelistName() {
		String sdcardPath;
		// With external storage mounted the folder is on it; otherwise it sits in the app's data
		// directory, the parent of its cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcardPath = Environment.getExternalStorageDirectory().getPath() + "/零售演示";
		} else {
			sdcardPath = ContextUtil.getInstance().getCacheDir().getParent() + "/零售演示";
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String path : ListFile(sdcardPath + File.separator + "图片")) {
			// Any path containing .temp anywhere is left out, not only one ending in it.
			if (!path.contains(".temp")) {
				list.add(path);
			}
		}
		return list;
	}
}
