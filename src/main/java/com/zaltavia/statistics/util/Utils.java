package com.zaltavia.statistics.util;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";
    private static final String TEST_ENVIRONMENT_FLAG_FOLDER = "Statistics_SDK_1234567890test";

    public static final boolean IS_GIONEE_ROM = !isStringNull(SystemPropUtils.getGioneeRomVersion(""));

    private static String sImei = "";

    public static boolean isStringNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void closeIOStream(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Whether time falls on the current calendar day.
     */
    public static boolean isDateToday(long time) {
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(time);
        return today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    public static long changeMillisecondToSecond(long millisecond) {
        return millisecond / 1000;
    }

    /**
     * The first length characters of str when it is longer.
     */
    public static String subStringIfNeeded(String str, int length) {
        if (str != null && str.length() > length) {
            return str.substring(0, length);
        }
        return str;
    }

    /**
     * The map as a JSON object.
     */
    public static String getProperStringFromMap(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /**
     * The throwable's full stack trace, causes included.
     */
    public static String getErrorInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    /**
     * The app's version name and a line break, put before an error's stack trace.
     */
    public static String getVersionInfo(Context context) {
        return PackageInfoUtils.getAppVersionName(context) + "\n";
    }

    @SuppressWarnings("deprecation")
    public static void setImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if (!isStringNull(deviceId)) {
                sImei = deviceId;
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, LogUtils.getMethodName() + e.toString());
        }
    }

    public static String getImei() {
        return sImei;
    }

    /**
     * True when the flag folder is on the sdcard, as LogUtils does for saving logs.
     */
    public static boolean isTestEnvironment() {
        if (StorageUtils.isSdcardNotMounted()) {
            return false;
        }
        return new File(StorageUtils.getExternalStorageDirectoryPath() + TEST_ENVIRONMENT_FLAG_FOLDER).exists();
    }

    /**
     * "mtk_multisim" or "qcom_multisim" on those dual-SIM platforms, otherwise "".
     */
    public static String getMultiSImSupportPlatform() {
        if ("1".equals(SystemPropUtils.get("ro.mediatek.gemini_support", ""))) {
            return "mtk_multisim";
        }
        String qcConfig = SystemPropUtils.get("persist.radio.multisim.config", "");
        if ("dsds".equals(qcConfig) || "dsda".equals(qcConfig)) {
            return "qcom_multisim";
        }
        return "";
    }

    /**
     * MTK keeps each slot's operator in its own property, the second with a ".2" suffix.
     */
    public static String getMtkOperatorForMutiSimCard(int slot) {
        String key = slot == 0 ? "gsm.sim.operator.numeric" : "gsm.sim.operator.numeric." + (slot + 1);
        return SystemPropUtils.get(key, "");
    }

    /**
     * Qualcomm keeps the operators of all slots in one property, separated by commas.
     */
    public static String getQcOperatorForMutiSimCard(int slot) {
        String[] operators = SystemPropUtils.get("gsm.sim.operator.numeric", "").split(",");
        return slot < operators.length ? operators[slot].trim() : "";
    }
}
