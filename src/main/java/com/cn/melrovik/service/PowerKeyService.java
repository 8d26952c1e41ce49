/*
 * Waits for power-key presses and, three seconds after the latest one, plays the locally stored
 * demo videos. Each press cancels any pending TimerTask and builds a new one. When the
 * ISSTARTSERVICE preference is true or absent, the new task is scheduled once on the shared timer.
 * It posts to handler, whose startPlay runs on the main thread, fetches the video list, wakes the
 * screen and opens CycleVideoActivity at index 0. onDestroy stops listening, cancels the timer and
 * asks for the service to start again.
 */
package com.cn.melrovik.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.cn.melrovik.video.CycleVideoActivity;
import com.cn.melrovik.video.FetchVideo;
import com.cn.melrovik.video.VideoData;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PowerKeyService extends BaseService
{
	private PowerKeyObserver mPowerKeyObserver;
	private String tag = "test";
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	private VideoData videoData;// 视频数据
	private static ArrayList<String> pathList = new ArrayList<String>();

	private static SharedPreferences mSharedPreferences;
	KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		init();

		
	}

	//注册电源键监听
	private void init()
	{
		mPowerKeyObserver = new PowerKeyObserver(this);
		mPowerKeyObserver.setPowerKeyListener(new PowerKeyObserver.OnPowerKeyListener()
		{
			@Override
			public void onPowerKeyPressed()
			{
				System.out.println("----> 按下电源键");
				
				// Cancelling the previous task means rapid presses restart the three-second
				// countdown instead of stacking playbacks.
				if (timer != null && task != null) {
					
					task.cancel();

				}

				mSharedPreferences = getSharedPreferences("PREFERENCES_JL_GX", Context.MODE_MULTI_PROCESS);
				
				initTimer();
				
				if (mSharedPreferences.getBoolean("ISSTARTSERVICE", true)) {
				
					// Schedules the task once, 3000 ms after this press.
					startTimer(3000, 2000);
					
					}
			
			}
		});
		mPowerKeyObserver.startListen();
	}

	@Override
	public IBinder onBind(Intent intent)
	{

		Log.i(tag, "onBind");

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();

		mPowerKeyObserver.stopListen();
		
		/*
		 * 当服务被停止时，responds to requests by starting service again
		 */

		PowerKeyService.this.stopTimer();
		
		startService(new Intent(getApplicationContext(), PowerKeyService.class));

	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

	}
	
	
	private void startPlay() {
		
		videoData = FetchVideo.fetch(getApplicationContext());// 获取视频数据

		// Replaces the shared static list with the freshly fetched paths, so an empty or null
		// result skips playback.
		pathList = videoData.pathList;

				//播放视频
				if (pathList != null && pathList.size() > 0) {

					// 点亮屏幕
					pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

					mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

					// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The lock
					// is released straight away, leaving the screen to the system's normal
					// timeout.
					wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

					wakeLock.acquire();

					wakeLock.release();

					// 准备视频
					Intent i = new Intent(getApplicationContext(), CycleVideoActivity.class);

					// NEW_TASK is required to start an activity from a service context.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

					Bundle bundle = new Bundle();
					
					bundle.putInt("Index", 0);

					bundle.putStringArrayList("PATHS", pathList);

					i.putExtras(bundle);

					startActivity(i);// 进入视频窗口

				}
				
			
	}
	
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Any message starts playback; its what value is not checked.
			startPlay();
		
		}
	};
	
	private Timer timer = new Timer();
	
	private TimerTask task;
	

	private void initTimer()
	{

		task = new TimerTask()
		{

			@Override
			public void run()
			{

				Message message = new Message();
				
				message.what = 1;
				
				handler.sendMessage(message);

			}

		};

	}
	
	private void startTimer(int delay, int arg2)
	{

		timer.schedule(task,delay);

	}
	
	private void stopTimer()
	{

		// A cancelled Timer accepts no new tasks, so this runs only in onDestroy, before the
		// restart request.
		timer.cancel();

	}
	
}
