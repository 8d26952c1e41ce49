/*
 * Sends messages to Logcat under the tag "ZaltaVia_SDK." plus the caller's tag and, when file
 * logging is on, also appends a formatted line to a text file on external storage. File logging is
 * decided once in the static initializer: it is on only if the flag folder exists on mounted
 * storage when the class loads. Every level except info also depends on sEnableLog. getMethodName
 * builds a "thread-> method() " prefix that callers prepend to their messages.
 */
package com.zaltavia.statistics.util;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogUtils {
    private static final String TAG = "LogUtils";

    private static final String GLOBAL_TAG = "ZaltaVia_SDK";
    private static boolean sEnableLog = true;
    private static final String SAVELOG_FILE_NAME = "Statistics_SDK.txt";
    /**
     * The presence of a directory with this name on external storage is what turns file logging
     * on.
     */
    private static final String ENABLE_SAVELOG_FLAG_FOLDER = "Statistics_SDK_1234567890savelog";

    private static boolean sIsSaveLog = false;
    private static final String POINT = ".";

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");

    static {
        // Checked once at class initialization, so creating or deleting the folder later has no
        // effect until the class is loaded again.
        if (needSaveLogToSdcard()) {
            sIsSaveLog = true;
        }
    }

    private static boolean needSaveLogToSdcard() {
        boolean needSaveLog = false;
        if (!StorageUtils.isSdcardNotMounted()) {
            File saveLogFlagFile = null;
            String sdCardDir = StorageUtils.getExternalStorageDirectoryPath();
            // The folder name is appended directly to the returned path, with no separator added
            // here.
            saveLogFlagFile = new File(sdCardDir + ENABLE_SAVELOG_FLAG_FOLDER);
            needSaveLog = saveLogFlagFile.exists();
        }
        return needSaveLog;
    }

    public static void logi(String tag, String msg) {
        // Info messages skip the sEnableLog check and are always written to Logcat.
        android.util.Log.i(GLOBAL_TAG + POINT + tag, msg);
        saveLogIfNeeded(msg, tag, "i");
    }

    public static void logv(String tag, String msg) {
        if (sEnableLog) {
            android.util.Log.v(GLOBAL_TAG + POINT + tag, msg);
            // Level letters passed to the file line are "V", "D", "E", and lowercase "i" for info.
            saveLogIfNeeded(msg, tag, "V");
        }
    }

    public static void logd(String tag, String msg) {
        if (sEnableLog) {
            android.util.Log.d(GLOBAL_TAG + POINT + tag, msg);
            saveLogIfNeeded(msg, tag, "D");
        }
    }

    public static void loge(String tag, String msg) {
        if (sEnableLog) {
            android.util.Log.e(GLOBAL_TAG + POINT + tag, msg);
            saveLogIfNeeded(msg, tag, "E");
        }
    }

    public static void loge(String tag, String msg, Throwable e) {
        if (sEnableLog) {
            android.util.Log.e(GLOBAL_TAG + POINT + tag, msg, e);
            saveLogIfNeeded(msg, tag, "E");
        }
    }

    public static void saveToSDCard(String logInfo) throws Exception {
        if (!StorageUtils.isSdcardNotMounted()) {
            writeLogToFile(logInfo);
        }
    }

    private static void writeLogToFile(String logInfo) throws IOException {
        File logFile = null;
        RandomAccessFile rf = null;
        try {
            String sdCardDir = StorageUtils.getExternalStorageDirectoryPath();
            // The log file lives inside the flag folder; opening it in "rw" mode creates it if it
            // does not exist.
            logFile = new File(sdCardDir + File.separator + ENABLE_SAVELOG_FLAG_FOLDER, SAVELOG_FILE_NAME);
            rf = new RandomAccessFile(logFile, "rw");
            // Seeking to the current length makes each write an append.
            rf.seek(logFile.length());
            rf.write(logInfo.getBytes());
        } catch (Exception e) {
            // Write failures are printed and swallowed, so the caller's log call does not fail.
            e.printStackTrace();
        } finally {
            Utils.closeIOStream(rf);
        }
    }

    public static String getMethodName() {
        StringBuffer name = new StringBuffer();
        try {
            name.append(Thread.currentThread().getName());
            name.append("-> ");
            // Index 3 is read as the method to report; for a thread named "main" the result looks
            // like "main-> someMethod() ", with the trailing space so callers can concatenate text
            // directly.
            name.append(Thread.currentThread().getStackTrace()[3].getMethodName());
            name.append("()");
            name.append(" ");
        } catch (Exception e) {
            // If the stack is too short the exception is logged and whatever was appended so far
            // is returned.
            loge(TAG, e.getMessage());
        }
        return name.toString();
    }

    /**
     * As called from saveLogIfNeeded, logTag carries the message text and className carries the
     * tag, giving "[time][tag][level]message" followed by a newline.
     */
    private static String formatLog(String logTag, String className, String logLevel) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // SimpleDateFormat is not thread-safe, so the shared formatter is locked while formatting.
        synchronized (sFormatter) {
            sb.append(sFormatter.format(Calendar.getInstance().getTime()));   
        }
        sb.append("][");
        sb.append(className);
        sb.append("][");
        sb.append(logLevel);
        sb.append("]");
        sb.append(logTag);
        sb.append("\n");
        return sb.toString();
    }

    private static void saveLogIfNeeded(String logInfo, String className, String logLevel) {
        if (sIsSaveLog) {
            try {
                saveToSDCard(formatLog(logInfo, className, logLevel));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
