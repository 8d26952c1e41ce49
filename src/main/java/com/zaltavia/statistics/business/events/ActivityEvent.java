/*
 * Holds one activity record (name, start time, duration, session ID, refer value and a real-time
 * value) and turns it into ContentValues keyed by storage column names, as the BaseEvent contract
 * requires; toString renders the same fields for logs.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

import com.zaltavia.statistics.util.Utils;

public class ActivityEvent extends BaseEvent {
    private String mName;
    private long mStartTime;
    private int mDuration;
    private String mSessionId;
    private String mRefer;
    private long mRealTime;

    public ActivityEvent(String name, long startTime, int duration, String sessionId, String refer, long realtime) {
        String nameTemp = name;
        String referTemp = refer;
        // A name or refer value that Utils.isNull flags is stored as "", so both columns always
        // get a string; sessionId gets no such replacement and may stay null.
        if(Utils.isNull(name)){
            nameTemp = "";
        }
        if(Utils.isNull(refer)){
            referTemp = "";
        }
        mName = nameTemp;
        mStartTime = startTime;
        mDuration = duration;
        mSessionId = sessionId;
        mRefer = referTemp;
        mRealTime = realtime;
    }

    @Override
    public ContentValues toContentValues() {
        // These keys are the column names a reader of the stored rows must match; duration goes in
        // as an int and both times as longs.
        ContentValues cv = new ContentValues();
        cv.put("name", mName);
        cv.put("start_time", mStartTime);
        cv.put("duration", mDuration);
        cv.put("session_id", mSessionId);
        cv.put("refer", mRefer);
        cv.put("realtime", mRealTime);
        return cv;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" ");
        sb.append("name:" + mName);
        sb.append(",startTime:" + mStartTime);
        sb.append(",duration:" + mDuration);
        sb.append(",sessionId:" + mSessionId);
        sb.append(",refer:" + mRefer);
        sb.append(",realTime:" + mRealTime);
        sb.append(" ");
        return sb.toString();
    }
}
