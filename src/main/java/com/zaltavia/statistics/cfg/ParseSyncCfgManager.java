/*
 * Turns a downloaded sync-configuration payload into a CfgObject. parseCfgDataFromStream reads the
 * whole stream into memory, passes the bytes through the cipher helper and then UnGZIP, and walks
 * the resulting buffer with a running offset. Each private parse method copies a fixed-width slice
 * at that offset, converts it with ByteUtil.bytesToInt and stores it through one CfgObject setter.
 * The record layout is therefore set entirely by the length constants and the order of the calls.
 * The input stream is closed before the method returns, whether or not parsing succeeds.
 */
package com.zaltavia.statistics.cfg;

import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.GioneeRC4;
import com.zaltavia.statistics.util.UnGZIP;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ParseSyncCfgManager {

    public static final String TAG = "ParseSyncCfgManager";
    /**
     * Field widths in bytes, listed in the order the fields appear in the decompressed buffer.
     * Their sum, 1+4+4+4+4+1+2+2+1 = 23, is the smallest buffer that parses without an array
     * bounds error.
     */
    public static final int CFG_VER_NUMBER_LENGTH = 1;
    public static final int CFG_WIFI_MIN_UPLOAD_SIZE_LEN = 4;
    public static final int CFG_WIFI_MAX_UPLOAD_SIZE_LEN = 4;
    public static final int CFG_GPRS_MIN_UPLOAD_SIZE_LEN = 4;
    public static final int CFG_GPRS_MAX_UPLOAD_SIZE_LEN = 4;
    public static final int CFG_MAX_LOCAL_STORE_SIZE = 1;
    public static final int CFG_MAX_DATABASE_TABLE_COUNT = 2;
    public static final int CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD = 2;
    public static final int CFG_ENABLE_STATISTICS_ACTIVITY = 1;
    
    /**
     * A failure in reading, decoding or slicing a short buffer propagates to the caller rather
     * than returning a partly filled object, while the finally block still closes the stream.
     */
    public static CfgObject parseCfgDataFromStream(InputStream inputStream) throws Exception {
        CfgObject cfgObject = new CfgObject();
        try {
            byte[] cfgData = getDataFromInputStream(inputStream);
            byte[] cfgDataDescryped = GioneeRC4.code(cfgData);
            byte[] cfgDataDecompressed = UnGZIP.decompress(cfgDataDescryped);

            // Offsets traced through the increments: version at 0, Wi-Fi min at 1, Wi-Fi max at 5,
            // GPRS min at 9, GPRS max at 13, local store at 17, table count at 18, event count at
            // 20, activity flag at 22.
            int localPos = 0;
            parseVERNumber(cfgDataDecompressed, localPos, cfgObject);
            
            // Each advance must use the width of the field just parsed; moving a parse call or its
            // increment shifts every later field.
            localPos += CFG_VER_NUMBER_LENGTH;
            parseWifiMinUploadSize(cfgDataDecompressed, localPos, cfgObject);
            localPos += CFG_WIFI_MIN_UPLOAD_SIZE_LEN;
            parseWifiMaxUploadSize(cfgDataDecompressed, localPos, cfgObject);
            
            localPos += CFG_WIFI_MAX_UPLOAD_SIZE_LEN;
            parseGprsMinUploadSize(cfgDataDecompressed, localPos, cfgObject);
            localPos += CFG_GPRS_MIN_UPLOAD_SIZE_LEN;
            parseGprsMaxUploadSize(cfgDataDecompressed, localPos, cfgObject);
            
            localPos += CFG_GPRS_MAX_UPLOAD_SIZE_LEN;
            parseMaxLocalStoreSize(cfgDataDecompressed, localPos, cfgObject);
            
            localPos += CFG_MAX_LOCAL_STORE_SIZE;
            parseDatabaseTableMaxNumber(cfgDataDecompressed, localPos, cfgObject);
            
            localPos += CFG_MAX_DATABASE_TABLE_COUNT;
            parseAppEventCountWhenCheckUpload(cfgDataDecompressed, localPos, cfgObject);
            localPos += CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD;
            parseStatisticsActivityEnabled(cfgDataDecompressed, localPos, cfgObject);
            
        } finally {
            // Runs even when reading or decoding throws, so the stream is closed on every path out
            // of the method.
            Utils.closeIOStream(inputStream);
        }
        
        
        return cfgObject;
    }

    /**
     * Reads one byte per read() call until end of stream and returns everything read; an empty
     * stream yields a zero-length array.
     */
    private static byte[] getDataFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int ret = -1;
            while ((ret = inputStream.read()) != -1) {
                byteArrayOutputStream.write(ret);
            }
            byteArrayOutputStream.flush();
            byte[] cfgData = byteArrayOutputStream.toByteArray();

            return cfgData;
        } finally {
            // Closes the caller's stream as well as the byte buffer, so nothing can be read from
            // that stream after this method returns.
            Utils.closeIOStream(inputStream, byteArrayOutputStream);
        }
    }

    /**
     * The single version byte is passed to ByteUtil.bytesToInt as a one-element array, so its
     * numeric value depends on how that helper treats a lone byte.
     */
    private static void parseVERNumber(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] verNumBytes = new byte[CFG_VER_NUMBER_LENGTH];
        System.arraycopy(cfgDataDecompressed, localPos, verNumBytes, 0, CFG_VER_NUMBER_LENGTH);
        int verNum = ByteUtil.bytesToInt(verNumBytes);
        cfgObject.setVersionNum(verNum);
    }

    /**
     * Each Wi-Fi and GPRS size parser copies four bytes starting at localPos; a buffer shorter
     * than localPos + 4 makes System.arraycopy throw an IndexOutOfBoundsException.
     */
    private static void parseWifiMinUploadSize(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] wifiMinUploadSizeBytes = new byte[CFG_WIFI_MIN_UPLOAD_SIZE_LEN];
        System.arraycopy(cfgDataDecompressed, localPos, wifiMinUploadSizeBytes, 0, CFG_WIFI_MIN_UPLOAD_SIZE_LEN);
        int wifiMinUploadSize = ByteUtil.bytesToInt(wifiMinUploadSizeBytes);
        cfgObject.setMinWifiUploadSize(wifiMinUploadSize);
    }

    private static void parseWifiMaxUploadSize(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] wifiMaxUploadSizeBytes = new byte[CFG_WIFI_MAX_UPLOAD_SIZE_LEN];
        System.arraycopy(cfgDataDecompressed, localPos, wifiMaxUploadSizeBytes, 0, CFG_WIFI_MAX_UPLOAD_SIZE_LEN);
        int wifiMaxUploadSize = ByteUtil.bytesToInt(wifiMaxUploadSizeBytes);
        cfgObject.setMaxWifiUploadSize(wifiMaxUploadSize);
    }

    private static void parseGprsMinUploadSize(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] gprsMinUploadSizeBytes = new byte[CFG_GPRS_MIN_UPLOAD_SIZE_LEN];
        System.arraycopy(cfgDataDecompressed, localPos, gprsMinUploadSizeBytes, 0, CFG_GPRS_MIN_UPLOAD_SIZE_LEN);
        int gprsMinUploadSize = ByteUtil.bytesToInt(gprsMinUploadSizeBytes);
        cfgObject.setMinGprsUploadSize(gprsMinUploadSize);
    }

    private static void parseGprsMaxUploadSize(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] gprsMaxUploadSizeBytes = new byte[CFG_GPRS_MAX_UPLOAD_SIZE_LEN];
        System.arraycopy(cfgDataDecompressed, localPos, gprsMaxUploadSizeBytes, 0, CFG_GPRS_MAX_UPLOAD_SIZE_LEN);
        int gprsMaxUploadSize = ByteUtil.bytesToInt(gprsMaxUploadSizeBytes);
        cfgObject.setMaxGprsUploadSize(gprsMaxUploadSize);
    }

    /**
     * One-byte field, read at offset 17 in the traced layout and stored with setMbMaxStore.
     */
    private static void parseMaxLocalStoreSize(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] maxLocalStoreSizeBytes = new byte[CFG_MAX_LOCAL_STORE_SIZE];
        System.arraycopy(cfgDataDecompressed, localPos, maxLocalStoreSizeBytes, 0, CFG_MAX_LOCAL_STORE_SIZE);
        int maxLocalStoreSize = ByteUtil.bytesToInt(maxLocalStoreSizeBytes);
        cfgObject.setMbMaxStore(maxLocalStoreSize);
    }

    /**
     * Two-byte field at offset 18 in the traced layout.
     */
    private static void parseDatabaseTableMaxNumber(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] databaseTableMaxNumberBytes = new byte[CFG_MAX_DATABASE_TABLE_COUNT];
        System.arraycopy(cfgDataDecompressed, localPos, databaseTableMaxNumberBytes, 0, CFG_MAX_DATABASE_TABLE_COUNT);
        int databaseTableMaxNumber = ByteUtil.bytesToInt(databaseTableMaxNumberBytes);
        cfgObject.setMaxTableNumber(databaseTableMaxNumber);
    }

    private static void parseAppEventCountWhenCheckUpload(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] appEventCountWhenCheckUploadBytes = new byte[CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD];
        System.arraycopy(cfgDataDecompressed, localPos, appEventCountWhenCheckUploadBytes, 0, CFG_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD);
        int appEventCountWhenCheckUpload = ByteUtil.bytesToInt(appEventCountWhenCheckUploadBytes);
        cfgObject.setAppEventCountWhenCheckUpload(appEventCountWhenCheckUpload);
    }

    /**
     * Last field, at offset 22; any bytes after offset 22 are never read.
     */
    private static void parseStatisticsActivityEnabled(byte[] cfgDataDecompressed, int localPos, CfgObject cfgObject) {
        byte[] enableStatisticsActivityBytes = new byte[CFG_ENABLE_STATISTICS_ACTIVITY];
        System.arraycopy(cfgDataDecompressed, localPos, enableStatisticsActivityBytes, 0, CFG_ENABLE_STATISTICS_ACTIVITY);
        int enableStatisticsActivity = ByteUtil.bytesToInt(enableStatisticsActivityBytes);
        cfgObject.setEnableStatisticsActivity(enableStatisticsActivity);
    }
}
