/*
 * Turns stored activity rows into upload byte records and chooses which rows may be uploaded.
 * getMaxCanUploadEventCursor selects every activity row except the newest. getAPieceOfEventData
 * encodes the row at the cursor's position as a time value, the type byte 0x02 and a
 * comma-separated text. saveMaxRecordId stores the given id under the activity preference.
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

public class ActivityDataManager extends AbstractEventDataManager {

    /**
     * All six columns are read before anything is written, and any exception returns null instead
     * of a partial record. For example, name Main, duration 30, session abc, refer Home and
     * realtime 42 give the text "activity,Main,30,abc,Home,42"; a null refer is appended as
     * "null".
     */
    @Override
    protected byte[] getAPieceOfEventData(Cursor cursor) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            String action = MyDatabaseUtils.getStringColumValue(cursor, "name");
            int timeInSecond = (int) Utils.changeMillisecondToSecond(MyDatabaseUtils
                    .getLongColumValue(cursor, "start_time"));
            int duration = MyDatabaseUtils.getIntColumValue(cursor, "duration");
            String refer = MyDatabaseUtils.getStringColumValue(cursor, "refer");
            String session = MyDatabaseUtils.getStringColumValue(cursor, "session_id");
            long realTimestamp = MyDatabaseUtils.getLongColumValue(cursor, "realtime");
            // This order fixes the byte layout: the time comes first, then the type byte, then the
            // text.
            writeTime(baos, timeInSecond);
            writeDataType(baos);
            StringBuilder sb = new StringBuilder();
            sb.append("activity");
            sb.append(",");
            sb.append(action);
            sb.append(",");
            sb.append(duration);
            sb.append(",");
            sb.append(session);
            sb.append(",");
            sb.append(refer);
            sb.append(",");
            sb.append(realTimestamp);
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
     * Writes the single tag byte 0x02, which marks the record as activity data.
     */
    protected void writeDataType(ByteArrayOutputStream baos) throws IOException {
        byte datatype = 0x02;
        byte[] datatypeByte = new byte[1];
        datatypeByte[0] = datatype;
        baos.write(datatypeByte);
    }

    /**
     * Returns null for zero or one row, so the newest row is always held back.
     */
    @Override
    protected Cursor getMaxCanUploadEventCursor(Context context) {
        LogUtils.logd("AbstractEventDataManager", LogUtils.getMethodName() + "activity");
        LocalDatabaseHelper dbHelper = LocalDatabaseHelper.getInstance(context);
        Uri activityUri = LocalDatabaseHelper.getActivityUri();

        Cursor cursor = null;
        try {
            cursor = dbHelper.query(activityUri, null, null, null,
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
            return dbHelper.query(activityUri, null, "_id<= " + (lowerBorder - 1), null, null);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Only the counting cursor is closed here; the cursor returned above stays open for
            // the caller to close.
            MyDatabaseUtils.closeCursor(cursor);
        }
    }

    @Override
    protected void saveMaxRecordId(String maxId,LocalPreferenceManager preferenceManager) {
        preferenceManager.setSavedMaxActivityId(maxId);
    }

}
