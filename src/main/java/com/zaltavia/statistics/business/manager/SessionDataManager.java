/*
 * Turns stored session rows into upload byte records and chooses which rows may be uploaded.
 * getMaxCanUploadEventCursor selects every session row except the newest, which is kept out of the
 * upload. getAPieceOfEventData encodes the row at the cursor's position as a time value from
 * start_time, the type byte 0x01 and a comma-separated text. saveMaxRecordId stores the given id
 * under the session preference.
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

public class SessionDataManager extends AbstractEventDataManager{

    /**
     * Any exception while reading columns or writing bytes returns null instead of a partial
     * record. For example, session abc, duration 120, is_launch 1, interval 5000 and is_connected
     * 1 give "session,abc,120,1,5000,1".
     */
    @Override
    protected byte[] getAPieceOfEventData(Cursor cursor) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // session_id is read straight from the cursor by column index, while the other columns
            // go through MyDatabaseUtils.
            String session = cursor.getString(cursor
                    .getColumnIndex("session_id"));
            int timeInSecond = (int) Utils.changeMillisecondToSecond(MyDatabaseUtils
                    .getLongColumValue(cursor, "start_time"));
            int duration = MyDatabaseUtils.getIntColumValue(cursor, "duration");
            int isLaunch = MyDatabaseUtils.getIntColumValue(cursor, "is_launch");
            long interval = MyDatabaseUtils.getLongColumValue(cursor, "interval");
            int isConnected = MyDatabaseUtils.getIntColumValue(cursor, "is_connected");
            // The time comes first, then the type byte, then the text; this order is the record
            // layout.
            writeTime(baos, timeInSecond);
            writeDataType(baos);
            StringBuilder sb = new StringBuilder();
            sb.append("session");
            sb.append(",");
            sb.append(session);
            sb.append(",");
            sb.append(duration);
            sb.append(",");
            sb.append(isLaunch);
            sb.append(",");
            sb.append(interval);
            sb.append(",");
            sb.append(isConnected);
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
     * Tag byte 0x01 marks the record as session data.
     */
    private void writeDataType(ByteArrayOutputStream baos) throws IOException {
        byte datatype = 0x01;
        byte[] datatypeByte = new byte[1];
        datatypeByte[0] = datatype;
        baos.write(datatypeByte);
    }

    /**
     * Returns null when the table is empty or has one row, so at least one row is always left
     * behind.
     */
    @Override
    protected Cursor getMaxCanUploadEventCursor(Context context) {
        LogUtils.logd("AbstractEventDataManager", LogUtils.getMethodName() + "session");
        LocalDatabaseHelper dbHelper = LocalDatabaseHelper.getInstance(context);
        Uri sessionUri = LocalDatabaseHelper.getSessionUri();

        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sessionUri, null, null, null,
                    null);
            if (MyDatabaseUtils.isCursorHasNoRecord(cursor)) {
                return null;
            }
            if (cursor.getCount() <= 1) {
                return null;
            }

            if (!cursor.moveToLast()) {
                return null;
            }
            // All records except the newest one can be uploaded
            int lowerBorder = MyDatabaseUtils.getIntColumValue(cursor, "_id");
            return dbHelper.query(sessionUri, null, "_id<= " + (lowerBorder - 1), null, null);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // This closes only the counting cursor; the cursor returned above is left open for the
            // caller.
            MyDatabaseUtils.closeCursor(cursor);
        }
    }

    /**
     * Each manager writes to its own preference, so session, activity and exception ids are kept
     * apart.
     */
    @Override
    protected void saveMaxRecordId(String maxId,LocalPreferenceManager preferenceManager) {
        preferenceManager.setSavedMaxSessionId(maxId);
    }

}
