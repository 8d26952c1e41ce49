/*
 * Background job run when an activity pauses. It writes elapsed seconds into the current activity
 * row and the current session, and records the pause time as their quit times. It then waits a
 * second and, if the app is still paused and uploading is allowed, asks ZaltaViaManager to start
 * an upload. The database is updated before the wait, so durations come from the time passed in,
 * not from when the job ran.
 */
package com.zaltavia.statistics.job;

import android.content.ContentValues;
import android.content.Context;

import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.database.LocalDatabaseHelper;
import com.zaltavia.statistics.util.SessionUtil;
import com.zaltavia.statistics.util.Utils;

public class HandleActivityPausedJob extends Job {

    private Context mContext;
    private String mActivityName;
    private ZaltaViaManager mZaltaViaManager;
    private LocalPreferenceManager mLocalPreferenceManager;
    private long mCurrentTime;

    public HandleActivityPausedJob(Context context, String activityName, long currentTime) {
        mContext = context;
        mActivityName = activityName;
        mZaltaViaManager = ZaltaViaManager.getInstance(mContext);
        mLocalPreferenceManager = mZaltaViaManager.getLocalPreferenceManager();

        mCurrentTime = currentTime;
    }

    /**
     * Sleeps one second, ignoring interruption, then rechecks the shared paused flag; a resume
     * within that second makes this false, so no upload is triggered.
     */
    private boolean pausedEnoughTime() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        return ZaltaViaManager.isActivityPaused();
    }

    private void updateDatabase() {

        // Activity rows are touched only when activity statistics are enabled; the session row is
        // updated either way.
        if (mLocalPreferenceManager.isStatisticsActivityEnabled()) {
            updateActivityDataInfos(mActivityName, mCurrentTime);
        }
        updateSessionRecord(mLocalPreferenceManager.getSessionID(), mCurrentTime);
    }

    private void updateActivityDataInfos(String activityName, long currentTime) {
        long startTime = mLocalPreferenceManager.getActivityStartTime();
        int duration = (int) Utils.changeMillisecondToSecond(currentTime - startTime);

        ContentValues values = new ContentValues();
        // Negative results, such as a start time later than the pause time, are clamped to zero.
        duration = (duration <= 0 ? 0 : duration);
        values.put("duration", duration);
        // The row is matched by start time and activity name together; if no row matches, the
        // update changes nothing, but the quit time below is still stored.
        LocalDatabaseHelper.getInstance(mContext).update(
                LocalDatabaseHelper.getActivityUri(),
                values,
                "start_time=? AND name=?", new String[]{
                                "" + startTime, activityName});

        mLocalPreferenceManager.setActivityQuitTime(mCurrentTime);

    }

    private void updateSessionRecord(String sessionId, long currentTime) {

        long startTime = mLocalPreferenceManager.getSessionStartTime();
        int duration = (int) Utils.changeMillisecondToSecond(currentTime - startTime);
        ContentValues values = new ContentValues();
        // Same zero clamp as the activity duration, applied to the session's elapsed seconds.
        duration = (duration <= 0 ? 0 : duration);
        values.put("duration", duration);
        SessionUtil.updateSessionRecord(mContext, sessionId, values);

        mLocalPreferenceManager.setSessionQuitTime(mCurrentTime);
    }

    @Override
    public void runTask() {
        updateDatabase();
        if (pausedEnoughTime()) {

            if (mZaltaViaManager.canUpload()) {
                mZaltaViaManager.sendUploadMessage();
            }
        }

    }

    @Override
    protected void releaseResource() {
        mContext = null;
        mActivityName = null;
        mZaltaViaManager = null;
        mLocalPreferenceManager = null;

    }

}
