/*
 * Handles Wi-Fi state broadcasts in two ways. Using the "WIFI_TIME" preference, it logs an
 * analytics event the first time Wi-Fi connects on each calendar day. On a connected state it then
 * queues time, APK, image and video update tasks on MainService, in that order. On any other
 * reported state it clears all queued tasks.
 */
package com.cn.melrovik.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.util.Log;

import com.cn.melrovik.service.MainService;
import com.cn.melrovik.tool.Tools;
import com.zaltavia.statistics.ZaltaViaAgent;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WiFiBroadCastReceiver extends BroadcastReceiver {
	private SharedPreferences preference_wifi_time;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("android.net.wifi.STATE_CHANGE".equals(action)) {
			// The broadcast may start the process before any screen has initialised the agent.
			ZaltaViaAgent.init(context);
			Map<String, Object> map = new HashMap<String, Object>();
			preference_wifi_time = context.getSharedPreferences("WIFI_TIME",
					context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = preference_wifi_time.edit();
			// A null value means no connection time has been stored yet.
			String ordtime = preference_wifi_time.getString("WIFI_TIME", null);
			NetworkInfo info = intent.getParcelableExtra("networkInfo");
			boolean connected = info != null && info.getState() == NetworkInfo.State.CONNECTED;

			if (connected && ordtime == null) {
				// The current time string serves as both key and value of the event's parameter
				// map.
				map.put(Tools.getTime(), Tools.getTime());
				ZaltaViaAgent.onEvent(context, "WIFI_time", "每天首次连网时间", map);
				editor.putString("WIFI_TIME", Tools.getTime());
				editor.commit();
			} else if (connected) {
				// "%tj" gives the day of the year (001–366). For a stored day 045 and today 046
				// the values differ, so the event fires and today's time replaces the stored one.
				try {
					Date olddate = Tools.getTime4Date(ordtime);
					// 根据当前时间取得一年中的第几天
					int oldt = Integer
							.valueOf(String.format("%tj", olddate));
					int newt = Integer.valueOf(String.format("%tj", new Date()));
					if (oldt != newt) {
						map.put(Tools.getTime(), Tools.getTime());
						ZaltaViaAgent.onEvent(context, "WIFI_time", "每天首次连网时间",
								map);
						editor.putString("WIFI_TIME", Tools.getTime());
						editor.commit();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			Parcelable parcelableExtra = intent
					.getParcelableExtra("networkInfo");
			// Without the networkInfo extra, tasks are neither queued nor cleared.
			if (null != parcelableExtra) {
				// 获取联网状态的NetWorkInfo对象
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				// 获取的State对象则代表着连接成功与否等状态
				NetworkInfo.State state = networkInfo.getState();
				// 判断网络是否已经连接
				boolean isConnected = state == NetworkInfo.State.CONNECTED;
				if (isConnected) {
					Task task = new Task(TaskType.TS_TIME_UPDATE, null);
					MainService.newTask(task);

					task = new Task(TaskType.TS_APK_UPDATE, null);
					MainService.newTask(task);
					task = new Task(TaskType.TS_IMG_UPDATE, null);
					MainService.newTask(task);
					task = new Task(TaskType.TS_VIDEO_UPDATE, null);
					MainService.newTask(task);
				} else {
					Log.i("WiFi--", isConnected + "");
					// Connecting and disconnecting states also land here, because only CONNECTED
					// is treated as connected.
					MainService.clearAllTask();
				}
			}
		}
	}
}
