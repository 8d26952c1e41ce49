/*
 * Supplies video thumbnails as drawables. A cached drawable is returned at once while its soft
 * reference still holds it. Otherwise loadDrawable returns null, builds the drawable on a new
 * thread, caches it and posts it through a Handler. The callback then runs on the thread that
 * called loadDrawable, which needs a Looper because the Handler is created there. A missing
 * thumbnail falls back to the gray drawable resource.
 */
package com.cn.melrovik.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.cn.melrovik.R;
import com.cn.melrovik.tool.Tools;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 异步加载视频截图
 * 
 */
public class AsyncVideoLoader {

	private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	private Context context;

	public AsyncVideoLoader(Context context) {
		this.context = context;
	}

	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		// A cleared soft reference falls through to a reload, whose put replaces the stale entry.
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
		// Each uncached call starts its own thread, so repeated calls for one URL load it again
		// and the last put wins.
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl, context);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	public static Drawable loadImageFromUrl(String url, Context context) {
		// Asks for a 60 by 60 thumbnail of MINI_KIND from the path given as url.
		Bitmap bitmap = Tools.getVideoThumbnail(url, 60, 60,
				MediaStore.Images.Thumbnails.MINI_KIND);
		Drawable drawable = null;
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
		} else {
			drawable = context.getResources().getDrawable(R.drawable.gray);
		}
		return drawable;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
