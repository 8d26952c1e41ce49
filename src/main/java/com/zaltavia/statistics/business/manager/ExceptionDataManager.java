/*
 * Encodes stored error rows into upload byte records: the time from error_time, the type byte
 * 0x04, then message, repeat and short_hash_code joined by commas. Unlike the activity and session
 * managers, getMaxCanUploadEventCursor returns every error row, the newest included.
 * saveMaxRecordId stores the given id under the exception preference.
 */
package com.zaltavia.statistics.business.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.database.LocalDatabaseHelper;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.MyDatabaseUtils;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ExceptionDataManager extends AbstractEventDataManager{

    /**
     * Any exception while reading or writing returns null. Fields are joined with commas as they
     * are, without escaping; for example, message NPE, repeat 3 and hash ab12 give "NPE,3,ab12".
     */
    @Override
    protected byte[] getAPieceOfEventData(Cursor cursor) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            String message = MyDatabaseUtils.getStringColumValue(cursor,
                    "message");
            int timeInSecond = (int) Utils.changeMillisecondToSecond(MyDatabaseUtils
                    .getLongColumValue(cursor, "error_time"));
            int repeat = MyDatabaseUtils.getIntColumValue(cursor, "repeat");
            String shortHashCode = MyDatabaseUtils.getStringColumValue(cursor, "short_hash_code");
            // The time is written before the type byte and the text, which sets the record's byte
            // layout.
            writeTime(baos, timeInSecond);
            writeDataType(baos);
            StringBuilder sb = new StringBuilder();
            sb.append(message);
            sb.append(",");
            sb.append(repeat);
            sb.append(",");
            sb.append(shortHashCode);
            writeData(baos, sb);
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            Utils.closeIOStream(baos);
        }
    }

    /**
     * Tag byte 0x04 marks the record as exception data.
     */
    private void writeDataType(ByteArrayOutputStream baos) throws IOException {
        byte datatype = 0x04;
        byte[] datatypeByte = new byte[1];
        datatypeByte[0] = datatype;
        baos.write(datatypeByte);
    }

    @Override
    protected Cursor getMaxCanUploadEventCursor(Context context) {
        LogUtils.logd("AbstractEventDataManager", LogUtils.getMethodName() + "exception");
        LocalDatabaseHelper dbHelper = LocalDatabaseHelper.getInstance(context);
        Uri errorUri = LocalDatabaseHelper.getErrorUri();

        // No selection is applied and no row is held back; the cursor is returned open, and the
        // caller must close it.
        Cursor cursor = dbHelper.query(errorUri, null, null, null,
                null);
        return cursor;
    }

    @Override
    protected void saveMaxRecordId(String maxId,LocalPreferenceManager preferenceManager) {
        preferenceManager.setSavedMaxExceptionId(maxId);
    }

}
