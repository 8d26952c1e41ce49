/*
 * Static entry point of a statistics SDK. init runs once behind a flag: it resolves the app and
 * channel IDs, taking explicit values first and package info otherwise, then sets up the manager,
 * the IMEI and the crash handler. onResume initializes on demand, while onPause, onEvent, onError
 * and the two setters throw a RuntimeException until init has completed. Each of them then
 * forwards to the ZaltaViaManager instance.
 */
package com.zaltavia.statistics;

import android.content.Context;

import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.exception.CrashHandler;
import com.zaltavia.statistics.exception.ErrorAppKeyException;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.PackageInfoUtils;
import com.zaltavia.statistics.util.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ZaltaViaAgent {
	public final static String TAG = ZaltaViaAgent.class.getSimpleName();
	/**
	 * Set only after every init step succeeds, so a failed init leaves it false and the next call
	 * retries.
	 */
	private static AtomicBoolean sInited = new AtomicBoolean(false);
	private static String sChannelID = "";
	private static String sAppID = "";

	private static boolean hasInited() {
		return sInited.get();
	}

	private static void setInited() {
		sInited.set(true);
	}

	/**
	 * 初始化方法。
	 */
	public static synchronized void init(Context context) {
		// The app ID is checked before the channel ID, IMEI and crash handler are set, so a
		// missing app ID stops init before those steps and before the flag is set.
		try {
			if (!hasInited()) {
				LogUtils.logi(TAG, "init begin");
				Context contextApplication = context.getApplicationContext();
				initZaltaViaManager(contextApplication);
				initAppID(context);
				initChannelID(context);
				initImei(contextApplication);
				setUncaughtExceptionHandler(contextApplication);
				setInited();
				LogUtils.logi(TAG, "init completed");
			}
		} catch (ErrorAppKeyException e) {
			// A missing app ID reaches the caller as an unchecked exception. Any other failure is
			// only printed, which leaves the SDK uninitialized, so later onPause or onEvent calls
			// throw.
			throw new RuntimeException("app id is null");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 手动加入AppID和ChannelID
	 */
	public static synchronized void init(Context context, String appID,
			String channelID) {
		// Explicit IDs apply only before the first successful init; afterwards the call does
		// nothing. The nested init takes the same class lock again, which Java allows.
		if (!hasInited()) {
			sAppID = appID;
			sChannelID = channelID;
			init(context);
		}
	}

	/**
	 * 设置 channel ID。
	 */
	private static void initChannelID(Context context) {
		// An explicit channel ID wins; only when Utils.isStringNull reports it does the package
		// info supply one.
		if (Utils.isStringNull(sChannelID)) {
			sChannelID = PackageInfoUtils.getChannelID(context);
		}
		LogUtils.logi(TAG, "ChannelID = " + sChannelID);
	}

	/**
	 * 设置 AppID，为空时抛出ErrorAppKeyException。
	 */
	private static void initAppID(Context context)
			throws ErrorAppKeyException {
		if (Utils.isStringNull(sAppID)) {
			sAppID = PackageInfoUtils.getAppID(context);
		}
		LogUtils.logi(TAG, "AppID = " + sAppID);
		// The check is repeated after the fallback, so the call throws only when neither source
		// gave an app ID.
		if (Utils.isStringNull(sAppID)) {
			throw new ErrorAppKeyException("appid is null");
		}
	}

	/**
	 * 设置设备IMEI。
	 */
	private static void initImei(Context context) {
		Utils.setImei(context);
	}

	/**
	 * 初始化ZaltaViaManager。
	 */
	private static void initZaltaViaManager(Context context) {
		ZaltaViaManager.getInstance(context);
	}

	/**
	 * 设置异常捕获。
	 */
	private static void setUncaughtExceptionHandler(Context context)
			throws ErrorAppKeyException {
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler
				.getInstance(context));
	}

	/**
	 * 在activity生命周期的OnResume中调用。
	 */
	public static void onResume(Context context) {
		// Unlike the other forwarding methods, this one initializes on demand instead of requiring
		// a prior init.
		init(context);
		ZaltaViaManager.setActivityResumed(true);
		ZaltaViaManager.getInstance(context).sendActivityResumeMessage(context);
	}

	/**
	 * 在activity生命周期的OnPause中调用。
	 */
	public static void onPause(Context context) {
		throwExceptionIfNotInit();
		ZaltaViaManager.setActivityResumed(false);
		ZaltaViaManager.getInstance(context).sendActivityPauseMessage(context);
	}

	/**
	 * 在某事件发生后调用。
	 */
	public static void onEvent(Context context, String event) {
		// Both short overloads end in the four-argument form, with an empty label and a null map.
		onEvent(context, event, "");
	}

	/**
	 * 在某事件发生后调用。
	 */
	public static void onEvent(Context context, String event, String label) {
		onEvent(context, event, label, null);
	}

	/**
	 * 在某事件发生后调用。
	 */
	public static void onEvent(Context context, String event, String label,
			Map<String, Object> map) {
		throwExceptionIfNotInit();
		ZaltaViaManager.getInstance(context)
				.sendEventMessage(event, label, map);
	}

	/**
	 * 在失败时调用
	 */
	public static void onError(Context context, Throwable th) {
		throwExceptionIfNotInit();
		ZaltaViaManager.getInstance(context).sendExceptionMessage(th);
	}

	/**
	 * SDK没有进行初始化。
	 */
	private static void throwExceptionIfNotInit() {
		if (!hasInited()) {
			throw new RuntimeException("SDK not initialized.");
		}
	}

	/**
	 * 设置是否收集未捕获的Exception。
	 */
	public static void setReportUncaughtExceptions(boolean b) {
		LogUtils.logd(TAG, LogUtils.getMethodName() + b);
		throwExceptionIfNotInit();
		CrashHandler.setsIsReportUncaughtException(b);
	}

	/**
	 * Use application internal。 Caution!!! The method is only used in
	 * application internal。
	 */
	public static void setAssociateUserImprovementPlan(Context context,
			boolean b) {
		throwExceptionIfNotInit();
		ZaltaViaManager.getInstance(context).setmAssociateUserImprovementPlan(b);
	}

	public static String getAppID() {
		return sAppID;
	}

	public static String getChannelID() {
		// A null or empty channel ID is reported as "".
		return Utils.isStringNull(sChannelID) ? "" : sChannelID;
	}
}
