/*
 * Holds one session record (ID, start time, duration, launch and connection flags as ints, and an
 * interval) and maps it to ContentValues under fixed column keys; toString formats the same fields
 * for logging. The constructor stores every argument unchanged, so a null session ID passes
 * through to storage.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

public class SessionEvent extends BaseEvent {

	private String mSessionId;
	private long mStartTime;
	private int mDuration;
	private int mIsLaunch;
	private long mInterval;
	private int mIsConnected;

	/**
	 * 构造方法.
	 * 
	 * @param sessionId
	 * @param startTime
	 * @param duration
	 * @param isLaunch
	 * @param interval
	 * @param isConnected
	 */

	public SessionEvent(String sessionId, long startTime, int duration,
                        int isLaunch, long interval, int isConnected) {

		mSessionId = sessionId;
		mStartTime = startTime;
		mDuration = duration;
		mIsLaunch = isLaunch;
		mInterval = interval;
		mIsConnected = isConnected;
	}

	@Override
	public ContentValues toContentValues() {
		// The keys must match the stored table's columns; both flags are put as plain ints, with
		// no check that they are 0 or 1.
		ContentValues cv = new ContentValues();
		cv.put("session_id", mSessionId);
		cv.put("start_time", mStartTime);
		cv.put("duration", mDuration);
		cv.put("is_launch", mIsLaunch);
		cv.put("interval", mInterval);
		cv.put("is_connected", mIsConnected);
		return cv;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" ");
		sb.append("sessionId:" + mSessionId);
		sb.append(",startTime:" + mStartTime);
		sb.append(",duration:" + mDuration);
		sb.append(",isLaunch:" + mIsLaunch);
		sb.append(",interval:" + mInterval);
		sb.append(",isConnected:" + mIsConnected);
		sb.append(" ");
		return sb.toString();
	}

}
