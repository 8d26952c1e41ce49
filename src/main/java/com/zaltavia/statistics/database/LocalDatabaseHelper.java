/*
 * Keeps one process-wide SQLite helper for the four statistics tables and sends each query,
 * insert, update and delete to the table named by the first path segment of a content Uri.
 * getInstance builds the helper on its first call from the application context, so later callers
 * share it whatever Context they pass. onCreate creates the tables the first time the database
 * file is opened, and onUpgrade does nothing.
 */
package com.zaltavia.statistics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

/**
 * The statistics tables, each addressed by its Uri. A row's Uri is its table's Uri with "/<_id>"
 * appended.
 */
public class LocalDatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "LocalDatabaseHelper";
    private static final String DATABASE_NAME = "zaltavia_statistics.db";
    private static final int DATABASE_VERSION = 1;
    private static final String AUTHORITY = "com.zaltavia.statistics";

    private static final String TABLE_SESSION = "session";
    private static final String TABLE_ACTIVITY = "activity";
    private static final String TABLE_EVENT = "event";
    private static final String TABLE_ERROR = "error";

    /**
     * Each Uri has the authority and exactly one path segment, the table name, which getTableName
     * reads back; EVENT_URI, for example, has the path segments ["event"].
     */
    private static final Uri SESSION_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SESSION);
    private static final Uri ACTIVITY_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ACTIVITY);
    private static final Uri EVENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_EVENT);
    private static final Uri ERROR_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ERROR);

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static LocalDatabaseHelper sInstance;

    private LocalDatabaseHelper(Context context) {
        // Using the application context keeps the long-lived singleton from holding on to an
        // Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads racing on the first call still end up with a single helper.
     */
    public static synchronized LocalDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalDatabaseHelper(context);
        }
        return sInstance;
    }

    public static Uri getSessionUri() {
        return SESSION_URI;
    }

    public static Uri getActivityUri() {
        return ACTIVITY_URI;
    }

    public static Uri getEventUri() {
        return EVENT_URI;
    }

    public static Uri getErrorUri() {
        return ERROR_URI;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table gets an autoincrement _id, which delete matches for a row Uri; times are
        // INTEGER columns, and session_id is TEXT in session, activity and event, so their rows
        // can be matched by it.
        db.execSQL("CREATE TABLE " + TABLE_SESSION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " session_id TEXT, start_time INTEGER, duration INTEGER, is_launch INTEGER,"
                + " interval INTEGER, is_connected INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_ACTIVITY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, start_time INTEGER, duration INTEGER, session_id TEXT, refer TEXT,"
                + " realtime INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_EVENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " event_id TEXT, event_label TEXT, session_id TEXT, occur_time INTEGER,"
                + " param_map TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_ERROR + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " error_time INTEGER, message TEXT, repeat INTEGER, short_hash_code TEXT)");
    }

    /**
     * Empty, so raising DATABASE_VERSION without adding code here leaves the existing tables as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Reads from the readable database and never groups: groupBy and having are always null.
        return getReadableDatabase().query(getTableName(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    public long insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the row cannot be inserted.
        return getWritableDatabase().insert(getTableName(uri), null, values);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns how many rows matched the selection and were changed.
        return getWritableDatabase().update(getTableName(uri), values, selection, selectionArgs);
    }

    /**
     * On a row's Uri only that row is deleted and the selection is ignored.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1) {
            return getWritableDatabase().delete(getTableName(uri), "_id=?",
                    new String[]{segments.get(1)});
        }
        return getWritableDatabase().delete(getTableName(uri), selection, selectionArgs);
    }

    private String getTableName(Uri uri) {
        // The Uri needs at least one path segment; with an empty path, get(0) throws
        // IndexOutOfBoundsException.
        return uri.getPathSegments().get(0);
    }
}
