/*
 * Background job that stores one app event and keeps session and upload scheduling in step with
 * it. runTask first cancels any pending event-upload message, and reschedules it if enough events
 * have accumulated and uploads are allowed. It then decides whether the event needs a new session,
 * and finally inserts the event through DataManager. A new session is started when no session ID
 * is stored or the stored session did not start today; in the second case the old session's
 * duration is closed out first.
 */
package com.zaltavia.statistics.job;

import android.content.ContentValues;
import android.content.Context;

import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.business.events.AppEvent;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.SessionUtil;
import com.zaltavia.statistics.util.Utils;

public class HandleAppEventJob extends Job {
    private static final String TAG = "HandleAppEventJob";
    private AppEvent mAppEvent;
    private Context mContext;
    private DataManager mDataManager;
    private ZaltaViaManager mZaltaViaManager;
    private int mCurrentEventNum;
    private LocalPreferenceManager mLocalPreferenceManager;

    public HandleAppEventJob(Context context, AppEvent appEvent, int currentAppEventNum) {
        mContext = context;
        mAppEvent = appEvent;
        mZaltaViaManager = ZaltaViaManager.getInstance(mContext);
        mDataManager = mZaltaViaManager.getDataManager();
        mLocalPreferenceManager = mZaltaViaManager.getLocalPreferenceManager();
        mCurrentEventNum = currentAppEventNum;
        LogUtils.logd(TAG, LogUtils.getMethodName() + "mCurrentEventNum = " + mCurrentEventNum);
    }

    @Override
    public void runTask() {
        // Cancelling first means a pending upload message stays dropped whenever the threshold
        // check below fails.
        removeEventUploadMessage();

        if (canSendEventUploadMessage()) {
            sendEventUploadMessageDelayed();
        }

        // The session check runs before saving, so when a new session is created the event is
        // stored with its ID.
        if (needUpdateSessionId()) {
            updateEventSessionId();
        }

        saveEvent();
    }

    private void updateEventSessionId() {

        String sessionId = createNewSession();
        mAppEvent.setSessionId(sessionId);
    }

    private void saveEvent() {

        LogUtils.logd(TAG, LogUtils.getMethodName() + mAppEvent.getEventId());

        mDataManager.insertOneAppEvent(mContext, mAppEvent);
    }

    private boolean canSendEventUploadMessage() {
        // Example: with a threshold of 20, event number 19 leaves the message cancelled and event
        // 20 reschedules it, provided canUpload returns true.
        return mCurrentEventNum >= mDataManager.getAppEventCountWhenCheckUpload() && mZaltaViaManager.canUpload();
    }

    private boolean needUpdateSessionId() {

        // Starts as true, so an empty session ID always yields a new session.
        boolean needChangeId = true;

        if (!hasNoSession()) {

            if (isSessionExpired()) {

                LogUtils.logd(TAG, LogUtils.getMethodName() + "session expired");

                updateLastSessionDuration();
            } else {
                needChangeId = false;
            }
        }

        return needChangeId;
    }

    private boolean isSessionExpired() {

        boolean expired = false;

        long sessionStartTime = mLocalPreferenceManager.getSessionStartTime();
        // Expiry is by calendar day only: a session started late yesterday counts as expired a
        // minute after midnight, however short it was.
        if (!Utils.isDateToday(sessionStartTime)) {

            LogUtils.logd(TAG, LogUtils.getMethodName() + "session Expired session start time = "
                    + sessionStartTime);

            expired = true;
        }

        return expired;
    }

    private void updateLastSessionDuration() {
        long startTime = mLocalPreferenceManager.getSessionStartTime();
        long duration = Utils.changeMillisecondToSecond(mAppEvent.getOccurTime() - startTime);

        ContentValues contentValues = new ContentValues();
        // Zero or negative lengths are stored as 1 second here, whereas the pause job stores 0.
        duration = (duration <= 0 ? 1 : duration);
        contentValues.put("duration", duration);

        SessionUtil.updateSessionRecord(mContext, mAppEvent.getSessionId(), contentValues);
    }

    private String createNewSession() {

        String sessionId = SessionUtil.insertNewSession(mAppEvent.getOccurTime(), mContext);

        return sessionId;
    }

    private boolean hasNoSession() {
        String sessionId = mZaltaViaManager.getLocalPreferenceManager().getSessionID();
        return Utils.isStringNull(sessionId);
    }

    private void sendEventUploadMessageDelayed() {
        mZaltaViaManager.sendEventUploadMessage();
    }

    private void removeEventUploadMessage() {
        mZaltaViaManager.removeEventUploadMessage();
    }

    @Override
    protected void releaseResource() {
        mAppEvent = null;
        mContext = null;
        mDataManager = null;
        mZaltaViaManager = null;
    }

}
