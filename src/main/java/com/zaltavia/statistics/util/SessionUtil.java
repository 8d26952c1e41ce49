/*
 * Creates and updates session rows. insertNewSession makes a new id and works out the launch
 * fields from a per-process flag and the stored last launch time. It inserts the row through the
 * data manager and then saves the id and start time in preferences, which HandleActivityResumeJob
 * reads on the next resume. updateSessionRecord changes the rows that have a given session id.
 */
package com.zaltavia.statistics.util;

import android.content.ContentValues;
import android.content.Context;

import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.business.events.SessionEvent;
import com.zaltavia.statistics.database.LocalDatabaseHelper;

import java.util.UUID;

public class SessionUtil {

    private static final String TAG = "SessionUtil";
    /**
     * Only ever set to true, so each process marks one session as its launch.
     */
    private static boolean sLaunched = false;

    /**
     * Inserts a session starting at time and makes it the current one. The first session of the
     * process counts as a launch; interval is the seconds since the previous launch, 0 on the
     * first ever.
     */
    public static synchronized String insertNewSession(long time, Context context) {
        ZaltaViaManager manager = ZaltaViaManager.getInstance(context);
        LocalPreferenceManager preferenceManager = manager.getLocalPreferenceManager();

        // The UUID with its four hyphens removed leaves 32 hex characters.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        int isLaunch = 0;
        long interval = 0;
        if (!sLaunched) {
            sLaunched = true;
            isLaunch = 1;
            long lastLaunchedTime = preferenceManager.getLastLaunchedTime();
            if (lastLaunchedTime > 0) {
                // With the last launch at 1000000 ms and time at 1090500 ms, the interval is 90 s,
                // since integer division drops the remaining 500 ms.
                interval = Utils.changeMillisecondToSecond(time - lastLaunchedTime);
            }
            preferenceManager.setLaunchedTime(time);
        }
        int isConnected = NetworkUtils.isNetworkAvailable(context) ? 1 : 0;

        SessionEvent sessionEvent = new SessionEvent(sessionId, time, 0, isLaunch, interval, isConnected);
        LogUtils.logd(TAG, LogUtils.getMethodName() + sessionEvent);
        manager.getDataManager().insertOneSession(context, sessionEvent);

        // Saved last, so later resumes use this id and measure the session's end from this start
        // time.
        preferenceManager.setSessionID(sessionId);
        preferenceManager.setSessionStartTime(time);
        return sessionId;
    }

    public static void updateSessionRecord(Context context, String sessionId, ContentValues values) {
        // Updates every session row whose session_id equals sessionId.
        LocalDatabaseHelper.getInstance(context).update(LocalDatabaseHelper.getSessionUri(), values,
                "session_id=?", new String[]{sessionId});
    }
}
