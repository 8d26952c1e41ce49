/*
 * Persists the statistics module's state in the app's default SharedPreferences. The state covers
 * server config values, daily upload totals, session and activity timestamps, and the highest row
 * ids already collected. One Editor is created in the constructor and shared by every writer, and
 * each writer commits right away. The daily flow is: call resetAllDataInfoIfNextDay to roll the
 * day over, setDataBytesGotten to record the size of a pending batch, setDataInfoIfSuccess once
 * that batch has been sent, and resetDataInfoGotten to clear the batch markers.
 */
package com.zaltavia.statistics.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltavia.statistics.cfg.CfgObject;
import com.zaltavia.statistics.util.Utils;

/**
 * 本地 Preference 管理类
 * 
 */
public class LocalPreferenceManager {

	public static final String TAG = "LocalPreferenceManager";

	/**
	 * Read side of the store; getters fall back to their hard-coded defaults until a key has been
	 * written.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Created once and reused, so edits staged by one method are committed by the commit call in
	 * the same method.
	 */
	private SharedPreferences.Editor mEditor;

	public LocalPreferenceManager(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mPreferences.edit();
	}

	/**
	 * Copies a downloaded config into preferences in one commit; returns 1 when cfg was stored and
	 * 0 when cfg is null, in which case nothing is written.
	 */
	public int updateCfg(final CfgObject cfg) {
		int res = 0;
		if (cfg != null) {
			res = 1;
			mEditor.putInt("cfg_ver_num", cfg.getVersionNum());
			mEditor.putInt("cfg_min_flow_upload_once_wifi",
					cfg.getMinWifiUploadSize());
			mEditor.putInt("cfg_wifi_max_upload_size",
					cfg.getMaxWifiUploadSize());
			mEditor.putInt("cfg_min_flow_upload_once_mobile",
					cfg.getMinGprsUploadSize());
			mEditor.putInt("cfg_gprs_max_upload_size",
					cfg.getMaxGprsUploadSize());
			// One limit feeds three tables, and the error table gets a tenth of it by integer
			// division, e.g. 5000 gives 500 and 9 gives 0.
			int tableMaxNum = cfg.getMaxTableNumber();
			mEditor.putInt("cfg_table_max_activity_number",
					tableMaxNum);
			mEditor.putInt("cfg_table_max_session_number",
					tableMaxNum);
			mEditor.putInt("cfg_table_max_event_number",
					tableMaxNum);
			tableMaxNum /= 10; // 错误信息表最大缓存是其他表最大缓存的10%
			mEditor.putInt("cfg_table_max_error_number",
					tableMaxNum);
			mEditor.putInt(
					"cfg_appevent_count_when_check_upload",
					cfg.getAppEventCountWhenCheckUpload());
			// Stored as an int flag; isStatisticsActivityEnabled treats only 1 as enabled.
			mEditor.putInt(
					"cfg_enable_statistics_activity",
					cfg.getEnableStatisticsActivity());
			mEditor.commit();
		}
		return res;
	}

	/**
	 * Writing null to a string key through the Editor removes that key, so the getSavedMax*Id
	 * getters return "" afterwards.
	 */
	public void resetDataInfoGotten() {
		mEditor.putString(
				"max_id_gotten_session", null);
		mEditor.putString(
				"max_id_gotten_activity", null);
		mEditor.putString(
				"max_id_gotten_app_event", null);
		mEditor.putString(
				"max_id_gotten_session_exception",
				null);
		mEditor.putInt("data_bytes_gotten", 0);
		mEditor.commit();
	}

	public String getMaxRowIdGotten() {
		return mPreferences.getString(
				"max_id_gotten", null);
	}

	public long getPreviousSyncCfgTime() {
		return mPreferences
				.getLong("time_previous_sync_cfg", 0);
	}

	/**
	 * Marks today as uploaded and adds the recorded batch size to today's total. data_bytes_gotten
	 * is not cleared here, so call this once per batch, after setDataBytesGotten and before
	 * resetDataInfoGotten.
	 */
	public void setDataInfoIfSuccess() {
		if (!mPreferences.getBoolean(
				"has_uploaded_today", false)) {
			mEditor.putBoolean(
					"has_uploaded_today", true);
		}
		int totalSize = mPreferences.getInt(
				"uploaded_bytes_today", 0);
		int dataSize = mPreferences.getInt(
				"data_bytes_gotten", 0);
		// Zero or negative batch sizes leave the total unchanged, e.g. total 3000 with batch 1200
		// becomes 4200.
		if (dataSize > 0) {
			mEditor.putInt("uploaded_bytes_today",
					totalSize + dataSize);
		}
		mEditor.commit();
	}

	/**
	 * Uses Utils.isDateToday on the stored day stamp; when it reports another day, the current
	 * time becomes the new stamp and the uploaded flag and byte total are reset together in one
	 * commit.
	 */
	public void resetAllDataInfoIfNextDay() {
		// 今天是不是已经过去了
		long previous = mPreferences.getLong(
				"date_today", 0);
		if (!Utils.isDateToday(previous)) {
			// 说明已经是第二天，需要重置所有保存的信息
			mEditor.putLong("date_today",
					System.currentTimeMillis());
			mEditor.putBoolean(
					"has_uploaded_today", false);
			mEditor.putInt("uploaded_bytes_today", 0);
			mEditor.commit();
		}
	}

	public int getUploadedSizeToday() {
		return mPreferences.getInt(
				"uploaded_bytes_today", 0);
	}

	public boolean isHasUploadedToday() {
		return mPreferences.getBoolean(
				"has_uploaded_today", false);
	}

	public long getTimePreviousUpload() {
		return mPreferences.getLong(
				"time_previous_upload", 0);
	}

	public void setDataBytesGotten(int bytes) {
		mEditor.putInt("data_bytes_gotten", bytes);
		mEditor.commit();
	}

	/**
	 * The defaults apply until updateCfg has run: 100000 on wifi and 10000 on mobile.
	 */
	public int getWifiMaxUploadSize() {
		return mPreferences.getInt(
				"cfg_wifi_max_upload_size",
				100000);
	}

	public int getGprsMaxUploadSize() {
		return mPreferences.getInt(
				"cfg_gprs_max_upload_size",
				10000);
	}

	/**
	 * The three table getters default to 5000, and the error table defaults to 500, matching the
	 * 10% rule applied in updateCfg.
	 */
	public int getDatabaseTableMaxActivityNumber() {
		return mPreferences.getInt(
				"cfg_table_max_activity_number",
				5000);
	}

	public int getDatabaseTableMaxSessionNumber() {
		return mPreferences.getInt(
				"cfg_table_max_session_number",
				5000);
	}

	public int getDatabaseTableMaxEventNumber() {
		return mPreferences.getInt(
				"cfg_table_max_event_number",
				5000);
	}

	public int getDatabaseTableMaxErrorNumber() {
		return mPreferences
				.getInt("cfg_table_max_error_number",
						500);
	}

	/**
	 * Defaults to 0 when no config has been stored.
	 */
	public int getAppeventCountWhenCheckUpload() {
		return mPreferences.getInt(
				"cfg_appevent_count_when_check_upload", 0);
	}

	/**
	 * Session and activity values default to "" or 0 until written, so callers can treat those
	 * values as not yet set.
	 */
	public String getSessionID() {
		return mPreferences.getString("GNKey_session_id", "");
	}

	public void setSessionID(String sessionId) {
		mEditor.putString("GNKey_session_id", sessionId);
		mEditor.commit();
	}

	public long getSessionStartTime() {
		return mPreferences.getLong("GNKey_time_start", 0);
	}

	public void setSessionStartTime(long time) {
		mEditor.putLong("GNKey_time_start", time);
		mEditor.commit();
	}

	public long getSessionQuitTime() {
		return mPreferences.getLong("GNKey_time_quit", 0);
	}

	public void setSessionQuitTime(long time) {
		mEditor.putLong("GNKey_time_quit", time);
		mEditor.commit();
	}
	
	public long getActivityQuitTime() {
		return mPreferences.getLong("GNKey_time_activity_quit", 0);
	}

	public void setActivityQuitTime(long time) {
		mEditor.putLong("GNKey_time_activity_quit", time);
		mEditor.commit();
	}

	public long getInitTime() {
		return mPreferences.getLong("GNKey_time_init", 0);
	}

	public void setInitTime(long time) {
		mEditor.putLong("GNKey_time_init", time);
		mEditor.commit();
	}

	public long getSendTime() {
		return mPreferences.getLong("GNKey_time_send", 0);
	}

	public void setSendTime(long time) {
		mEditor.putLong("GNKey_time_send", time);
		mEditor.commit();
	}
	
	public long getActivityStartTime() {
		return mPreferences.getLong("GNKey_time_activity_start", 0);
	}

	public void setActivityStartTime(long time) {
		mEditor.putLong("GNKey_time_activity_start", time);
		mEditor.commit();
	}

	public String getLastActivityName() {
		return mPreferences.getString(
				"GNKey_last_activity_name", "");
	}

	public void setLastActivityName(String name) {
		mEditor.putString("GNKey_last_activity_name", name);
		mEditor.commit();
	}

	/**
	 * Holds an MD5 string, presumably used to tell whether public info has changed since it was
	 * last stored; it is "" when unset.
	 */
	public String getPublicInfoMD5Code() {
		return mPreferences.getString(
				"GNKey_public_info_md5_code", "");
	}

	public void setPublicInfoMD5Code(String md5Code) {
		mEditor.putString("GNKey_public_info_md5_code", md5Code);
		mEditor.commit();
	}

	/**
	 * These getters return "" both before the first write and after resetDataInfoGotten removes
	 * the keys.
	 */
	public String getSavedMaxSessionId() {
		return mPreferences.getString(
				"max_id_gotten_session", "");
	}

	public void setSavedMaxSessionId(String id) {
		mEditor.putString("max_id_gotten_session",
				id);
		mEditor.commit();
	}

	public String getSavedMaxActivityId() {
		return mPreferences.getString(
				"max_id_gotten_activity", "");
	}

	public void setSavedMaxActivityId(String id) {
		mEditor.putString("max_id_gotten_activity",
				id);
		mEditor.commit();
	}

	public String getSavedMaxAppEventId() {
		return mPreferences.getString(
				"max_id_gotten_app_event", "");
	}

	public void setSavedMaxAppEventId(String id) {
		mEditor.putString("max_id_gotten_app_event",
				id);
		mEditor.commit();
	}

	public String getSavedMaxExceptionId() {
		return mPreferences.getString(
				"max_id_gotten_session_exception", "");
	}

	public void setSavedMaxExceptionId(String id) {
		mEditor.putString(
				"max_id_gotten_session_exception", id);
		mEditor.commit();
	}

	/**
	 * The mobile minimum defaults to 500 and the wifi minimum defaults to 0, so wifi imposes no
	 * minimum until a config is stored.
	 */
	public int getMinFlowUploadOnceMobile() {
		return mPreferences.getInt(
				"cfg_min_flow_upload_once_mobile",
				500);
	}

	public void setMinFlowUploadOnceMobile(int flow) {
		mEditor.putInt("cfg_min_flow_upload_once_mobile",
				flow);
		mEditor.commit();
	}

	public int getMinFlowUploadOnceWifi() {
		return mPreferences.getInt(
				"cfg_min_flow_upload_once_wifi",
				0);
	}

	public void setMinFlowUploadOnceWifi(int flow) {
		mEditor.putInt("cfg_min_flow_upload_once_wifi", flow);
		mEditor.commit();
	}

	/**
	 * Defaults to 1 before any config has been saved.
	 */
	public int getCfgVerNum() {
		return mPreferences.getInt("cfg_ver_num",
				1);
	}

	public void setCfgVerNum(int num) {
		mEditor.putInt("cfg_ver_num", num);
		mEditor.commit();
	}

	/**
	 * Returns 0 when no launch time has been saved.
	 */
	public long getLastLaunchedTime() {
		long previous = mPreferences.getLong(
				"GNKey_launch_time", 0);
		return previous;
	}

	public void setLaunchedTime(long time) {
		mEditor.putLong("GNKey_launch_time", time);
		mEditor.commit();
	}
	
	/**
	 * The default is 0, so statistics activity stays disabled until a stored config sets the flag
	 * to exactly 1.
	 */
	public boolean isStatisticsActivityEnabled() {
		int res = mPreferences.getInt(
				"cfg_enable_statistics_activity",
				0);
		return res == 1;
	}
}
