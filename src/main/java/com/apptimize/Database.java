/*
 * Keeps string settings in one SQLite table keyed by name. beginRead and beginWrite each open a
 * transaction and return a handle. Work done through a handle is kept only if finish or commit is
 * called before close, because ending a transaction that is not marked successful rolls it back.
 * Every begin needs a matching close, or the transaction stays open on that connection.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Persistent key/value store kept in an SQLite file, read and written in transactions,
 * so that all processes of the app see the same values.
 */
final class Database {
    private static final String TABLE = "settings";
    private static final String KEY_COLUMN = "key";
    private static final String VALUE_COLUMN = "value";
    private static final int VERSION = 1;

    private final SQLiteOpenHelper helper;

    Database(Context context, DatabaseType type, ThreadPoolExecutor executor) {
        this.helper = new SQLiteOpenHelper(context, type.getFileName(), null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The key is the primary key, so each key holds one row and a second put replaces
                // it.
                db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_COLUMN + " TEXT PRIMARY KEY NOT NULL, "
                        + VALUE_COLUMN + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Opens the file (creating it when missing), so that later transactions find it ready. */
    void load() {
        // getWritableDatabase runs onCreate on first open, so the table exists before the first
        // transaction.
        helper.getWritableDatabase();
    }

    StoreReader beginRead() {
        final SQLiteDatabase db = helper.getWritableDatabase();
        // Reads are grouped in a transaction so that a series of gets sees one consistent state.
        db.beginTransactionNonExclusive();
        return new StoreReader() {
            @Override
            public String get(String key) {
                Cursor cursor = db.query(TABLE, new String[]{VALUE_COLUMN}, KEY_COLUMN + " = ?",
                        new String[]{key}, null, null, null);
                try {
                    // Null both for a missing key and for a row whose value is null.
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finish() {
                db.setTransactionSuccessful();
            }

            @Override
            public void close() {
                db.endTransaction();
            }
        };
    }

    StoreWriter beginWrite() {
        final SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        return new StoreWriter() {
            @Override
            public void put(String key, String value) {
                ContentValues values = new ContentValues();
                values.put(KEY_COLUMN, key);
                values.put(VALUE_COLUMN, value);
                // CONFLICT_REPLACE deletes the old row with the same key and inserts the new one;
                // e.g. putting "a"="2" over "a"="1" leaves only "a"="2".
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            @Override
            public void remove(String key) {
                // Removing an absent key is not an error; it deletes nothing.
                db.delete(TABLE, KEY_COLUMN + " = ?", new String[]{key});
            }

            @Override
            public void commit() {
                // Only marks the transaction; the changes are written when close ends it.
                db.setTransactionSuccessful();
            }

            @Override
            public void close() {
                db.endTransaction();
            }
        };
    }
}
