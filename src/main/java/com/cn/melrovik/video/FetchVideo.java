/*
 * Builds a VideoData for a fixed video folder on external storage, or beside the app's cache
 * directory when storage is not mounted. It lists the folder, keeps the MediaStore video rows
 * whose path lies inside it, newest first, and puts ".temp" downloads in front. pathList is then
 * filled from those entries in the same order. When MediaStore has no match, the raw folder
 * listing is returned as pathList with no entries. The call also sets the static SDCARD_PATH and
 * VIDEOPATH.
 */
package com.cn.melrovik.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.cn.melrovik.tool.Tools;

import java.io.File;
import java.util.ArrayList;

public class FetchVideo
{
		public static String SDCARD_PATH ;
	public static String VIDEOPATH;
	private static ArrayList<String> pathList = new ArrayList<String>();

	public static VideoData fetch(Context context)
	{
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
		{
			File path = Environment.getExternalStorageDirectory();
			SDCARD_PATH =path.getPath() + "/零售演示";
		}else {
			SDCARD_PATH = context.getCacheDir().getParent() + "/零售演示";
		}
		VideoData videoData = new VideoData();
		VideoData.VideoInfo item;
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = new String[] { MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
		// Rows come sorted by DATE_ADDED descending, so the matched entries are newest first.
		Cursor cursor = contentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Video.Media.DATE_ADDED + " DESC");
		File sdpack = new File(SDCARD_PATH);
		if(!sdpack.exists()){
			sdpack.mkdir();
		}
		
		// 设置起始目录
		String dirPath = SDCARD_PATH + File.separator +"视频" + File.separator;
		VIDEOPATH = dirPath;

		// 判断路径是否存在
		File path = new File(dirPath);
		if (path.exists())
		{
			System.out.println("++++"+dirPath);
			pathList = Tools.ListFile(dirPath);
			if (pathList != null && pathList.size() > 0) {
				while (cursor.moveToNext()) {
					String videoPath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DATA));// 绝对路径
					String VideoName="";
					if (videoPath.contains("/")) {
						VideoName=videoPath.substring(videoPath.lastIndexOf("/")+1, videoPath.length());
						System.out.println(videoPath);
						System.out.println(VideoName);
					}
					// A row is kept when its absolute path contains the folder path, which also
					// takes in files in subfolders.
					if (videoPath.contains(dirPath)) {
						item = new VideoData.VideoInfo();
						item.setFilePath(cursor.getString(cursor
								.getColumnIndex(MediaStore.Video.Media.DATA)));
						item.setTitle(VideoName);
						item.id = cursor.getInt(cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
						videoData.videoInfos.add(item);
					}
				}
				// With no MediaStore match, pathList is the raw listing and videoInfos stays
				// empty; MoreVideoActivity checks for this difference in size.
				if (videoData.videoInfos.size() == 0) {
					videoData.pathList = pathList;
					cursor.close();
					return videoData;
				}
			}
			// 遍历后缀为.temp的临时下载文件
			for (int i = 0; i < pathList.size(); i++) {
				if (pathList.get(i).contains(".temp")) {
					item = new VideoData.VideoInfo();
					item.setFilePath(pathList.get(i));
					if (pathList.get(i).contains("/")) {
						item.setTitle(pathList.get(i).substring(
								pathList.get(i).lastIndexOf("/") + 1,
								pathList.get(i).length()));
					}
					item.id = i;
					// Each ".temp" file is inserted at the front, so these end up in reverse
					// listing order, and id holds its position in the listing.
					videoData.videoInfos.add(0,item);

				}
			}

			// 设置PATH列表
			for (int i = 0; i < videoData.videoInfos.size(); i++)
			{
				// pathList follows videoInfos index for index, so a grid position can index either
				// one.
				videoData.pathList.add(videoData.videoInfos.get(i).getFilePath());
			}
			cursor.close();
			return videoData;
		}
		// A missing folder is created, and an empty result is returned.
		path.mkdir();
		return videoData;
	}
}
