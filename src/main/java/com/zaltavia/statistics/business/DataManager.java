/*
 * Buffers analytics records (sessions, activities, app events and error reports) in a local
 * database and packs them into one compressed, encoded upload payload. Inserts keep each table
 * under a configured row limit, and an in-memory counter per table, guarded by its own lock
 * object, tracks row counts so the database is not re-counted on every insert. The constructor
 * loads the counts, reads limits from the preference manager, deletes rows recorded as already
 * uploaded, and then builds the per-type data managers. prepareData joins an optional device-info
 * block, an event-data header and the event bytes, subject to daily size limits that depend on the
 * network type.
 */
package com.zaltavia.statistics.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.zaltavia.statistics.business.events.ActivityEvent;
import com.zaltavia.statistics.business.events.AppEvent;
import com.zaltavia.statistics.business.events.ErrorReportEvent;
import com.zaltavia.statistics.business.events.SessionEvent;
import com.zaltavia.statistics.business.header.PublicHeaderParamsManager;
import com.zaltavia.statistics.business.manager.AbstractEventDataManager;
import com.zaltavia.statistics.business.manager.ActivityDataManager;
import com.zaltavia.statistics.business.manager.AppEventDataManager;
import com.zaltavia.statistics.business.manager.EventDataInfos;
import com.zaltavia.statistics.business.manager.EventDataManager;
import com.zaltavia.statistics.business.manager.ExceptionDataManager;
import com.zaltavia.statistics.business.manager.SessionDataManager;
import com.zaltavia.statistics.database.LocalDatabaseHelper;
import com.zaltavia.statistics.util.GioneeRC4;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.MD5Utils;
import com.zaltavia.statistics.util.MyDatabaseUtils;
import com.zaltavia.statistics.util.NetworkUtils;
import com.zaltavia.statistics.util.UnGZIP;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 1. 记录当前总共有多少条数据
 * 2. 每次插入的时候，判断是否需要删除最早插入的一条数据
 * 3. 每次发送后，删除已经发送成功的数据,确保记录总数不能超过配置的最大值
 * 4. 提供给其它模块访问数据库的接口
 */
public class DataManager {

	public static final String TAG = "DataManager";

	private Context mContext;
	/**
	 * Row count for the session table; -1 means not yet loaded, and the matching getter then
	 * counts rows in the database. The other three counters follow the same rule under their own
	 * lock objects.
	 */
	private int mCurrentSessionNum = -1;

	private int mCurretActivityNum = -1;

	private int mCurrentEventNum = -1;

	private int mCurretExceptionNum = -1;

	private LocalDatabaseHelper mLocalDatabaseHelper;

	private Object mSessionSynObject = new Object();
	private Object mActivitySynObject = new Object();
	private Object mEventSynObject = new Object();
	private Object mExceptionSynObject = new Object();
	private int mMinGprsUploadSizePerDay;
	private int mMaxGprsUploadSizePerDay;
	private int mMaxActivityNumber;
	private int mMaxSessionNumber;
	private int mMaxEventNumber;
	private PublicHeaderParamsManager mPublicHeaderParamsManager = null;
	private List<EventDataManager> mEventDataManagers;
	private int mMinWifiUploadSizePerDay;
	private int mMaxWifiUploadSizePerDay;
	private int mMaxErrorNumber;
	private LocalPreferenceManager mLocalPreferenceManager = null;
	private int mAppEventCountWhenCheckUpload;
	/**
	 * MD5 of the device-info bytes from the most recent preparePublicInfoData call; it stays empty
	 * until that method runs.
	 */
	private String mPublicInfoMD5Code = "";

	protected DataManager(Context context,
			LocalPreferenceManager localPreferenceManager) {
		mContext = context;
		mLocalDatabaseHelper = LocalDatabaseHelper.getInstance(context);
		// Counts must be loaded before initlocalPreferenceManager, because checkIfDeleted
		// subtracts deleted row counts from these counters.
		initCurrentEventNum();
		mPublicHeaderParamsManager = new PublicHeaderParamsManager(context);
		initlocalPreferenceManager(localPreferenceManager);
		// Runs last, so the managers are built only after the limits and cleanup above are done.
		initDataManagers();
	}

	/**
	 * Each counter is still -1 here, so each getter falls through to a database count and caches
	 * the result.
	 */
	private void initCurrentEventNum() {

		mCurrentEventNum = getAppEventCount();
		mCurrentSessionNum = getSessionCount();
		mCurretActivityNum = getActivityConut();
		mCurretExceptionNum = getExceptionCount();
	}

	private void initDataManagers() {
		mEventDataManagers = new ArrayList<EventDataManager>(4);
		createAllEventDataManagers();
	}

	private void initlocalPreferenceManager(LocalPreferenceManager pManager) {
		mLocalPreferenceManager = pManager;
		// Daily data is reset first, so the limits read next and the cleanup match the current
		// day's state.
		mLocalPreferenceManager.resetAllDataInfoIfNextDay();
		getUploadCfg();
		// Removes rows whose ids were saved as uploaded, then resets the stored gotten-bytes
		// figure.
		checkIfDeleted();
	}
	/**
	 * 获取设备信息的MD5码
	 * @return
	 */
	public String getPublicInfoMD5Code() {
		return mPublicInfoMD5Code;
	}
	/**
	 * insert one record, deleting the oldest one first if the table has
	 * reached its maximum number of records.
	 */
	private void insertOneMessage(Context context, Uri insertUri,
			ContentValues contentValues, int maxnum) {

		// Example: with maxnum 100 and a cached count of 100, one row is deleted before the
		// insert, so the table stays at 100.
		if (needDeleteOldestRecord(insertUri, maxnum)) {
			deleteOldestRecord(insertUri);
		}

		mLocalDatabaseHelper.insert(insertUri, contentValues);
	}

	private void deleteOldestRecord(Uri uri) {

		Cursor cursor = null;
		try {
			// No sort order is passed, so "oldest" here means whichever row the provider returns
			// first.
			cursor = mLocalDatabaseHelper.query(uri, null, null, null, null); 
			if (cursor.moveToFirst()) {
				String id = MyDatabaseUtils.getStringColumValue(cursor, "_id");
				// Builds a single-row URI such as base/"/"+id, so only that one row is deleted.
				Uri deletedUri = Uri.withAppendedPath(uri, "/" + id);
				mLocalDatabaseHelper.delete(deletedUri, null, null);
			}
		} finally {
			MyDatabaseUtils.closeCursor(cursor);
		}
	}

	private boolean needDeleteOldestRecord(Uri uri, int maxnum) {
		boolean ret = false;
		try {
		// An unrecognised URI throws; the catch below logs it and returns false, so the insert
		// still happens without any trimming.
		int currentnum = getCurrentRecordsNumByUri(uri);
		if (currentnum >= maxnum) {
			ret = true;
}
		} catch (IllegalArgumentException e) {
			LogUtils.loge(TAG, LogUtils.getMethodName() + e.toString());
		}
		return ret;
	}

	private int getCurrentRecordsNumByUri(Uri uri)
			throws IllegalArgumentException {
		int currentnum;
		// Matches by reference (==), so the argument must be the same object returned by the
		// LocalDatabaseHelper getter, not an equal URI built elsewhere.
		if (uri == LocalDatabaseHelper.getEventUri()) {
			currentnum = getAppEventCount();
		} else if (uri == LocalDatabaseHelper.getSessionUri()) {
			currentnum = getSessionCount();
		} else if (uri == LocalDatabaseHelper.getActivityUri()) {
			currentnum = getActivityConut();
		} else if (uri == LocalDatabaseHelper.getErrorUri()) {
			currentnum = getExceptionCount();
		} else {
			throw new IllegalArgumentException(
					"uri is wrong");
		}
		return currentnum;
	}

	/**
	 * Public so callers can compare the pending app-event count against
	 * getAppEventCountWhenCheckUpload.
	 */
	public int getAppEventCount() {
		synchronized (mEventSynObject) {
			if (mCurrentEventNum == -1) {
				mCurrentEventNum = getCurrentEventFromDatabase(LocalDatabaseHelper
						.getEventUri());
			}
			return mCurrentEventNum;
		}
	}

	private int getSessionCount() {
		synchronized (mSessionSynObject) {
			if (mCurrentSessionNum == -1) {
				mCurrentSessionNum = getCurrentEventFromDatabase(LocalDatabaseHelper
						.getSessionUri());
			}
			return mCurrentSessionNum;
		}
	}

	private int getActivityConut() {
		synchronized (mActivitySynObject) {
			if (mCurretActivityNum == -1) {
				mCurretActivityNum = getCurrentEventFromDatabase(LocalDatabaseHelper
						.getActivityUri());
			}
			return mCurretActivityNum;
		}
	}

	private int getExceptionCount() {
		synchronized (mExceptionSynObject) {
			if (mCurretExceptionNum == -1) {
				mCurretExceptionNum = getCurrentEventFromDatabase(LocalDatabaseHelper
						.getErrorUri());
			}
			return mCurretExceptionNum;
		}
	}

	/**
	 * Holds the session lock across the count check, the trim, the insert and the counter update,
	 * so concurrent session inserts cannot both see room for one more row.
	 */
	public void insertOneSession(Context context, SessionEvent sessionEvent) {
		synchronized (mSessionSynObject) {
			try {
				insertOneMessage(context, LocalDatabaseHelper.getSessionUri(),
						sessionEvent.toContentValues(), mMaxSessionNumber);
				// The counter stops at the maximum because once the table is full every insert is
				// paired with a deletion. Any exception from the insert is printed and the counter
				// is left unchanged.
				if (mCurrentSessionNum < mMaxSessionNumber) {
					mCurrentSessionNum++;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same pattern as insertOneSession, using the activity lock, table and limit.
	 */
	public void insertOneActivity(Context context, ActivityEvent activityEvent) {
		synchronized (mActivitySynObject) {
			try {
				insertOneMessage(context,
						LocalDatabaseHelper.getActivityUri(),
						activityEvent.toContentValues(), mMaxActivityNumber);
				if (mCurretActivityNum < mMaxActivityNumber) {
					mCurretActivityNum++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same pattern as insertOneSession for app events; the count logged here is the
	 * value before this insert.
	 */
	public void insertOneAppEvent(Context context, AppEvent appEvent) {
		synchronized (mEventSynObject) {
			LogUtils.logd(TAG, LogUtils.getMethodName() + "mCurrentEventNum = "
					+ mCurrentEventNum);
			try {
				insertOneMessage(context, LocalDatabaseHelper.getEventUri(),
						appEvent.toContentValues(), mMaxEventNumber);
				if (mCurrentEventNum < mMaxEventNumber) {
					mCurrentEventNum++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same pattern as insertOneSession for error reports, capped by mMaxErrorNumber.
	 */
	public void insertOneErrorReport(Context context,
			ErrorReportEvent exceptionEvent) {
		synchronized (mExceptionSynObject) {
			try {
				insertOneMessage(context, LocalDatabaseHelper.getErrorUri(),
						exceptionEvent.toContentValues(), mMaxErrorNumber);
				if (mCurretExceptionNum < mMaxErrorNumber) {
					mCurretExceptionNum++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 0 when the cursor is null or the query throws; that 0 is then cached by the caller
	 * as the real count.
	 */
	private int getCurrentEventFromDatabase(Uri uri) {
		Cursor cursor = null;
		int count = 0;
		try {

			cursor = mLocalDatabaseHelper.query(uri, null, null, null, null);
			if (Utils.isNull(cursor)) {
				return count;
			}
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeCursor(cursor);
		}
		return count;

	}

	/**
	 * 将设备信息封装起来
	 * 
	 * @return
	 */
	public byte[] preparePublicInfoData() {
		// The hash is computed on every call and stored in mPublicInfoMD5Code, even when the bytes
		// are not returned.
		byte[] paramArray = mPublicHeaderParamsManager.getPublicHeaderParams();
		
		mPublicInfoMD5Code = MD5Utils.getMD5String(paramArray);
		String savedPublicInfoCode = mLocalPreferenceManager.getPublicInfoMD5Code();
		LogUtils.logd(TAG, "public info MD5 = " + savedPublicInfoCode);
		// Returns the device-info bytes only when their MD5 differs from the one saved in
		// preferences; when they are unchanged it returns null, so the block is left out of the
		// payload.
		if (!savedPublicInfoCode.equals(mPublicInfoMD5Code)) {
			LogUtils.logd(TAG, "public info changed, MD5 = "+mPublicInfoMD5Code);
		} else {
			paramArray = null;
		}
		return paramArray;
	}
	
	/**
	 * The result is null when there is no event data to send; otherwise it is the layout [device
	 * info (optional)][event-data header][event bytes], GZIP-compressed and then encoded.
	 */
	public byte[] prepareData() {
		byte[] sourceArray = null;
		byte[] publicInfos = preparePublicInfoData();//先得到设备信息
		int publicInfosLength = 0;
		
		if (Utils.isNotNull(publicInfos)) {
			publicInfosLength = publicInfos.length;
		}

		// Must run before getEventDataHeaderParams, because it passes the event count to
		// mPublicHeaderParamsManager through setStatisticsDataSum.
		byte[] messeageSumArray = getAllEventDataByteArray();//获取各种事件数据的字节数组
		if (messeageSumArray == null || messeageSumArray.length == 0) {
			return null;
		}

		int messegeSum = messeageSumArray.length;
		byte[] eventDataHeaderArray = mPublicHeaderParamsManager.getEventDataHeaderParams();//得到事件数据的头部信息
		int paramsLen = eventDataHeaderArray.length;

		LogUtils.logd(TAG, LogUtils.getMethodName() + "MessegeSum = "
				+ messegeSum + " paramsLen = " + paramsLen);
		if (paramsLen < 0 || messegeSum < 0) {
			return sourceArray;
		}

		// Example: 40 bytes of device info, a 12-byte header and 300 event bytes give a 352-byte
		// array, with the header at offset 40 and the events at offset 52. With no device info,
		// the header starts at 0.
		sourceArray = new byte[publicInfosLength + paramsLen + messegeSum];

		if (publicInfosLength > 0) {
			LogUtils.logd(TAG, LogUtils.getMethodName()
					+ "publicInfosLength = " + publicInfosLength);
			System.arraycopy(publicInfos, 0, sourceArray, 0, publicInfosLength);
		}
		System.arraycopy(eventDataHeaderArray, 0, sourceArray,
				publicInfosLength, paramsLen);
		System.arraycopy(messeageSumArray, 0, sourceArray, paramsLen
				+ publicInfosLength, messegeSum);

		// Compression happens before encoding; the receiver has to undo them in the reverse order.
		byte[] compressSourceArray = UnGZIP.compressToByte(sourceArray);
		sourceArray = GioneeRC4.code(compressSourceArray);
		return sourceArray;
	}

	/**
	 * Deletes every session row up to the max id saved in preferences and lowers the cached count
	 * by the number of rows deleted. It does nothing when no id is saved.
	 */
	public void deleteSessionByMaxRowId() {
		synchronized (mSessionSynObject) {
			String sessionid = mLocalPreferenceManager.getSavedMaxSessionId();
			if (!Utils.isStringNull(sessionid)) {
				int uploadedNum = deleteUploadedRecords(
						LocalDatabaseHelper.getSessionUri(), sessionid);
				mCurrentSessionNum -= uploadedNum;
			}
		}
	}

	/**
	 * deletes all records whose id is not larger than the given id and
	 * returns the number of deleted records.
	 */
	private int deleteUploadedRecords(Uri pUri, String pId) {
		int messageSum = 0;
		try {
			// The id is placed directly into the selection, so the condition covers every row with
			// _id less than or equal to it. On failure it returns 0 and the counter is left
			// unchanged.
			messageSum = mLocalDatabaseHelper.delete(pUri, "_id<=" + pId, null);
		} catch (Exception e) {
			LogUtils.logd(TAG, LogUtils.getMethodName() + "failed:" + e);
		}
		return messageSum;
	}

	/**
	 * Same as deleteSessionByMaxRowId, but for the activity table, using the saved max activity
	 * id.
	 */
	public void deleteActivityByMaxRowId() {
		synchronized (mActivitySynObject) {
			String id = mLocalPreferenceManager.getSavedMaxActivityId();
			if (!Utils.isStringNull(id)) {
				int uploadedNum = deleteUploadedRecords(
						LocalDatabaseHelper.getActivityUri(), id);
				mCurretActivityNum -= uploadedNum;
			}
		}
	}

	/**
	 * Same as deleteSessionByMaxRowId, but for the app-event table.
	 */
	public void deleteAppEventByMaxRowId() {
		synchronized (mEventSynObject) {
			String id = mLocalPreferenceManager.getSavedMaxAppEventId();
			if (!Utils.isStringNull(id)) {
				int uploadedNum = deleteUploadedRecords(
						LocalDatabaseHelper.getEventUri(), id);
				mCurrentEventNum -= uploadedNum;
				LogUtils.logd(TAG, LogUtils.getMethodName()
						+ "mCurrentEventNum = " + mCurrentEventNum);
			}
		}
	}

	/**
	 * Same as deleteSessionByMaxRowId, but for the error-report table.
	 */
	public void deleteExceptionByMaxRowId() {
		synchronized (mExceptionSynObject) {
			String id = mLocalPreferenceManager.getSavedMaxExceptionId();
			if (!Utils.isStringNull(id)) {
				int uploadedNum = deleteUploadedRecords(
						LocalDatabaseHelper.getErrorUri(), id);
				mCurretExceptionNum -= uploadedNum;
			}
		}
	}

	/**
	 * Returns null when the mobile daily cap is already reached, when no records were collected,
	 * or when an upload already happened today and the collected bytes fall below the minimum for
	 * this network type.
	 */
	public byte[] getAllEventDataByteArray() {
		byte[] eventDataArray = null;
		int uploadedBytesToday = mLocalPreferenceManager.getUploadedSizeToday();//获取当天已经上传了多少字节
		int type = NetworkUtils.getNetworkType(mContext);//获取网络类型
		// Only mobile connections are capped here; Wi-Fi is limited only through the per-manager
		// budget in getMaxSizeCanPut.
		if (isReachMaxGprsUploadSizePerDay(type, uploadedBytesToday)) {
			return eventDataArray;
		}
		
		EventDataInfos netInfos = getAllEventDataInfos(uploadedBytesToday);//获取包括session、activity、event、error及所有的事件数据
		eventDataArray = netInfos.getmEventDataArray();//得到待上传的数据
		short countSum = netInfos.getmEventCount();//得到事件的数量和
		int flowSum = eventDataArray.length;//得到待上传字节数组的总长度
		LogUtils.logd(TAG, LogUtils.getMethodName() + "flowSum = " + flowSum
				+ " countSum = " + countSum);
		if (countSum <= 0) {
			return null;
		}
		boolean hasUploadedToday = mLocalPreferenceManager.isHasUploadedToday();
		if (hasUploadedToday && isFlowLessThanMinThreshold(flowSum, type)) {
			// 已经成功上传过，但是当前数据量小于最小门槛值，所以不用上传
			LogUtils.logd(TAG, LogUtils.getMethodName()+
					"uploaded once today, data is less than min threshold (wifi: "
					+ mMinWifiUploadSizePerDay + " k; Gprs : "
					+ mMinGprsUploadSizePerDay + " k)");
			return null;
		}
		// The collected size is recorded only on mobile, where it counts toward the daily
		// allowance.
		if (type == ConnectivityManager.TYPE_MOBILE) {
			mLocalPreferenceManager.setDataBytesGotten(flowSum);
		}
		mPublicHeaderParamsManager.setStatisticsDataSum(countSum);
		return eventDataArray;
	}

	/**
	 * Cleans up at startup: clears rows that an earlier upload recorded as sent, then resets the
	 * stored gotten-bytes value.
	 */
	private void checkIfDeleted() {
		deleteSessionByMaxRowId();
		deleteActivityByMaxRowId();
		deleteAppEventByMaxRowId();
		deleteExceptionByMaxRowId();
		mLocalPreferenceManager.resetDataInfoGotten();
	}

	/**
	 * Limits are copied from preferences into fields; call this again for changed preferences to
	 * take effect.
	 */
	public void getUploadCfg() {
		mMinGprsUploadSizePerDay = mLocalPreferenceManager
				.getMinFlowUploadOnceMobile() * 1;
		mMinWifiUploadSizePerDay = mLocalPreferenceManager
				.getMinFlowUploadOnceWifi() * 1;
		mMaxGprsUploadSizePerDay = mLocalPreferenceManager
				.getGprsMaxUploadSize() * 1;
		mMaxWifiUploadSizePerDay = mLocalPreferenceManager
				.getWifiMaxUploadSize() * 1;
		mMaxActivityNumber = mLocalPreferenceManager
				.getDatabaseTableMaxActivityNumber();
		mMaxSessionNumber = mLocalPreferenceManager
				.getDatabaseTableMaxSessionNumber();
		mMaxEventNumber = mLocalPreferenceManager
				.getDatabaseTableMaxEventNumber();
		mMaxErrorNumber = mLocalPreferenceManager
				.getDatabaseTableMaxErrorNumber();
		mAppEventCountWhenCheckUpload = mLocalPreferenceManager
				.getAppeventCountWhenCheckUpload();
	}

	public int getAppEventCountWhenCheckUpload() {
		return mAppEventCountWhenCheckUpload;
	}

	/**
	 * List order sets the order of blocks in the payload and the order in which the size budget is
	 * used up: sessions first, then activities, app events and error reports.
	 */
	private void createAllEventDataManagers() {
		mEventDataManagers.clear();
		AbstractEventDataManager sessionManager = new SessionDataManager();
		mEventDataManagers.add(sessionManager);
		AbstractEventDataManager activityManager = new ActivityDataManager();
		mEventDataManagers.add(activityManager);
		AbstractEventDataManager appManager = new AppEventDataManager();
		mEventDataManagers.add(appManager);
		AbstractEventDataManager errorReportManager = new ExceptionDataManager();
		mEventDataManagers.add(errorReportManager);

	}

	/**
	 * Example: on mobile with a 500000-byte cap and 500000 bytes already uploaded today, this
	 * returns true. Any other network type always returns false.
	 */
	private boolean isReachMaxGprsUploadSizePerDay(int type,
			int uploadedBytesToday) {
		if (type == ConnectivityManager.TYPE_MOBILE) {
			LogUtils.logd(TAG, LogUtils.getMethodName()
					+ "uploadedBytesToday = " + uploadedBytesToday);
			if (uploadedBytesToday >= mMaxGprsUploadSizePerDay) {
				LogUtils.logd(TAG, LogUtils.getMethodName()
						+ "have reached the sum uploaded today...");
				return true;
			}
		}
		return false;
	}

	/**
	 * Any type other than mobile or Wi-Fi, including -1, counts as below the threshold, so the
	 * caller then skips the upload if it has already uploaded today.
	 */
	private boolean isFlowLessThanMinThreshold(int messeageSum, int type) {
		boolean isLessThanMin = true;
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			if (messeageSum >= mMinGprsUploadSizePerDay) {
				isLessThanMin = false;
			}
			break;
		case ConnectivityManager.TYPE_WIFI:
			if (messeageSum >= mMinWifiUploadSizePerDay) {
				isLessThanMin = false;
			}
			break;
		case -1:
			break;
		}
		return isLessThanMin;
	}

	private EventDataInfos getAllEventDataInfos(int uploadedBytesToday) {
		ByteArrayOutputStream netDataStream = new ByteArrayOutputStream();
		short countSum = getDataFromAllEventManager(uploadedBytesToday,
				netDataStream);//得到各种事件的数据，返回事件总数
		return produceFinalData(countSum, netDataStream);
	}

	/**
	 * Each manager receives the budget left after the bytes already collected. A manager that
	 * yields null data or a zero count is skipped and uses none of the budget.
	 */
	private short getDataFromAllEventManager(int uploadedBytesToday,
			ByteArrayOutputStream netDataStream) {
		short countSum = 0;
		int flowSum = 0;
		for (EventDataManager eventDataManager : mEventDataManagers) {
			EventDataInfos eventDataInfos = new EventDataInfos();
			int maxSizeCanPut = getMaxSizeCanPut(flowSum);
			LogUtils.logd(TAG, LogUtils.getMethodName() + " maxSizeCanPut = "
					+ maxSizeCanPut);
			eventDataManager.addEventData(mContext, eventDataInfos,
					maxSizeCanPut);
			byte[] eventArray = eventDataInfos.getmEventDataArray();
			short eventCount = eventDataInfos.getmEventCount();
			if (Utils.isNull(eventArray) || eventCount == 0) {
				// 没有可用数据
				LogUtils.logd(TAG, LogUtils.getMethodName()
						+ "eventArray is null or eventCount = " + eventCount);
				continue;
			}
			try {
				netDataStream.write(eventArray);
			} catch (IOException e) {
				e.printStackTrace();
			}
			flowSum += eventArray.length;
			countSum += eventCount;

		}
		return countSum;
	}

	/**
	 * Example: on mobile with a 500000-byte cap, 200000 bytes uploaded today and 100000 collected
	 * so far, this returns 200000. On Wi-Fi, only the bytes collected in this pass are subtracted.
	 * Any other type gets 0.
	 */
	private int getMaxSizeCanPut(int flowSum) {
		int maxSizeCanPut = 0;
		int type = NetworkUtils.getNetworkType(mContext);
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			maxSizeCanPut = mMaxGprsUploadSizePerDay
					- mLocalPreferenceManager.getUploadedSizeToday() - flowSum;
			break;
		case ConnectivityManager.TYPE_WIFI:
			maxSizeCanPut = mMaxWifiUploadSizePerDay - flowSum;
			break;
		}
		return maxSizeCanPut;
	}

	/**
	 * The stream is closed here, so it cannot be reused after this call. If toByteArray or flush
	 * fails, the data array stays unset while the count is still set.
	 */
	private EventDataInfos produceFinalData(short countSum,
			ByteArrayOutputStream netDataStream) {
		EventDataInfos netInfos = new EventDataInfos();
		netInfos.setmEventCount(countSum);
		try {
			byte[] sumArray = netDataStream.toByteArray();
			netDataStream.flush();
			netInfos.setmEventDataArray(sumArray);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.closeIOStream(netDataStream);
		}
		return netInfos;
	}

}
