/*
 * Reads and writes rows of tblCommonBroadcast through the shared DatabaseHelper singleton.
 * getCommonBroadcast returns a ListItem, filled from the row when one matches.
 * updateCommonBroadcast acts as an upsert: it tries an UPDATE on the id and falls back to
 * insertCommonBroadcast when no row changed.
 */
package com.altetia.mycasterpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altetia.mycaster.free.AppApplication;
import com.altetia.mycasterpro.model.ListItem;

public class BroadcastRepository {
    private DatabaseHelper dbHelper;
    private static String TAG = "VideoDataSource";
    private Object lock = new Object();
    private Object secondLock = new Object();

    public BroadcastRepository(Context context) {
        // The helper is opened with AppApplication's context; the context argument is not read.
        dbHelper = DatabaseHelper.getInstance(AppApplication.getAppContext());
    }

    public long insertCommonBroadcast(ListItem broadcast) {
        Log.d(TAG, "insertCommonBroadCast: " + broadcast.getStreamKey());
        ContentValues values = new ContentValues();
        values.put("id", broadcast.getId());
        values.put("name", broadcast.getName());
        values.put("password", broadcast.getPassword());
        values.put("username", broadcast.getUsername());
        values.put("urlserver", broadcast.getUrlServer());
        values.put("stream_key", broadcast.getStreamKey());
        long id = -1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            try {
                // insertOrThrow raises on constraint conflicts, such as a duplicate id or name,
                // and the catch turns that into a result of -1.
                id = db.insertOrThrow("tblCommonBroadcast", null, values);
            } catch (SQLiteConstraintException e) {
            }
        }
        return id;
    }

    public ListItem getCommonBroadcast(String id) {
        ListItem broadcast = new ListItem();
        // Integer.valueOf throws NumberFormatException for a non-numeric id before any query runs.
        // The id is set first, so an unmatched lookup still returns an item carrying it.
        broadcast.setId(Integer.valueOf(id));

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id,name,urlserver,username,password,stream_key FROM tblCommonBroadcast WHERE id =" + id, null);
        // Only the first matching row is read, and columns are taken by their position in the
        // SELECT list above.
        if (cursor.moveToFirst()) {
            broadcast.setId(cursor.getInt(0));

            Log.e(TAG, "url : " + cursor.getString(2));

            broadcast.setName(cursor.getString(1));

            broadcast.setUrlServer(cursor.getString(2));

            broadcast.setUsername(cursor.getString(3));

            broadcast.setPassword(cursor.getString(4));

            broadcast.setStreamKey(cursor.getString(5));
        }
        cursor.close();
        return broadcast;
    }

    public long updateCommonBroadcast(ListItem broadcast) {
        long count = 0;
        ContentValues values = new ContentValues();
        values.put("name", broadcast.getName());
        values.put("password", broadcast.getPassword());
        values.put("urlserver", broadcast.getUrlServer());
        values.put("username", broadcast.getUsername());
        values.put("stream_key", broadcast.getStreamKey());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String where = "id = ? ";
        String[] selectionArgs = {String.valueOf(broadcast.getId())};
        count = db.update("tblCommonBroadcast", values, where, selectionArgs);
        // When the id matches no row, the result is the insert's row id, or -1 on conflict. A
        // successful update always returns 1, whatever the number of changed rows.
        if (count <= 0) {
            return insertCommonBroadcast(broadcast);
        }
        return 1;
    }
}
