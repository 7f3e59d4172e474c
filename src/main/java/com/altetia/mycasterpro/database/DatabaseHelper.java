/*
 * Owns the SQLite database file and its schema as a process-wide singleton, creating
 * tblCommonBroadcast and tblBroadcast on first open.
 */
package com.altetia.mycasterpro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Volatile, so the double-checked locking in getInstance sees a fully built helper. The
     * context from the first call is kept for every later one.
     */
    public volatile static DatabaseHelper instance;

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "myCasterPro2017.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        // In tblCommonBroadcast the id is TEXT and name is UNIQUE, so two entries with the same
        // non-null name make an insert fail.
        String query = "CREATE TABLE IF NOT EXISTS tblCommonBroadcast"
                + " (id TEXT PRIMARY KEY,"
                + "name TEXT UNIQUE,"
                + "stream_key TEXT, "
                + "urlserver TEXT, "
                + "username TEXT, "
                + "password TEXT"
                + ")";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS tblBroadcast"
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT UNIQUE,"
                + "urlserver TEXT, "
                + "username TEXT, "
                + "password TEXT"
                + ")";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        // Any change of schema version drops both tables and recreates them, discarding all stored
        // servers.
        db.execSQL("DROP TABLE IF EXISTS tblCommonBroadcast");
        db.execSQL("DROP TABLE IF EXISTS tblBroadcast");
        onCreate(db);
    }
}
