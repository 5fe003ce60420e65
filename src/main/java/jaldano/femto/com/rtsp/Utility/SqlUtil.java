/*
 * Keeps one process-wide instance holding a SQLiteOpenHelper for photo.db, whose table has an
 * autoincrement id and a unique path column. initSql binds the helper to the application context,
 * and getDb throws until then. Every insert, delete and query goes through getDb, which opens or
 * reuses the writable database. queryFileData returns the rows keyed by path, so the album screen
 * can match each file it finds on disk.
 */
package jaldano.femto.com.rtsp.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The album database: one row per recorded video, keyed by its path. initSql must run once before
 * the other methods (MainActivity and the album screen call it; later calls with the same
 * application do nothing).
 */
public class SqlUtil {
    private static final String TAG = "SqlUtil";
    private static final String DB_NAME = "photo.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "photo";

    /**
     * volatile so the double-checked locking in getIns hands other threads a fully built instance.
     */
    private static volatile SqlUtil mIns;
    private SQLiteOpenHelper mHelper;
    private Context mAppContext;

    public static SqlUtil getIns() {
        if (mIns == null) {
            synchronized (SqlUtil.class) {
                if (mIns == null) {
                    mIns = new SqlUtil();
                }
            }
        }
        return mIns;
    }

    /**
     * Synchronized together with getDb, so a helper being replaced is never handed out half set.
     */
    public synchronized void initSql(Context context) {
        Context appContext = context.getApplicationContext();
        // Application contexts are compared by identity: the same application reuses the helper,
        // while a different one closes the old helper first.
        if (mHelper != null && appContext == mAppContext) {
            return;
        }
        if (mHelper != null) {
            mHelper.close();
        }
        mAppContext = appContext;
        // onCreate runs only when the database file is first made; onUpgrade is not called while
        // DB_VERSION stays 1.
        mHelper = new SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE photoUrl lets insertFileData replace, rather than duplicate, a row
                // for the same path.
                db.execSQL("CREATE TABLE " + TABLE + " (photoid INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "photoUrl TEXT UNIQUE, photodate TEXT, content TEXT, filename TEXT, isVisible TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private synchronized SQLiteDatabase getDb() {
        if (mHelper == null) {
            throw new IllegalStateException(TAG + ": initSql(Context) has not been called");
        }
        return mHelper.getWritableDatabase();
    }

    /**
     * Stores a recorded video with its length in whole seconds, replacing any row for the same
     * path. Returns the row id, or -1 when nothing was stored (null path or insert failure).
     */
    public long insertFileData(String path, String duration) {
        if (path == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("photoUrl", path);
        values.put("photodate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        values.put("content", duration);
        values.put("filename", new File(path).getName());
        values.put("isVisible", "YES");
        // REPLACE deletes the old row for the path and inserts a new one, so re-inserting a path
        // gives it a new id.
        return getDb().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the row (by id, or by url when the id is not a number) and deletes the file at url.
     * Returns true when a row or the file was removed.
     */
    public boolean deletePhoto(String photoid, String photoUrl) {
        int rows;
        try {
            // Parsing only decides the branch; the string itself is bound. "-1" parses and goes by
            // id, while null or "abc" falls back to the url.
            Integer.parseInt(photoid);
            rows = getDb().delete(TABLE, "photoid = ?", new String[]{photoid});
        } catch (NumberFormatException e) {
            rows = photoUrl == null ? 0 : getDb().delete(TABLE, "photoUrl = ?", new String[]{photoUrl});
        }
        // The file is deleted even when no row matched, so files that never had a row can still be
        // removed.
        boolean fileDeleted = photoUrl != null && new File(photoUrl).delete();
        return rows > 0 || fileDeleted;
    }

    /**
     * Returns every row as photoUrl → {photoid, content}.
     */
    public Map<String, String[]> queryFileData() {
        Map<String, String[]> result = new HashMap<>();
        try (Cursor cursor = getDb().query(TABLE, new String[]{"photoid", "photoUrl", "content"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Columns come back in the order requested: 0 is photoid, 1 photoUrl, 2 content.
                result.put(cursor.getString(1), new String[]{cursor.getString(0), cursor.getString(2)});
            }
        }
        return result;
    }
}
