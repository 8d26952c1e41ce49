/*
 * Handles an activity resume. It reuses the stored session id unless there is none or the session
 * has ended, in which case SessionUtil.insertNewSession starts a new one. It then records this
 * activity as the last one and, when activity statistics are enabled, inserts an activity row
 * whose referrer is the previous activity. All of this state goes through LocalPreferenceManager,
 * so the quit time saved at the last pause decides whether the session goes on.
 */
package com.zaltavia.statistics.job;

import android.content.Context;

import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.business.events.ActivityEvent;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.SessionUtil;
import com.zaltavia.statistics.util.Utils;

public class HandleActivityResumeJob extends Job {

    private static final String TAG = "HandleActivityResumeJob";
    /**
     * A session goes on when the app comes back within this time after its last pause.
     */
    private static final long SESSION_CONTINUE_MILLIS = 30000L;

    private Context mContext;
    private String mActivityName;
    private ZaltaViaManager mZaltaViaManager;
    private LocalPreferenceManager mLocalPreferenceManager;
    private long mCurrentTime;

    public HandleActivityResumeJob(Context context, String activityName, long currentTime) {
        mContext = context;
        mActivityName = activityName;
        mZaltaViaManager = ZaltaViaManager.getInstance(mContext);
        mLocalPreferenceManager = mZaltaViaManager.getLocalPreferenceManager();

        mCurrentTime = currentTime;
    }

    @Override
    public void runTask() {
        String sessionId = mLocalPreferenceManager.getSessionID();
        // If the quit time is 100000 and the resume comes at 125000, the gap is 25000 and the
        // session goes on; at 140000 the gap is 40000, more than 30000, so a new session starts.
        if (Utils.isStringNull(sessionId) || isSessionEnded()) {
            sessionId = SessionUtil.insertNewSession(mCurrentTime, mContext);
        }

        // Read before setLastActivityName overwrites it, so refer holds the previous activity's
        // name.
        String refer = mLocalPreferenceManager.getLastActivityName();
        mLocalPreferenceManager.setActivityStartTime(mCurrentTime);
        mLocalPreferenceManager.setLastActivityName(mActivityName);

        if (mLocalPreferenceManager.isStatisticsActivityEnabled()) {
            // The duration is 0 at resume time, and the realtime field also gets mCurrentTime.
            ActivityEvent activityEvent = new ActivityEvent(mActivityName, mCurrentTime, 0, sessionId,
                    refer, mCurrentTime);
            LogUtils.logd(TAG, LogUtils.getMethodName() + activityEvent);
            mZaltaViaManager.getDataManager().insertOneActivity(mContext, activityEvent);
        }
    }

    /**
     * Ended when the app was paused after the session started and has stayed away longer than
     * SESSION_CONTINUE_MILLIS.
     */
    private boolean isSessionEnded() {
        long startTime = mLocalPreferenceManager.getSessionStartTime();
        long quitTime = mLocalPreferenceManager.getSessionQuitTime();
        // A quit time older than the session's start means there has been no pause since the
        // session began, so the session counts as still live.
        return quitTime >= startTime && mCurrentTime - quitTime > SESSION_CONTINUE_MILLIS;
    }

    @Override
    protected void releaseResource() {
        // Drops the references, so the job no longer keeps the Context or the managers alive.
        mContext = null;
        mActivityName = null;
        mZaltaViaManager = null;
        mLocalPreferenceManager = null;
    }

}
