/*
 * Holds one row of the event table, fixed except for the session id, and maps its fields to the
 * column names in toContentValues.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

import com.zaltavia.statistics.util.Utils;

/**
 * One app event as stored in the event table.
 */
public class AppEvent extends BaseEvent {
    private String mEventId;
    private String mEventLabel;
    private String mSessionId;
    private long mOccurTime;
    private String mParamMap;

    public AppEvent(String eventId, String eventLabel, String sessionId, long occurTime, String paramMap) {
        String labelTemp = eventLabel;
        String paramMapTemp = paramMap;
        // A label or parameter map that Utils.isNull treats as null is stored as an empty string,
        // so those columns get text; event id and session id are kept as given.
        if (Utils.isNull(eventLabel)) {
            labelTemp = "";
        }
        if (Utils.isNull(paramMap)) {
            paramMapTemp = "";
        }
        mEventId = eventId;
        mEventLabel = labelTemp;
        mSessionId = sessionId;
        mOccurTime = occurTime;
        mParamMap = paramMapTemp;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public long getOccurTime() {
        return mOccurTime;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("event_id", mEventId);
        cv.put("event_label", mEventLabel);
        cv.put("session_id", mSessionId);
        // Stored in milliseconds; AppEventDataManager turns it into seconds when encoding.
        cv.put("occur_time", mOccurTime);
        cv.put("param_map", mParamMap);
        return cv;
    }
}
