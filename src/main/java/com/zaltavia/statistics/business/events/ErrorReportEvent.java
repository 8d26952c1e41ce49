package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

/**
 * One error as stored in the error table. repeat counts how often the same error occurred.
 */
public class ErrorReportEvent extends BaseEvent {
    private long mOccurTime;
    private String mMessage;
    private int mRepeat;
    private String mShortHashCode;

    public ErrorReportEvent(long occurTime, String message, int repeat, String shortHashCode) {
        mOccurTime = occurTime;
        mMessage = message;
        mRepeat = repeat;
        mShortHashCode = shortHashCode;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("error_time", mOccurTime);
        cv.put("message", mMessage);
        cv.put("repeat", mRepeat);
        cv.put("short_hash_code", mShortHashCode);
        return cv;
    }
}
