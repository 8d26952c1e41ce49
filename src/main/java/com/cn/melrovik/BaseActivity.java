/*
 * Base for the app's screens: on create each one adds itself to MainService.allActivity and
 * removes itself on destroy. It chooses a storage root on external storage when mounted, or
 * otherwise beside the app's cache directory. It creates that folder and a video subfolder and
 * publishes both paths in static fields shared by all screens. It also caches display metrics for
 * subclasses and forwards resume and pause to ZaltaViaAgent.
 */
package com.cn.melrovik;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cn.melrovik.service.MainService;
import com.zaltavia.statistics.ZaltaViaAgent;

import java.io.File;

public abstract class BaseActivity extends Activity {

	/**
	 * Untyped hook each screen must implement; callers and argument meaning are left to the
	 * subclass.
	 */
	public abstract void refresh(Object... param);

	//视频文件路径
	public static String VIDEOPATH;
	//sd卡根目录:
	public static String SDCARD_PATH;
	protected DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZaltaViaAgent.init(getApplicationContext());
		//将本页面加入到allActivity中
		MainService.allActivity.add(this);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			SDCARD_PATH = Environment.getExternalStorageDirectory().getPath() + "/零售演示";
		} else {
			// The parent of the cache directory is the app's private data directory.
			SDCARD_PATH = this.getCacheDir().getParent() + "/零售演示";
		}
		File sdpack = new File(SDCARD_PATH);
		if (!sdpack.exists()) {
			// mkdir creates only this last level and its result is not checked.
			sdpack.mkdir();
		}
		// Must run before any subclass reads dm, such as in getTextSize.
		dm = getDisplayMetrics();

		//创建视频路径
		VIDEOPATH = SDCARD_PATH + File.separator + "视频";
		File videofile = new File(VIDEOPATH);
		if (!videofile.exists()) {
			videofile.mkdir();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		ZaltaViaAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ZaltaViaAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//将本页面从allActivity中删除
		MainService.allActivity.remove(this);
	}

	/**
	 * Lazily fills dm once and returns the same instance afterwards.
	 */
	protected DisplayMetrics getDisplayMetrics() {
		if (dm == null) {
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm;
		} else {
			return dm;
		}
	}



	/**
	 * 判断WIFI是否在连接状态
	 */
	public boolean isConnectWifi() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	// 对于不同分辨率的手机，使TextView显示不同字体大小的方法
	public int getTextSize() {
		// Chooses a size by height band, then forces 20 on dense tall screens; e.g. height 1280 at
		// density 2.0 first gets 30, then 20, while height 800 at density 2.0 stays 19.
		int textSize = 0;

		if (dm.heightPixels >= 1024) {
			textSize = 30;
		} else if (dm.heightPixels >= 960 && dm.heightPixels < 1024) {
			textSize = 26;
		} else if (dm.heightPixels >= 480 && dm.heightPixels < 960) {
			textSize = 19;
		} else if (dm.heightPixels < 480) {
			textSize = 13;
		}
		if (dm.density > 1.5 && dm.heightPixels >= 1024) {
			textSize = 20;
		}
		Log.i("textSize=====", textSize + "");
		return textSize;
	}
}
