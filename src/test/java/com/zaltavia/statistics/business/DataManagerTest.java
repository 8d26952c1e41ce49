/*
 * Checks how DataManager builds an upload. prepareData gzips the stored records and then RC4-codes
 * them, adding the public header only when its MD5 differs from the saved one. It keeps to a
 * per-upload byte cap and holds back on the daily limit and a minimum size. A full table drops its
 * oldest record. setUp empties the shared database by repeatedly preparing and deleting until
 * prepareData returns null.
 */
package com.zaltavia.statistics.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cn.melrovik.Host;
import com.zaltavia.statistics.ZaltaViaAgent;
import com.zaltavia.statistics.business.header.PublicHeaderParamsManager;
import com.zaltavia.statistics.transmit.NetTransmitManager;
import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.GioneeRC4;
import com.zaltavia.statistics.util.UnGZIP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's default network is mobile, so the GPRS caps apply. Each test first sends (and
 * deletes, as a successful upload does) whatever earlier tests left in the shared database.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Context mApp;
    private LocalPreferenceManager mPrefs;
    private DataManager mDataManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ZaltaViaAgent.init(mApp);
        mPrefs = ZaltaViaManager.getInstance(mApp).getLocalPreferenceManager();
        mDataManager = ZaltaViaManager.getInstance(mApp).getDataManager();
        // no upload of the library's own (from a paused screen) may take the records meanwhile
        NetTransmitManager.getInstance().setSendStatus(NetTransmitManager.SendStatus.STATUS_SYNCING);
        // A new day comes before the draining, so bytes counted by earlier tests don't hold back
        // the uploads below.
        Host.startNewDay();
        // a current session first, so that no new session row comes between the records
        addEvent("warm-up-" + System.nanoTime());
        // At most 100 rounds. Each round deletes, in every table, the rows up to the highest id
        // just prepared, until nothing is left to send.
        for (int i = 0; i < 100 && mDataManager.prepareData() != null; i++) {
            mDataManager.deleteSessionByMaxRowId();
            mDataManager.deleteActivityByMaxRowId();
            mDataManager.deleteAppEventByMaxRowId();
            mDataManager.deleteExceptionByMaxRowId();
        }
        // With the current MD5 saved, later payloads leave out the public header, so tests read
        // records from offset 0.
        mPrefs.setPublicInfoMD5Code(mDataManager.getPublicInfoMD5Code());
    }

    @After
    public void tearDown() {
        Host.statsCfg(500, 10000, 5000, 0);
        Host.startNewDay();
        NetTransmitManager.getInstance().setSendStatus(NetTransmitManager.SendStatus.STATUS_WAIT_UPLOAD);
    }

    @Test
    public void prepareDataGivesHeadersAndRecordsGzippedThenRc4() throws Exception {
        String id = "job5-" + System.nanoTime();
        addEvent(id);
        // An empty saved MD5 differs from the current one, so this payload starts with the public
        // header.
        mPrefs.setPublicInfoMD5Code("");

        byte[] payload = mDataManager.prepareData();
        // A gzip stream begins with 0x1f 0x8b, so those bytes here would mean the RC4 step had not
        // been applied.
        assertFalse("RC4 over the gzip stream", payload[0] == 0x1f && payload[1] == (byte) 0x8b);
        byte[] data = decode(payload);
        byte[] publicHeader = new PublicHeaderParamsManager(mApp).getPublicHeaderParams();
        assertArrayEquals(publicHeader, Arrays.copyOf(data, publicHeader.length));
        List<String> records = readEventPart(data, publicHeader.length);
        // A record reads as type 3, then the comma-joined event id, label and session id, ending
        // in a comma.
        assertTrue(records.contains("3:event," + id + ",label," + mPrefs.getSessionID() + ","));

        mPrefs.setPublicInfoMD5Code(mDataManager.getPublicInfoMD5Code());
        data = decode(mDataManager.prepareData());
        // With the MD5 saved, the header is gone and the same records start at offset 0.
        assertEquals(records, readEventPart(data, 0));
    }

    @Test
    public void sizeCapSendsOnlyWhatFitsAndDeletesExactlyThat() throws Exception {
        String session = mPrefs.getSessionID();
        String[] ids = {"cap1-" + System.nanoTime(), "cap2-" + System.nanoTime(), "cap3-" + System.nanoTime()};
        int fitting = 0;
        for (String id : ids) {
            addEvent(id);
            // Each record takes 9 bytes of framing plus its text. Three records of lengths L1, L2
            // and L3 total 27 + L1 + L2 + L3, and one byte less than that can't hold the third.
            fitting += 9 + ("event," + id + ",label," + session + ",").length();
        }
        fitting -= 1;
        // As these tests use it, the first value is a minimum size held back below (100 bytes
        // waited at 500 and went out at 0), the second is the upload cap, and the third is how
        // many rows a table keeps.
        Host.statsCfg(0, fitting, 5000, 0);

        List<String> records = readEventPart(decode(mDataManager.prepareData()), 0);
        assertEquals(Arrays.asList("3:event," + ids[0] + ",label," + session + ",",
                "3:event," + ids[1] + ",label," + session + ","), records);
        // Deleting up to the highest prepared row id removes exactly the two events that were
        // sent.
        mDataManager.deleteAppEventByMaxRowId();
        assertEquals(Arrays.asList(ids[2]), Host.eventIds());
    }

    @Test
    public void dailyCapAndMinThresholdHoldBackUploads() throws Exception {
        addEvent("small-" + System.nanoTime());
        // With 10000 bytes recorded as sent today, no further upload is prepared on the mobile
        // network.
        mPrefs.setDataBytesGotten(10000);
        mPrefs.setDataInfoIfSuccess();
        assertNull(mDataManager.prepareData());

        Host.startNewDay();
        // On a new day, 100 pending bytes are still held back until the first configuration value
        // drops to 0.
        mPrefs.setDataBytesGotten(100);
        mPrefs.setDataInfoIfSuccess();
        assertNull(mDataManager.prepareData());
        Host.statsCfg(0, 10000, 5000, 0);
        assertNotNull(mDataManager.prepareData());
    }

    @Test
    public void fullTableDropsItsOldestRecord() throws Exception {
        // Each table keeps 2 rows, so the third event pushes out the oldest, leaving mid and new.
        Host.statsCfg(500, 10000, 2, 0);
        String[] ids = {"old-" + System.nanoTime(), "mid-" + System.nanoTime(), "new-" + System.nanoTime()};
        for (String id : ids) {
            addEvent(id);
        }
        assertEquals(Arrays.asList(ids[1], ids[2]), Host.eventIds());
    }

    private static byte[] decode(byte[] payload) throws Exception {
        // Undoes the two steps in reverse order: RC4 first, since it is its own inverse, then
        // gunzip.
        return UnGZIP.decompress(GioneeRC4.code(payload));
    }

    /** Reads the event header and returns each record as "type:text"; checks the header's count. */
    private static List<String> readEventPart(byte[] data, int pos) {
        // The part starts with byte 5 and has byte 2 at offset 17. Byte 27 gives the length of a
        // version string. Two bytes after it hold the record count, and records follow. With a
        // 5-byte version, the count is read from pos+35 to pos+36 and records start at pos+37.
        assertEquals(5, data[pos]);
        assertEquals(2, data[pos + 17]);
        int versionLength = data[pos + 27];
        int count = ByteUtil.bytesToInt(Arrays.copyOfRange(data, pos + 28 + versionLength + 2,
                pos + 28 + versionLength + 4));
        pos += 28 + versionLength + 4;
        List<String> records = new ArrayList<String>();
        while (pos < data.length) {
            // Byte 4 of each record is its type and bytes 5 to 8 its text length, followed by the
            // UTF-8 text. A 40-byte text moves pos on by 49.
            int type = data[pos + 4];
            int length = ByteUtil.bytesToInt(Arrays.copyOfRange(data, pos + 5, pos + 9));
            records.add(type + ":" + new String(data, pos + 9, length, StandardCharsets.UTF_8));
            pos += 9 + length;
        }
        // The loop reads to the end of data, so the header's count has to equal the records
        // actually found.
        assertEquals(count, records.size());
        return records;
    }

    private void addEvent(String id) throws InterruptedException {
        ZaltaViaAgent.onEvent(mApp, id, "label");
        long deadline = System.currentTimeMillis() + 5000;
        // onEvent stores the event on another thread, so this polls every 5 ms for up to 5 s.
        while (!Host.eventIds().contains(id)) {
            if (System.currentTimeMillis() > deadline) {
                fail("event " + id + " not stored");
            }
            Thread.sleep(5);
        }
    }
}
