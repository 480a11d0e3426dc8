/*
 * Keeps push notifications in one SQLite table, one row per AppNotification, with an autoincrement
 * id that records storage order. Callers insert notifications one at a time, read them all back
 * oldest first, or clear the table. SQLiteOpenHelper opens the database on the first read or write
 * and creates the table then.
 */
package com.obvalin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvalin.model.AppNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored push messages (SQLite table "notifications", one column per AppNotification field).
 */
public class NotificationOperations extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notifications";
    private static final String ID = "_id";
    private static final String JOB_TYPE_CODE = "job_type_code";
    private static final String FLAG = "flag";
    private static final String ADDRESS = "address";
    private static final String CUST_NAME = "cust_name";
    private static final String CREATION_TIME = "creation_time";

    /**
     * The helper receives the application context, so holding this object does not keep an
     * Activity alive.
     */
    public NotificationOperations(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Every data column is NOT NULL, so a notification with a null address or cust_name is not
        // stored: SQLiteDatabase.insert reports that constraint failure by returning -1, not by
        // throwing.
        database.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + JOB_TYPE_CODE + " INTEGER NOT NULL, " + FLAG + " INTEGER NOT NULL, " + ADDRESS + " TEXT NOT NULL, "
                + CUST_NAME + " TEXT NOT NULL, " + CREATION_TIME + " INTEGER NOT NULL)");
    }

    /**
     * Version 1 has no upgrade steps; this runs only if DATABASE_VERSION is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void insert(AppNotification notification) {
        ContentValues values = new ContentValues();
        values.put(JOB_TYPE_CODE, notification.job_type_code);
        values.put(FLAG, notification.flag);
        values.put(ADDRESS, notification.address);
        values.put(CUST_NAME, notification.cust_name);
        values.put(CREATION_TIME, notification.creation_time);
        // The id is left out of the values, so SQLite assigns the next one.
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Every stored notification in the order they were stored, oldest first.
     */
    public List<AppNotification> getAllNotifications() {
        List<AppNotification> notifications = new ArrayList<>();
        // try-with-resources closes the cursor even if a column lookup throws; sorting by the
        // autoincrement id gives insertion order.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, ID + " ASC")) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, and getColumnIndexOrThrow throws if one is
                // missing.
                notifications.add(new AppNotification(
                        cursor.getInt(cursor.getColumnIndexOrThrow(JOB_TYPE_CODE)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(FLAG)),
                        cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS)),
                        cursor.getString(cursor.getColumnIndexOrThrow(CUST_NAME)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(CREATION_TIME))));
            }
        }
        return notifications;
    }

    public void deleteAllNotifications() {
        // A null where clause deletes every row. The AUTOINCREMENT counter is not reset, so later
        // ids keep growing.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
