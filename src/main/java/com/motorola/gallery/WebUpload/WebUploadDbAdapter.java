/*
 * Keeps a list of upload addresses in the SQLite file webupload.db, in one table of autoincrement
 * ids and non-null names. Callers must call open() before any query or change, since only open()
 * sets mDb, and call close() when done. Every row operation goes straight to mDb.
 */
package com.motorola.gallery.WebUpload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored upload addresses: one table of rows (_id, name), where name holds the address.
 */
public class WebUploadDbAdapter {
    private static final String DATABASE_NAME = "webupload.db";
    private static final String TABLE = "webaddrs";
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    /**
     * Both stay null until open(), and the helper creates the table the first time the database is
     * opened.
     */
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT stops the ids of deleted rows from being reused, and NOT NULL makes an
            // insert of a null name fail.
            db.execSQL("CREATE TABLE " + TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public WebUploadDbAdapter(Context ctx) {
        mCtx = ctx;
    }

    public WebUploadDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /** Rows in insertion order; column 0 is _id. */
    public Cursor fetchAllWebAddrs() {
        // The caller owns the returned cursor and must close it.
        return mDb.query(TABLE, new String[] {"_id", "name"}, null, null, null, null, "_id");
    }

    public long createWebAddr(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Gives the new row id, or -1 when the insert fails, for example on a null name.
        return mDb.insert(TABLE, null, values);
    }

    public boolean updateWebAddr(long rowId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // The id is bound as an argument, and the result is true only when a row with that id
        // existed.
        return mDb.update(TABLE, values, "_id=?", new String[] {String.valueOf(rowId)}) > 0;
    }

    public boolean deleteWebAddr(long rowId) {
        return mDb.delete(TABLE, "_id=?", new String[] {String.valueOf(rowId)}) > 0;
    }
}
