/*
 * Loads video thumbnails asynchronously with the same soft-reference cache and Handler callback as
 * AsyncVideoLoader. Here the bitmap comes from the video's id through VideoCommFunction.thumbnail,
 * and the cache is keyed by the separate imageUrl string. imgToByte converts a bitmap to PNG
 * bytes.
 */
package com.cn.melrovik.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 异步加载视频截图
 * 
 */
public class AsyncVideoLoader2 {

	private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	private Context context;

	public AsyncVideoLoader2(Context context) {
		this.context = context;
	}

	/**
	 * item decides which thumbnail is loaded, but imageUrl alone is the cache key and the callback
	 * argument. Two items passed with the same imageUrl therefore share one cached drawable.
	 */
	public Drawable loadDrawable(final VideoData.VideoInfo item,
			final String imageUrl, final ImageCallback2 imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(item, context);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	
	
	
	public Drawable loadImageFromUrl(VideoData.VideoInfo item, Context context) {
		long id = item.id;
		Bitmap bitmap = VideoCommFunction.thumbnail(id, context);

		// Unlike AsyncVideoLoader, no placeholder drawable is used here.
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}
	/**
	 * 把Bitmap转化为PNG格式的 byte[]
	 */

	public byte[] imgToByte(Bitmap bp) {
		byte[] bs = null;
		// A null bitmap yields null, not an empty array.
		if (bp == null) {
			bs = null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so Bitmap.compress ignores the quality argument 0.
			bp.compress(Bitmap.CompressFormat.PNG, 0, baos);
			 bs = baos.toByteArray();
		}
		return bs;
	}

	public interface ImageCallback2 {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
