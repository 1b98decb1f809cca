/*
 * Supplies what the media tests share. Before each test, MediaProvider is installed afresh and the
 * application and its resolver are kept in fields. Helpers write small two-colour JPEGs under
 * external storage, insert them as media rows, tag them through TagManager, and drain the main
 * looper. Callers go picture, then add, then tag, since tagging needs the URI that add returns.
 */
package com.motorola.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.motorola.gallery.stubs.MediaProvider;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The media stand-in, installed afresh, and small pictures made for a test. */
abstract class MediaTestBase {
    Application mApp;
    ContentResolver mCr;

    @Before
    public void installMedia() {
        mApp = RuntimeEnvironment.getApplication();
        mCr = mApp.getContentResolver();
        MediaProvider.install();
    }

    /** A w x h JPEG under external storage, left half red and right half blue. */
    File picture(String path, int w, int h) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // Columns from w / 2 up are painted blue. For w 40 that is columns 20 to 39, leaving 0 to
        // 19 red; for an odd w such as 5, blue gets the extra column (2 to 4).
        for (int x = w / 2; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.setPixel(x, y, Color.BLUE);
            }
        }
        FileOutputStream out = new FileOutputStream(f);
        // Quality 95 keeps the halves near pure red and blue after JPEG loss, though tests still
        // compare colours by the nearest one rather than exactly.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f;
    }

    Uri add(File f) {
        return MediaProvider.add(mCr, f);
    }

    /** Adds f with some columns given rather than read from the file. */
    Uri add(File f, ContentValues given) {
        // DATA is always set to the file's path, replacing any value already in given.
        given.put(MediaStore.MediaColumns.DATA, f.getPath());
        // The table is chosen by file name alone: a name ending in .mp4 goes to video, anything
        // else to images.
        return mCr.insert(f.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, given);
    }

    /** Tags the item, as a finished tag edit leaves it. */
    ITag tag(String name, Uri... uris) {
        ITag tag = TagManager.instance().addTag(mCr, name);
        for (Uri u : uris) {
            TagManager.instance().attachTagToURIWithoutUpdateExif(mCr, tag, u);
        }
        return tag;
    }

    static void idle() {
        // Runs every task queued on the main looper, so results and toasts the activities posted
        // are in place before a test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
