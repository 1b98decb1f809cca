/*
 * Serves the external images, video, tag and association tables from SQLite. Rows for pictures and
 * videos are filled from the files themselves through add and scan. Search suggestions list
 * matching tags and folders, and a scanner-volume row is set by insert and cleared by delete.
 * Triggers drop a medium's or tag's associations when it is deleted, and deleting a picture or
 * video also deletes its file. install must run first so the provider is registered and storage is
 * mounted before scan inserts through the resolver.
 */
package com.motorola.gallery.stubs;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Stand-in for the platform's media provider (authority "media"), which Robolectric lacks; test
 * host code, not part of the app. SQLite-backed: the external images and video tables, filled
 * from the real files (size, MIME type, dimensions, dates, EXIF orientation and place, folder
 * bucket); the tag and tag/media association tables of MediaStoreExt; the tag and folder search
 * suggestions; and the media scanner's volume. Deleting a picture or video deletes its file and
 * its tag associations. While external storage is not mounted its tables give no rows.
 * install() registers it and mounts external storage; scan(cr, folder) fills it from a folder.
 */
public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;
    private static final int TAGS = 5;
    private static final int TAG_ID = 6;
    private static final int ASSOCIATIONS = 7;
    private static final int SEARCH = 8;
    private static final int SCANNER = 9;

    /**
     * Only the external volume's media, tags, associations, search and scanner paths are matched,
     * so other URIs the platform's media provider serves, such as thumbnails or the internal
     * volume, throw IllegalArgumentException in this stub.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "external/images/media/#", IMAGE_ID);
        MATCHER.addURI(AUTHORITY, "external/video/media", VIDEOS);
        MATCHER.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "external/image/tags", TAGS);
        MATCHER.addURI(AUTHORITY, "external/image/tags/#", TAG_ID);
        MATCHER.addURI(AUTHORITY, "external/image/associations", ASSOCIATIONS);
        MATCHER.addURI(AUTHORITY, "external/image/search/" + SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH);
        MATCHER.addURI(AUTHORITY, "external/image/search/" + SearchManager.SUGGEST_URI_PATH_QUERY
                + "/*", SEARCH);
        MATCHER.addURI(AUTHORITY, "none/media_scanner", SCANNER);
    }

    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " _data TEXT, _size INTEGER, _display_name TEXT, title TEXT, mime_type TEXT,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
            + " bucket_id INTEGER, bucket_display_name TEXT, width INTEGER, height INTEGER,"
            + " latitude DOUBLE, longitude DOUBLE";

    private SQLiteOpenHelper mHelper;
    private String mScanningVolume;

    /** Registers the provider under "media" and mounts external storage. */
    public static MediaProvider install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(MediaProvider.class, AUTHORITY);
    }

    /**
     * Adds every picture and video under folder (hidden files and folders left out), as the
     * scanner does: the scanner volume reads "external" meanwhile. Returns the number added.
     */
    public static int scan(ContentResolver cr, File folder) {
        ContentValues volume = new ContentValues();
        volume.put(MediaStore.MEDIA_SCANNER_VOLUME, "external");
        cr.insert(MediaStore.getMediaScannerUri(), volume);
        int n = 0;
        try {
            ArrayList<File> dirs = new ArrayList<File>();
            dirs.add(folder);
            while (!dirs.isEmpty()) {
                File[] files = dirs.remove(0).listFiles();
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    if (f.getName().startsWith(".")) {
                        continue;
                    } else if (f.isDirectory()) {
                        dirs.add(f);
                    } else if (add(cr, f) != null) {
                        n++;
                    }
                }
            }
        } finally {
            cr.delete(MediaStore.getMediaScannerUri(), null, null);
        }
        return n;
    }

    /** Adds one picture or video file; returns its URI, or null for other files. */
    public static Uri add(ContentResolver cr, File file) {
        String mime = mimeType(file.getName());
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        if (mime.startsWith("image/")) {
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        } else if (mime.startsWith("video/")) {
            return cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }
        return null;
    }

    static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String[] map = {
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "bmp", "image/x-ms-bmp", "wbmp", "image/vnd.wap.wbmp", "webp", "image/webp",
            "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3g2", "video/3gpp2",
            "avi", "video/avi", "wmv", "video/x-ms-wmv",
        };
        for (int i = 0; i < map.length; i += 2) {
            if (map[i].equals(ext)) {
                return map[i + 1];
            }
        }
        return "";
    }

    @Override
    public boolean onCreate() {
        // A null database name makes SQLite keep the tables in memory, so every row is lost when
        // the provider goes away, unlike the platform's provider, which keeps its database on
        // disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ", orientation INTEGER)");
                db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ", duration INTEGER)");
                db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT)");
                db.execSQL("CREATE TABLE associations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " media_type INTEGER, media_id INTEGER, keyword_id INTEGER)");
                db.execSQL("CREATE TRIGGER images_cleanup DELETE ON images BEGIN DELETE FROM"
                        + " associations WHERE media_type=1 AND media_id=old._id; END");
                db.execSQL("CREATE TRIGGER video_cleanup DELETE ON video BEGIN DELETE FROM"
                        + " associations WHERE media_type=2 AND media_id=old._id; END");
                db.execSQL("CREATE TRIGGER tags_cleanup DELETE ON tags BEGIN DELETE FROM"
                        + " associations WHERE keyword_id=old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        };
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case IMAGES: case IMAGE_ID: return "images";
            case VIDEOS: case VIDEO_ID: return "video";
            case TAGS: case TAG_ID: return "tags";
            case ASSOCIATIONS: return "associations";
            default: return null;
        }
    }

    private static boolean isItem(int match) {
        return match == IMAGE_ID || match == VIDEO_ID || match == TAG_ID;
    }

    private static String where(Uri uri, int match, String selection) {
        return isItem(match) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, int match, String[] args) {
        return isItem(match) ? DatabaseUtils.appendSelectionArgs(args,
                new String[] { uri.getLastPathSegment() }) : args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == SEARCH) {
            String q = uri.getLastPathSegment();
            if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(q)) {
                q = args != null && args.length > 0 ? args[0] : "";
            }
            return suggestions(q);
        } else if (match == SCANNER) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
            if (mScanningVolume != null) {
                c.addRow(new Object[] { mScanningVolume });
            }
            return c;
        }
        String table = table(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        // Without the card the platform has no external database, so its tables give no rows.
        String where = where(uri, match, selection);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            where = DatabaseUtils.concatenateWhere(where, "0");
        }
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection,
                where, whereArgs(uri, match, args), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Tags and folders whose names hold q, as content://media/external/image/{tags,folders}/ID/NAME. */
    private Cursor suggestions(String q) {
        MatrixCursor result = new MatrixCursor(new String[] { "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA });
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String[] like = { "%" + q + "%" };
        int row = 0;
        Cursor c = db.rawQuery("SELECT _id, _data FROM tags WHERE _data LIKE ? ORDER BY _data",
                like);
        while (c.moveToNext()) {
            result.addRow(new Object[] { row++, c.getString(1),
                    "content://media/external/image/tags/" + c.getLong(0) + "/" + c.getString(1) });
        }
        c.close();
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        c = db.rawQuery("SELECT bucket_id, bucket_display_name FROM images"
                + " WHERE bucket_display_name LIKE ? UNION SELECT bucket_id, bucket_display_name"
                + " FROM video WHERE bucket_display_name LIKE ? ORDER BY 2",
                new String[] { like[0], like[0] });
        while (c.moveToNext()) {
            if (seen.add(c.getString(0))) {
                result.addRow(new Object[] { row++, c.getString(1),
                        "content://media/external/image/folders/" + c.getString(0) + "/"
                        + c.getString(1) });
            }
        }
        c.close();
        return result;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == IMAGE_ID || match == VIDEO_ID) {
            Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        return match == IMAGES ? "vnd.android.cursor.dir/image"
                : match == VIDEOS ? "vnd.android.cursor.dir/video" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match == SCANNER) {
            mScanningVolume = values.getAsString(MediaStore.MEDIA_SCANNER_VOLUME);
            return uri;
        }
        String table = table(match);
        if (table == null || isItem(match)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues v = values;
        if (match == IMAGES || match == VIDEOS) {
            v = fromFile(new File(values.getAsString(MediaStore.MediaColumns.DATA)),
                    match == IMAGES);
            v.putAll(values);
        }
        long id = mHelper.getWritableDatabase().insert(table, null, v);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The columns the platform's scanner reads from a file. */
    private static ContentValues fromFile(File f, boolean image) {
        ContentValues v = new ContentValues();
        String name = f.getName();
        File dir = f.getAbsoluteFile().getParentFile();
        v.put("_size", f.length());
        v.put("_display_name", name);
        v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("mime_type", mimeType(name));
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("datetaken", f.lastModified());
        v.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
        v.put("bucket_display_name", dir.getName());
        if (image) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            v.put("width", Math.max(o.outWidth, 0));
            v.put("height", Math.max(o.outHeight, 0));
            v.put("orientation", 0);
            if ("image/jpeg".equals(mimeType(name))) {
                readExif(f, v);
            }
        } else {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(f.getPath());
                v.put("width", toInt(r.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                v.put("height", toInt(r.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                v.put("duration", toInt(r.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (RuntimeException e) {
                // not a stream the retriever reads: size and length stay unknown
            } finally {
                try {
                    r.release();
                } catch (Exception e) {
                    // nothing held
                }
            }
        }
        return v;
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void readExif(File f, ContentValues v) {
        try {
            ExifInterface exif = new ExifInterface(f.getPath());
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            v.put("orientation", o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken == null) {
                taken = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (taken != null) {
                Date d = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                        .parse(taken, new ParsePosition(0));
                if (d != null) {
                    v.put("datetaken", d.getTime());
                }
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                v.put("latitude", latLong[0]);
                v.put("longitude", latLong[1]);
            }
        } catch (Exception e) {
            // unreadable EXIF: the file's own values stay
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = MATCHER.match(uri);
        String table = table(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int n = mHelper.getWritableDatabase().update(table, values,
                where(uri, match, selection), whereArgs(uri, match, args));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int match = MATCHER.match(uri);
        if (match == SCANNER) {
            mScanningVolume = null;
            return 1;
        }
        String table = table(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, match, selection);
        String[] whereArgs = whereArgs(uri, match, args);
        if (match == IMAGES || match == IMAGE_ID || match == VIDEOS || match == VIDEO_ID) {
            Cursor c = db.query(table, new String[] { "_data" }, where, whereArgs, null, null,
                    null);
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
            c.close();
        }
        int n = db.delete(table, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }
}
