/*
 * Base activity for the address dialogs. It opens the address database in onCreate and closes it
 * in onDestroy, so subclasses may use mDbHelper between those two calls. queryID finds an address
 * by its exact name, for the add and edit dialogs.
 */
package com.motorola.gallery.WebUpload;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

public class AddrBaseActivity extends Activity {

    /**
     * Null until onCreate runs, so subclasses must call super.onCreate before using it.
     */
    WebUploadDbAdapter mDbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = new WebUploadDbAdapter(this);
        mDbHelper.open();
    }

    // Returns the row id of the matching address, -1 if none matches, -2 for an empty title.
    public long queryID(String title) {
        Cursor cursor;
        long id = -1;

        // An empty title returns before the database is queried.
        if (title.length() == 0) {
            id = -2;
            return id;
        }
        cursor = mDbHelper.fetchAllWebAddrs();
        try {
            startManagingCursor(cursor);
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                return id;
            }
            cursor.moveToFirst();
            String dbtitle;
            // Linear scan with case-sensitive equals; the first matching row wins, so rows named
            // a, b, a return the id of the first a.
            do {
                dbtitle = cursor.getString(cursor.getColumnIndex("name"));
                if (title.equals(dbtitle)) {
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    break;
                }
            } while (cursor.moveToNext());
        } catch (Exception ex) {
            // A failed lookup is only logged, so callers see it as the -1 no-match result.
            Log.e("AddrBaseActivity", ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    @Override
    protected void onDestroy() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        super.onDestroy();
    }
}
