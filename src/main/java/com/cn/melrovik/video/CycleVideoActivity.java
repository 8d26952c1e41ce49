/*
 * Plays a list of video files one after another on a full-screen SurfaceView and reports each
 * viewing as a statistics event. onCreate takes the start index and paths from the intent, or from
 * FetchVideo when none are given. surfaceCreated then calls playVideo, which prepares the next
 * path. onPrepared and onVideoSizeChanged each set a flag, and playback starts once both are set.
 * onCompletion, which onError also calls, records the time and a per-name count, then calls
 * playVideo again, so the list repeats until the surface is tapped or back is pressed. The fields
 * index, pathList, map and countMap carry this state between the callbacks, and onDestroy sends
 * countMap as one final event.
 */
package com.cn.melrovik.video;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cn.melrovik.BaseActivity;
import com.cn.melrovik.R;
import com.cn.melrovik.tool.Tools;
import com.zaltavia.statistics.ZaltaViaAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class CycleVideoActivity extends BaseActivity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
		MediaPlayer.OnErrorListener {
	private VideoData videoData;
	/**
	 * Static, so every instance of this activity shares one list; onCreate and playVideo replace
	 * it.
	 */
	private static ArrayList<String> pathList = new ArrayList<String>();
	private String path;
	private String name;
	/**
	 * Start of the current viewing in milliseconds from Tools.getCurrentTimeMillis; onCompletion
	 * and closeActivity subtract it to get the viewing time.
	 */
	private Long onetime_before;

	private MediaPlayer mMediaPlayer;
	private static final String TAG = "MediaPlayer";
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private int mVideoWidth;
	private int mVideoHeight;
	private int index = 0;
	/** Files in a row that could not be opened; playVideo skips them up to one list's worth. */
	private int failures = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cyclevideo);
		// Bundle.getInt gives 0 when "Index" is absent, so playback then starts at the first path.
		index = this.getIntent().getExtras().getInt("Index");
		pathList = this.getIntent().getStringArrayListExtra("PATHS");
		if (pathList == null || pathList.size() == 0) {
			pathList = getListPath();
			if (pathList == null || pathList.size() == 0) {
				Toast.makeText(getApplicationContext(), "您手机中没有相应的视频文件",
						1000).show();
				finish();
				return;
			}
		}
		// An index past the end is clamped to the last entry, e.g. 3 paths and index 5 gives index
		// 2.
		if (index > pathList.size() || index == pathList.size()) {
			index = pathList.size() - 1;
		}
		// These flags let the player show over the lock screen, dismiss the keyguard, turn the
		// screen on, keep it on and use the full screen.
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mPreview = (SurfaceView) findViewById(R.id.surfaceView);
		mPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CycleVideoActivity.this.closeActivity();
			}
		});
		holder = mPreview.getHolder();
		holder.addCallback(this);
		// Older platform versions need push buffers for MediaPlayer output into this surface.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * index is the position of the next path to play; after a pick it points one past it. At the end of
	 * the list, the list is fetched again and playback wraps to its first entry.
	 */
	private void playVideo() {
		doCleanUp();
		try {
			mMediaPlayer = new MediaPlayer();
			// Worked case: with 3 paths and index 2, path 2 is played and index becomes 3; the
			// next call finds 3 not below 3, fetches the list again and plays entry 0 with index
			// 1.
			if (index < pathList.size()) {
				path = pathList.get(index);
				index++;
			} else {
				pathList = getListPath();
				// The video folder was emptied while playing: nothing is left, so the player closes.
				if (pathList.size() == 0) {
					finish();
					return;
				}
				path = pathList.get(0);
				index = 1;
			}
			// A ".temp" entry is skipped by advancing once more, and the entry taken in its place
			// is not checked again.
			if (path.contains(".temp")) {
				if (index < pathList.size()) {
					path = pathList.get(index);
					index++;
				} else {
					pathList = getListPath();
					if (pathList.size() == 0) {
						finish();
						return;
					}
					path = pathList.get(0);
					index = 1;
				}
			}
			// The last path segment becomes the key for countMap and part of the event ids.
			String[] str = path.split("/");
			name = str[str.length - 1];
			onetime_before = Tools.getCurrentTimeMillis();
			// A fresh parameter map for each video, so onCompletion and closeActivity report only
			// the current viewing.
			map = new HashMap<String, Object>();
			map.put("onetime_before", Tools.getTime());
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(holder);
			// prepare() runs synchronously and throws IOException for an unreadable file, which
			// the last catch handles; failures is reset only after a successful prepare.
			mMediaPlayer.prepare();
			failures = 0;
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable or deleted file is skipped; when none of the list can be opened, the
			// player closes.
			releaseMediaPlayer();
			// Example: with 3 paths that all fail, failures reaches 1 and then 2, and each time
			// playVideo recurses; the third failure makes it 3, which is not below 3, so the
			// activity finishes.
			if (++failures < pathList.size()) {
				playVideo();
			} else {
				finish();
			}
		}
	}

	/**
	 * MediaPlayer 接口函数
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// 接受对象 缓存到百分之几 ，监听网络视频的缓存数据
		Log.d(TAG + "9", "onBufferingUpdate percent:" + percent);
	}

	/**
	 * 播放完成
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// time is the elapsed milliseconds of this viewing, and countMap counts completions per
		// file name, e.g. a second completion of the same name stores 2.
		map.put("onetime_after", Tools.getTime());
		map.put("time", Tools.getCurrentTimeMillis() - onetime_before);
		if (countMap.get(name) != null) {
			countMap.put(name,
					Integer.valueOf(countMap.get(name).toString()) + 1);
		} else {
			countMap.put(name, 1);
		}
		sendTimetoService("playVideo" + name, "视频" + name + "播放", map);
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
		}
		// The finished player is released here, and playVideo then creates a new one in
		// mMediaPlayer.
		mp.release();
		playVideo();
	}

	/**
	 * 视频的大小
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width,
			int height) {
		Log.v(TAG + "7", "onVideoSizeChanged called");
		// A zero dimension is ignored, so playback waits for a later report with a real size.
		if (width == 0 || height == 0) {
			Log.e(TAG + "6", "invalid video width(" + width + ") or height("
					+ height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	/**
	 * 准备完毕
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG + "5", "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	/**
	 * SurfaceHolder 回调函数
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		Log.d(TAG + "4", "surfaceChanged called");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG + "3", "surfaceDestroyed called");
		// The player renders into this surface; surfaceCreated starts a new one.
		releaseMediaPlayer();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG + "2", "surfaceCreated called");
		// Playback begins only once the surface exists, because setDisplay(holder) needs a live
		// surface.
		playVideo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the flags are reset; the player is released in surfaceDestroyed, onDestroy or
		// closeActivity.
		doCleanUp();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the per-name completion counts of the whole session as one event.
		sendTimetoService("playVideo_count", "视频播放次数", countMap);
		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		Log.v(TAG + "1", "startVideoPlayback");
		// Sizes the surface buffer to the video's pixel size before starting.
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 监听手机点击返回键，关闭播放页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press acts; key repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void refresh(Object... param) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// An error is treated like the end of the video: it is reported and the next path is
		// played.
		onCompletion(mMediaPlayer);
		return false;
	}

	/**
	 * Releases the player before finishing and reports the current viewing with count 1. Before
	 * playVideo has run there is no viewing to report.
	 */
	private void closeActivity() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (map != null) {
			map.put("onetime_after", Tools.getTime());
			map.put("time", Tools.getCurrentTimeMillis() - onetime_before);
			// count is 1 here because this report covers a single viewing that was cut short.
			map.put("count", 1);
			sendTimetoService("PlayVideo_" + name, "视频" + name + "播放", map);
		}
		finish();
	}

	/**
	 * Null until the first playVideo, which is how closeActivity knows whether there is a viewing
	 * to report.
	 */
	private Map<String, Object> map = null;
	/**
	 * Maps each file name to the number of completed viewings; it is sent in onDestroy.
	 */
	private Map<String, Object> countMap = new HashMap<String, Object>();

	private void sendTimetoService(String id, String lable,
			Map<String, Object> map) {
		// Passes the id, label and parameter map to the statistics agent, using the application
		// context.
		ZaltaViaAgent.onEvent(getApplicationContext(), id, lable, map);
	}

	/**
	 * Queries the folder again through FetchVideo and keeps the result in videoData.
	 */
	private ArrayList<String> getListPath() {
		videoData = FetchVideo.fetch(this);
		return videoData.pathList;
	}

}
