/*
 * Supplies AbstractEventDataManager's three steps for app events: a cursor over the event table,
 * the encoding of one row into a record, and saving the highest _id taken through
 * LocalPreferenceManager. addEventData calls them in that order and closes the cursor itself.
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

public class AppEventDataManager extends AbstractEventDataManager {

    /**
     * Encodes one row as the time in seconds, the type byte 0x03, then the text
     * "event,event_id,event_label,session_id,param_map". Returns null if any step throws.
     */
    @Override
    protected byte[] getAPieceOfEventData(Cursor cursor) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            String eventId = MyDatabaseUtils.getStringColumValue(cursor, "event_id");
            String eventLabel = MyDatabaseUtils.getStringColumValue(cursor, "event_label");
            String session = MyDatabaseUtils.getStringColumValue(cursor, "session_id");
            String paramMap = MyDatabaseUtils.getStringColumValue(cursor, "param_map");
            // Milliseconds become seconds before the cast, so the value fits the 4-byte time
            // field; 1,700,000,000,000 ms gives 1,700,000,000.
            int timeInSecond = (int) Utils.changeMillisecondToSecond(MyDatabaseUtils
                    .getLongColumValue(cursor, "occur_time"));
            writeTime(baos, timeInSecond);
            // The record is time, type byte, then length and text, so these writes must keep this
            // order.
            writeDataType(baos);
            StringBuilder sb = new StringBuilder();
            sb.append("event");
            sb.append(",");
            sb.append(eventId);
            sb.append(",");
            sb.append(eventLabel);
            sb.append(",");
            sb.append(session);
            sb.append(",");
            sb.append(paramMap);
            // writeData prefixes the text's UTF-8 byte count, so a non-ASCII character counts two
            // to four bytes, not one.
            writeData(baos, sb);
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // toByteArray has already copied the bytes, so closing here does not affect the
            // returned array.
            Utils.closeIOStream(baos);
        }
    }

    private void writeDataType(ByteArrayOutputStream baos) throws IOException {
        byte datatype = 0x03;
        byte[] datatypeByte = new byte[1];
        datatypeByte[0] = datatype;
        baos.write(datatypeByte);
    }

    /**
     * Every row can be uploaded: an event is complete once stored. The caller closes the cursor.
     */
    @Override
    protected Cursor getMaxCanUploadEventCursor(Context context) {
        LogUtils.logd("AbstractEventDataManager", LogUtils.getMethodName() + "event");
        LocalDatabaseHelper dbHelper = LocalDatabaseHelper.getInstance(context);
        Uri eventUri = LocalDatabaseHelper.getEventUri();

        // Passing no selection returns every stored event.
        Cursor cursor = dbHelper.query(eventUri, null, null, null,
                null);
        return cursor;
    }

    @Override
    protected void saveMaxRecordId(String maxId, LocalPreferenceManager preferenceManager) {
        preferenceManager.setSavedMaxAppEventId(maxId);
    }
}
