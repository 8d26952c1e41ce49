/*
 * Exercises the statistics agent against its local database. init reads app and channel ids and
 * installs a crash handler. onResume and onPause write session and activity rows with durations,
 * onEvent stores events under the current session, and onError keeps one row per error whose
 * repeat count rises. Recording happens asynchronously, so each check reads rows through
 * LocalDatabaseHelper with rows or row and waits with await. tearDown restores the stats
 * configuration and the resumed flag for later tests.
 */
package com.zaltavia.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.cn.melrovik.Host;
import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.database.LocalDatabaseHelper;
import com.zaltavia.statistics.exception.CrashHandler;
import com.zaltavia.statistics.util.SessionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library keeps its manager, database and preferences in statics for the whole run, so each
 * test works on rows it can tell apart (its own names, times and ids) and waits for the thread
 * pool by polling.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaltaViaAgentTest {

    private Context mApp;
    private LocalPreferenceManager mPrefs;

    /**
     * Its simple class name is what an activity row stores as name, so the test can pick out its
     * own screen's rows.
     */
    public static class JobTwoScreen extends ContextWrapper {
        public JobTwoScreen(Context base) {
            super(base);
        }
    }

    public static class SessionScreen extends ContextWrapper {
        public SessionScreen(Context base) {
            super(base);
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // init runs before every test against the same statics, which stay set for the whole run.
        ZaltaViaAgent.init(mApp);
        mPrefs = ZaltaViaManager.getInstance(mApp).getLocalPreferenceManager();
    }

    @After
    public void tearDown() {
        // Restores the configuration that the session tests change; they pass 1 as the last value.
        Host.statsCfg(500, 10000, 5000, 0);
        // A paused job checks this a second later; resumed keeps it from starting an upload.
        ZaltaViaManager.setActivityResumed(true);
    }

    @Test
    public void initReadsAppIdFromManifestAndStartsManager() {
        assertEquals("melrovik-demo", ZaltaViaAgent.getAppID());
        assertEquals("retail", ZaltaViaAgent.getChannelID());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The unique id keeps this event apart from those of other tests; the call must not throw
        // once init has run.
        ZaltaViaAgent.onEvent(mApp, "job1-" + System.nanoTime());
    }

    @Test
    public void initWithoutAppIdFails() throws Exception {
        // The agent's private statics are read by reflection, so they can be put back in finally
        // for the tests that follow.
        AtomicBoolean inited = (AtomicBoolean) staticField("sInited");
        boolean wasInited = inited.get();
        Object appId = staticField("sAppID");
        // A package name with no manifest metadata, so no app id can be read for it.
        Context noMetadata = new ContextWrapper(mApp) {
            @Override
            public String getPackageName() {
                return "com.example.unknown";
            }
        };
        try {
            inited.set(false);
            // Both statics are reset, so init runs again from scratch instead of using the state
            // already set for the run.
            setStaticField("sAppID", "");
            RuntimeException e = assertThrows(RuntimeException.class, () -> ZaltaViaAgent.init(noMetadata));
            assertEquals("app id is null", e.getMessage());
            // After the failed init, other calls are refused too: onEvent throws.
            assertThrows(RuntimeException.class, () -> ZaltaViaAgent.onEvent(mApp, "never"));
        } finally {
            setStaticField("sAppID", appId);
            inited.set(wasInited);
        }
    }

    @Test
    public void resumeAndPauseRecordSessionAndActivityWithDuration() throws Exception {
        Host.statsCfg(500, 10000, 5000, 1);
        long before = System.currentTimeMillis();
        Context screen = new JobTwoScreen(mApp);
        ZaltaViaAgent.onResume(screen);
        // Rows are matched by name and by a start time no earlier than before, which ignores rows
        // from earlier resumes of the same screen.
        String[] args = {"JobTwoScreen", "" + before};
        await(() -> row(LocalDatabaseHelper.getActivityUri(), "name=? AND start_time>=?", args) != null);
        ContentValues activity = row(LocalDatabaseHelper.getActivityUri(), "name=? AND start_time>=?", args);
        String sessionId = activity.getAsString("session_id");
        assertEquals(mPrefs.getSessionID(), sessionId);
        assertNotNull(row(LocalDatabaseHelper.getSessionUri(), "session_id=?", sessionId));

        long start = activity.getAsLong("start_time");
        // Sleeps until at least 1000 ms have passed since the recorded start, looping until the
        // clock agrees, so the duration is at least 1.
        while (System.currentTimeMillis() < start + 1000) {
            Thread.sleep(start + 1000 - System.currentTimeMillis());
        }
        ZaltaViaAgent.onPause(screen);
        // Durations are whole seconds, so the 1000 ms wait gives at least 1 on both the activity
        // and the session row.
        await(() -> row(LocalDatabaseHelper.getActivityUri(), "name=? AND start_time>=?", args)
                .getAsInteger("duration") >= 1);
        await(() -> row(LocalDatabaseHelper.getSessionUri(), "session_id=?", sessionId)
                .getAsInteger("duration") >= 1);
    }

    @Test
    public void resumeStartsSessionWhenNoneOrPausedTooLong() throws Exception {
        Host.statsCfg(500, 10000, 5000, 1);
        // An empty session id counts as no session, so the next resume has to create one.
        mPrefs.setSessionID("");
        String first = resumeAndGetSession();
        assertNotEquals("", first);

        // A second resume straight after reuses the same session.
        assertEquals(first, resumeAndGetSession());

        long now = System.currentTimeMillis();
        // The session quit 31 s ago and started 40 s ago. That gap is long enough that the next
        // resume opens a new session, which gets its own session row.
        mPrefs.setSessionQuitTime(now - 31000);
        mPrefs.setSessionStartTime(now - 40000);
        String third = resumeAndGetSession();
        assertNotEquals(first, third);
        assertNotNull(row(LocalDatabaseHelper.getSessionUri(), "session_id=?", third));
    }

    @Test
    public void onEventStoresEventUnderCurrentSession() {
        String id = "job3-" + System.nanoTime();
        ZaltaViaAgent.onEvent(mApp, id, "label", Collections.<String, Object>singletonMap("k", "v"));
        await(() -> row(LocalDatabaseHelper.getEventUri(), "event_id=?", id) != null);
        ContentValues event = row(LocalDatabaseHelper.getEventUri(), "event_id=?", id);
        assertEquals("label", event.getAsString("event_label"));
        // The parameter map is stored as JSON text.
        assertEquals("{\"k\":\"v\"}", event.getAsString("param_map"));
        assertEquals(mPrefs.getSessionID(), event.getAsString("session_id"));
        // The event's session also has to have a session row.
        assertNotNull(row(LocalDatabaseHelper.getSessionUri(), "session_id=?", mPrefs.getSessionID()));
    }

    @Test
    public void onEventStartsNewSessionWhenNoneOrFromAnotherDay() {
        mPrefs.setSessionID("");
        String id = "none-" + System.nanoTime();
        ZaltaViaAgent.onEvent(mApp, id, "");
        await(() -> row(LocalDatabaseHelper.getEventUri(), "event_id=?", id) != null);
        String created = row(LocalDatabaseHelper.getEventUri(), "event_id=?", id).getAsString("session_id");
        assertNotEquals("", created);
        assertEquals(mPrefs.getSessionID(), created);

        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        String old = SessionUtil.insertNewSession(twoDaysAgo, mApp);
        String id2 = "old-day-" + System.nanoTime();
        ZaltaViaAgent.onEvent(mApp, id2, "");
        await(() -> row(LocalDatabaseHelper.getEventUri(), "event_id=?", id2) != null);
        String renewed = row(LocalDatabaseHelper.getEventUri(), "event_id=?", id2).getAsString("session_id");
        assertNotEquals(old, renewed);
        assertEquals(mPrefs.getSessionID(), renewed);
        assertNotNull(row(LocalDatabaseHelper.getSessionUri(), "session_id=?", renewed));
        // The next event replaced the two-day-old session and ended it, so its duration in seconds
        // is at least 2 × 86400 = 172800.
        int oldDuration = row(LocalDatabaseHelper.getSessionUri(), "session_id=?", old).getAsInteger("duration");
        assertTrue(oldDuration >= 2 * 86400);
    }

    @Test
    public void errorIsStoredOnceAndItsRepeatsCounted() {
        String token = "job4-" + System.nanoTime();
        RuntimeException error = new RuntimeException(token);
        // The token in the message makes these rows findable. Repeating the same error leaves one
        // row with repeat 2, not two rows.
        ZaltaViaAgent.onError(mApp, error);
        await(() -> repeatOf(token) == 1);
        ZaltaViaAgent.onError(mApp, error);
        await(() -> repeatOf(token) == 2);

        // The installed crash handler counts the same error as a third repeat of that row.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        await(() -> repeatOf(token) == 3);
        assertEquals(1, errorRowsWith(token).size());
    }

    private String resumeAndGetSession() {
        // This screen's rows are counted first, so the wait below ends only once the new resume's
        // row is there, whatever earlier tests left.
        int before = rows(LocalDatabaseHelper.getActivityUri(), "name=?", "SessionScreen").size();
        ZaltaViaAgent.onResume(new SessionScreen(mApp));
        await(() -> rows(LocalDatabaseHelper.getActivityUri(), "name=?", "SessionScreen").size() > before);
        List<ContentValues> screens = rows(LocalDatabaseHelper.getActivityUri(), "name=?", "SessionScreen");
        // The last row returned is taken as the newest.
        String sessionId = screens.get(screens.size() - 1).getAsString("session_id");
        assertEquals(mPrefs.getSessionID(), sessionId);
        return sessionId;
    }

    private int repeatOf(String token) {
        List<ContentValues> rows = errorRowsWith(token);
        // Returns zero while no row exists yet, so await just keeps polling.
        return rows.isEmpty() ? 0 : rows.get(0).getAsInteger("repeat");
    }

    private List<ContentValues> errorRowsWith(String token) {
        List<ContentValues> found = new ArrayList<ContentValues>();
        for (ContentValues error : rows(LocalDatabaseHelper.getErrorUri(), null)) {
            // Messages are stored Base64-encoded (flag 0 is DEFAULT), so the token is searched for
            // in the decoded text.
            String message = new String(android.util.Base64.decode(error.getAsString("message"), 0));
            if (message.contains(token)) {
                found.add(error);
            }
        }
        return found;
    }

    private ContentValues row(Uri uri, String selection, String... args) {
        List<ContentValues> rows = rows(uri, selection, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Each cursor is drained into ContentValues and closed in finally, so callers get plain values
     * and no open cursor.
     */
    private List<ContentValues> rows(Uri uri, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        Cursor cursor = LocalDatabaseHelper.getInstance(mApp).query(uri, null, selection, args, null);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rows.add(values);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // A NullPointerException means the condition is not met yet: the conditions read
            // values from a row that may still be null or lack the column. An interrupt just lets
            // the poll go on.
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
                Thread.sleep(10);
            } catch (NullPointerException | InterruptedException e) {
                // the row is not there yet
            }
        }
        fail("condition not met within 5 s");
    }

    private static Object staticField(String name) throws Exception {
        // getDeclaredField finds only fields declared by ZaltaViaAgent itself, and setAccessible
        // lets a private static be read and written with a null receiver.
        Field field = ZaltaViaAgent.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStaticField(String name, Object value) throws Exception {
        Field field = ZaltaViaAgent.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
