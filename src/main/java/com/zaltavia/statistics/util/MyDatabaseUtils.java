/*
 * Wraps ContentResolver queries and reads Cursor columns by name. getSimpleCursor puts the cursor
 * on its first row, so when there is a record the column getters can be called right away.
 */
package com.zaltavia.statistics.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class MyDatabaseUtils {

    /**
     * Queries every row of a content provider's Uri and moves to the first one.
     */
    public static Cursor getSimpleCursor(String uriString, Context context) {
        Cursor cursor = context.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
        if (cursor != null) {
            // On an empty cursor, moveToFirst returns false and the cursor stays before the first
            // row, so check isCursorHasRecords before reading.
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static String getStringColumValue(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for an unknown column name, and the getter then fails.
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static int getIntColumValue(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public static long getLongColumValue(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static void closeCursor(Cursor cursor) {
        Utils.closeCursor(cursor);
    }

    public static boolean isCursorHasNoRecord(Cursor cursor) {
        // A null cursor, which a provider may return, counts as having no record.
        return cursor == null || cursor.getCount() == 0;
    }

    public static boolean isCursorHasRecords(Cursor cursor) {
        return !isCursorHasNoRecord(cursor);
    }
}
