package com.zaltavia.statistics.business.manager;

import android.content.Context;
import android.database.Cursor;

import com.zaltavia.statistics.business.LocalPreferenceManager;
import com.zaltavia.statistics.business.ZaltaViaManager;
import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.MyDatabaseUtils;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Each record is the time in seconds (4 bytes), a type byte, the text's length in bytes (4 bytes)
 * and the text in UTF-8.
 */
public abstract class AbstractEventDataManager implements EventDataManager {

    private static final String TAG = "AbstractEventDataManager";

    /**
     * Takes the rows of getMaxCanUploadEventCursor in order while their records fit in maxSize
     * bytes, and saves the highest _id taken so that exactly these rows are deleted once sent. A
     * row that cannot be encoded is skipped.
     */
    @Override
    public void addEventData(Context context, EventDataInfos dataInfos, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Cursor cursor = null;
        short count = 0;
        String maxId = null;
        try {
            cursor = getMaxCanUploadEventCursor(context);
            if (MyDatabaseUtils.isCursorHasNoRecord(cursor)) {
                return;
            }
            while (cursor.moveToNext()) {
                byte[] piece = getAPieceOfEventData(cursor);
                if (Utils.isNull(piece)) {
                    continue;
                }
                if (baos.size() + piece.length > maxSize) {
                    break;
                }
                baos.write(piece);
                count++;
                maxId = MyDatabaseUtils.getStringColumValue(cursor, "_id");
            }
            dataInfos.setmEventDataArray(baos.toByteArray());
            dataInfos.setmEventCount(count);
            if (!Utils.isStringNull(maxId)) {
                LocalPreferenceManager preferenceManager = ZaltaViaManager.getInstance(context)
                        .getLocalPreferenceManager();
                saveMaxRecordId(maxId, preferenceManager);
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, LogUtils.getMethodName(), e);
        } finally {
            MyDatabaseUtils.closeCursor(cursor);
            Utils.closeIOStream(baos);
        }
    }

    protected void writeTime(ByteArrayOutputStream baos, int timeInSecond) throws IOException {
        baos.write(ByteUtil.intToByte(timeInSecond, 4));
    }

    protected void writeData(ByteArrayOutputStream baos, StringBuilder sb) throws IOException {
        byte[] data = sb.toString().getBytes("UTF-8");
        baos.write(ByteUtil.intToByte(data.length, 4));
        baos.write(data);
    }

    protected abstract byte[] getAPieceOfEventData(Cursor cursor);

    protected abstract Cursor getMaxCanUploadEventCursor(Context context);

    protected abstract void saveMaxRecordId(String maxId, LocalPreferenceManager preferenceManager);
}
