/*
 * Runs the statistics agent end to end over a connected mobile LTE network. record stores an event
 * and waits until Host lists its id, onPause starts a send, and await polls Host, the preferences
 * or the send status until the effect shows. The tests cover a successful upload, a reply carrying
 * new rules that the preferences then report, and a failed upload whose rows a later upload sends.
 * setUp and tearDown reset the shared statics around every test, and each test uses its own
 * time-stamped ids.
 */
package com.zaltavia.statistics.transmit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cn.melrovik.Host;
import com.zaltavia.statistics.ZaltaViaAgent;
import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.transmit.NetTransmitManager.SendStatus;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import statsserver.StatsServer;

/**
 * The upload and the config sync against the stand-in statistics server, which the surefire
 * proxy setting puts on 127.0.0.1:8091. The library's statics live on across tests (see
 * ZaltaViaAgentTest), so each test starts a new day and looks only at its own event ids.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** version, wifi min/max, mobile min/max, store size, table size, event count, activity. */
    private static final int[] SAME_RULES = {1, 0, 100000, 0, 10000, 1, 5000, 0, 1};

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Context mApp;
    private LocalPreferenceManager mPrefs;
    private DataManager mDataManager;
    private StatsServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ZaltaViaAgent.init(mApp);
        mPrefs = ZaltaViaManager.getInstance(mApp).getLocalPreferenceManager();
        mDataManager = ZaltaViaManager.getInstance(mApp).getDataManager();
        // Every send here happens on a connected mobile network, so the mobile limits from the
        // rules apply; the held-back check in the second test depends on this.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                        NetworkInfo.State.CONNECTED));
        // A new day per test keeps an earlier test's uploaded-today state out of this one; the
        // first test asserts that it starts false.
        Host.startNewDay();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        // The library settings and the resumed flag outlive this test instance, so they are set
        // back here to stop a later test inheriting this test's rules or paused state.
        Host.statsCfg(500, 10000, 5000, 0);
        ZaltaViaManager.setActivityResumed(true);
    }

    @Test
    public void pausedScreenUploadsAndOn901RowsAreDeletedAndTodayCounted() throws Exception {
        mServer = new StatsServer(8091, mTmp.getRoot(), SAME_RULES);
        String id = record("sent-");
        assertFalse(mPrefs.isHasUploadedToday());
        mPrefs.setDataBytesGotten(0);

        ZaltaViaAgent.onPause(mApp);
        // The row leaving Host's ids marks the upload as done; the server's recorded uploads then
        // confirm the id arrived.
        await(() -> !Host.eventIds().contains(id));
        assertTrue(String.join("\n", mServer.getUploads()).contains(id));
        assertTrue(mPrefs.isHasUploadedToday());
        assertTrue(mPrefs.getUploadedSizeToday() > 0);
    }

    @Test
    public void on900RulesAreFetchedStoredAndUsed() throws Exception {
        // Arguments follow the SAME_RULES order: version 100, wifi min 10 and max 20000, mobile
        // min 30 and max 0, store size 1, table size 40, event count 3, activity on.
        mServer = new StatsServer(8091, mTmp.getRoot(), 100, 10, 20000, 30, 0, 1, 40, 3, 1);
        String id = record("sync-");

        ZaltaViaAgent.onPause(mApp);
        await(() -> mPrefs.getCfgVerNum() == 100);
        // The rule checks below run only after the send has returned to STATUS_WAIT_UPLOAD, so the
        // upload has finished before the rows are looked at.
        await(() -> NetTransmitManager.getInstance().getSendStatus() == SendStatus.STATUS_WAIT_UPLOAD);
        assertFalse(Host.eventIds().contains(id));
        assertEquals(10, mPrefs.getMinFlowUploadOnceWifi());
        assertEquals(20000, mPrefs.getWifiMaxUploadSize());
        assertEquals(30, mPrefs.getMinFlowUploadOnceMobile());
        assertEquals(40, mPrefs.getDatabaseTableMaxEventNumber());
        assertEquals(4, mPrefs.getDatabaseTableMaxErrorNumber());
        assertTrue(mPrefs.isStatisticsActivityEnabled());
        assertEquals(3, mDataManager.getAppEventCountWhenCheckUpload());
        // the new mobile daily cap of 0 holds back what is recorded next
        record("held-");
        assertNull(mDataManager.getAllEventDataByteArray());
    }

    @Test
    public void failedUploadKeepsRowsAndNextUploadSendsThem() throws Exception {
        String id = record("kept-");
        // Handler logs accumulate across tests, so the count taken before onPause is the baseline,
        // and the await below waits for one more 203 message.
        int failures = handled(203);

        ZaltaViaAgent.onPause(mApp);
        await(() -> handled(203) > failures);
        await(() -> NetTransmitManager.getInstance().getSendStatus() == SendStatus.STATUS_WAIT_UPLOAD);
        assertTrue(Host.eventIds().contains(id));
        assertFalse(mPrefs.isHasUploadedToday());

        // Only now does a server listen on 8091, so this second onPause can upload the row the
        // failed attempt kept.
        mServer = new StatsServer(8091, mTmp.getRoot(), SAME_RULES);
        ZaltaViaAgent.onPause(mApp);
        await(() -> !Host.eventIds().contains(id));
        assertTrue(String.join("\n", mServer.getUploads()).contains(id));
    }

    private String record(String prefix) {
        // nanoTime keeps ids distinct between tests that share the library's store.
        String id = prefix + System.nanoTime();
        ZaltaViaAgent.onEvent(mApp, id);
        await(() -> Host.eventIds().contains(id));
        return id;
    }

    /** How many times the library's handler has taken the given message. */
    private static int handled(int what) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZaltaVia_SDK.ZaltaViaManager")) {
            // The "msg: " prefix anchors the number, so a count for 203 takes neither "msg: 1203"
            // nor "msg: 2030".
            if (item.msg.endsWith("msg: " + what)) {
                count++;
            }
        }
        return count;
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 20 ms for at most 10 s, so a condition that never holds fails the test
        // instead of hanging it; an interrupt surfaces as an AssertionError.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
