/*
 * Static helpers for video thumbnails: thumbnail returns a bitmap from a process-wide map keyed by
 * the id as a string, or else queries MediaStore for a MINI_KIND thumbnail and stores it;
 * resizeBitmap crops and scales through ThumbnailUtils.
 */
package com.cn.melrovik.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * 通用类
 * 
 */
public class VideoCommFunction {

	// 视频缩略图缓存，达到100条时清空
	public static HashMap<String, Bitmap> videoCache = new HashMap<String, Bitmap>();

	/**
	 * 取视频缩略图片
	 * 
	 * @param id
	 *            视频id
	 * @param context
	 * @return 视频缩略图片
	 */
	public static Bitmap thumbnail(long id, Context context) {
		Bitmap b = videoCache.get(String.valueOf(id));
		if (b == null) {
			b = MediaStore.Video.Thumbnails.getThumbnail(
					context.getContentResolver(), id,
					MediaStore.Video.Thumbnails.MINI_KIND,
					null);
			// The map is emptied wholesale rather than trimmed, so the 101st distinct id first
			// discards all 100 cached bitmaps.
			if (videoCache.size() >= 100) {
				videoCache.clear();
			}
			videoCache.put(String.valueOf(id), b);
		}
		return b;
	}

	/**
	 * 缩放图片
	 * 
	 * @return 缩放后的图片，b为null时返回null
	 */
	public static Bitmap resizeBitmap(Bitmap b, int width, int height) {
		if (b != null) {
			b = ThumbnailUtils
					.extractThumbnail(b,
							width, height);
		}
		return b;
	}

}
