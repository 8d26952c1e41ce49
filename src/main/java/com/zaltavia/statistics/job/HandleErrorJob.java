/*
 * Background job that records a Throwable in the error table and merges repeats. It builds a key
 * string from the app version plus the error text, with the text cut to its first 5000 bytes. That
 * string is Base64-encoded and then hashed with MD5Utils. A row whose short_hash_code equals the
 * hash gets its repeat count raised by one; otherwise a new ErrorReportEvent with count 1 is
 * inserted through DataManager. Any exception during this is logged and swallowed, and the cursor
 * is closed in the finally block.
 */
package com.zaltavia.statistics.job;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.business.events.ErrorReportEvent;
import com.zaltavia.statistics.database.LocalDatabaseHelper;
import com.zaltavia.statistics.util.Base64;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.MD5Utils;
import com.zaltavia.statistics.util.MyDatabaseUtils;
import com.zaltavia.statistics.util.Utils;

public class HandleErrorJob extends Job {

    private Throwable mThrowable;
    private Context mContext;
    private DataManager mDataManager;
    private long mOccurTime;
    private static final String TAG = "HandleErrorJob";

    public HandleErrorJob(Context context, Throwable ex, long occurTime) {
        mContext = context;
        mThrowable = ex;
        mDataManager = ZaltaViaManager.getInstance(mContext).getDataManager();
        mOccurTime = occurTime;
    }

    private boolean needSubErrorInfo(byte[] errerInfoBytes) {
        // The limit counts bytes in the platform default encoding, not characters.
        int maxErrorInfoLength = 5000;
        return errerInfoBytes.length > maxErrorInfoLength;
    }

    private String subErrorInfo(byte[] errerInfoBytes) {
        int maxErrorInfoLength = 5000;
        byte[] tmpErrorInfoBytes = new byte[maxErrorInfoLength];
        // Called only when the array is longer than 5000, so copying the first 5000 bytes never
        // runs past its end.
        System.arraycopy(errerInfoBytes, 0, tmpErrorInfoBytes, 0, maxErrorInfoLength);
        String errorinfo = new String(tmpErrorInfoBytes);

        return errorinfo;
    }

    @Override
    public void runTask() {

        LocalDatabaseHelper localDatabaseHelper = LocalDatabaseHelper.getInstance(mContext);

        Cursor cursor = null;
        try {
            String messageEncodeString = getExceptionEncodeString();
            // The hash is taken over the encoded string, which includes the version, so the same
            // trace under a different app version is counted as a separate error.
            String md5code = MD5Utils.getMD5String(messageEncodeString);

            cursor = getTheSameExceptionCursor(localDatabaseHelper, md5code);

            if (isNewException(cursor, md5code)) {

                insertNewException(messageEncodeString, md5code);
            } else {

                updateExceptionRepeatTimes(localDatabaseHelper, cursor, md5code);
            }

        } catch (Exception e) {
            LogUtils.loge(TAG, "", e);
        } finally {
            Utils.closeCursor(cursor);
        }

    }

    private String getExceptionEncodeString() {
        String errorinfo = Utils.getErrorInfo(mThrowable);

        byte[] errerInfoBytes = errorinfo.getBytes();

        if (needSubErrorInfo(errerInfoBytes)) {
            errorinfo = subErrorInfo(errerInfoBytes);
        }

        String messageEncodeString = getExceptionEncodeString(errorinfo);

        return messageEncodeString;
    }

    private String getExceptionEncodeString(String errorinfo) {

        String version = Utils.getVersionInfo(mContext);

        // The version text is placed directly before the error text, with no separator.
        String message = version + errorinfo;

        String messageEncodeString = Base64.encode(message);

        return messageEncodeString;
    }

    private void updateExceptionRepeatTimes(LocalDatabaseHelper localDatabaseHelper, Cursor cursor, String md5code) {
        // Only the first matching row is read, and its repeat value plus one is written to every
        // row with that hash; for example, 3 becomes 4.
        if (cursor.moveToFirst()) {

            int repeat = cursor.getInt(cursor.getColumnIndex("repeat"));
            ContentValues values = new ContentValues();

            LogUtils.logd(TAG, LogUtils.getMethodName() + "repeat:" + repeat);

            values.put("repeat", repeat + 1);
            localDatabaseHelper.update(LocalDatabaseHelper.getErrorUri(), values,
                    "short_hash_code='" + md5code + "'", null);
        }
    }

    private void insertNewException(String messageEncodeString, String md5code) {

        ErrorReportEvent errorReportEvent =
                new ErrorReportEvent(mOccurTime, messageEncodeString, 1, md5code);
        mDataManager.insertOneErrorReport(mContext, errorReportEvent);
    }

    private boolean isNewException(Cursor cursor, String md5code) {
        // A cursor with no rows means no error with this hash has been stored yet.
        return !MyDatabaseUtils.isCursorHasRecords(cursor);
    }

    private Cursor getTheSameExceptionCursor(LocalDatabaseHelper localDatabaseHelper, String md5code) {
        Cursor cursor = localDatabaseHelper.query(LocalDatabaseHelper.getErrorUri(),
                null, "short_hash_code='" + md5code + "'", null, null);
        return cursor;
    }

    @Override
    protected void releaseResource() {
        mContext = null;
        mThrowable = null;
        mDataManager = null;
    }

}
