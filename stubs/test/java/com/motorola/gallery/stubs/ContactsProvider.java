/*
 * Serves contacts and e-mail rows from an in-memory SQLite database and matches only three URIs.
 * Insert fills the contacts or data table. Query reads contacts, or an e-mail view joined to
 * display names and filtered by the last path segment.
 */
package com.motorola.gallery.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the host's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: an in-memory SQLite database answering only the queries the app makes (contacts' display
 * names, e-mail addresses filtered by a typed prefix) and the inserts that fill it (a contact with
 * display_name; an e-mail with contact_id and data1). Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int EMAILS = 2;
    private static final int EMAILS_FILTER = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
                db.execSQL("CREATE VIEW emails AS SELECT data._id AS _id, contact_id, display_name,"
                        + " data1 FROM data JOIN contacts ON contacts._id = contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case EMAILS_FILTER:
                String prefix = uri.getLastPathSegment();
                return db.query("emails", projection,
                        "display_name LIKE ? || '%' OR display_name LIKE '% ' || ? || '%'"
                                + " OR data1 LIKE ? || '%'",
                        new String[] {prefix, prefix, prefix}, null, null, "display_name");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CONTACTS && match != EMAILS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(match == CONTACTS ? "contacts" : "data", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws in this stub, whereas the platform's contacts provider updates rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws in this stub, whereas the platform's contacts provider deletes rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike the platform's provider, which returns
        // MIME types for its URIs.
        return null;
    }
}
