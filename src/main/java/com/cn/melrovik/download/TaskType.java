/*
 * Integer codes for task kinds: update and download codes for the APK, images and videos, plus 10
 * for syncing the update time.
 */
package com.cn.melrovik.download;

public class TaskType {
	public static final int TS_APK_UPDATE = 1;		// 更新APK
	public static final int TS_APK_DOWN = 2;		// 下载APK

	public static final int TS_IMG_UPDATE = 3;		// 更新图片播放
	public static final int TS_IMG_DOWN = 4;		// 下载图片播放

	public static final int TS_VIDEO_UPDATE = 5;	// 更新视频播放
	public static final int TS_VIDEO_DOWN = 6; 		// 下载视频播放	
	public static final int TS_TIME_UPDATE = 10; 		// 同步更新时间
}
