/*
 * Asks this app's own picker, once and only on first creation, for a picture cropped to the
 * screen's proportions and size. The picker writes the crop to a private file. onActivityResult
 * then decodes that file, sets it as the wallpaper, deletes the file whatever the result was, and
 * finishes, so the activity never shows content of its own.
 */
package com.motorola.gallery;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Sets the wallpaper: asks the gallery's picker for a picture cropped at the screen's size, then
 * hands the crop to WallpaperManager.
 */
public class Wallpaper extends Activity {

    /**
     * Request code that onActivityResult checks before it reads the crop file.
     */
    private static final int PICK_WALLPAPER = 1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // After a restart the picker is still open and its result comes back to this instance.
        if (icicle != null) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The gallery's own picker (ImageGallery) answers it.
        intent.setPackage(getPackageName());
        intent.putExtra("crop", "true");
        // Aspect and output both take the display size, so a 480 by 854 screen asks for a 480:854
        // crop scaled to exactly 480 by 854 pixels.
        intent.putExtra("aspectX", dm.widthPixels);
        intent.putExtra("aspectY", dm.heightPixels);
        intent.putExtra("outputX", dm.widthPixels);
        intent.putExtra("outputY", dm.heightPixels);
        // A screen-sized bitmap is too large for an intent, so the crop comes back in a file.
        intent.putExtra("output", Uri.fromFile(cropFile()));
        startActivityForResult(intent, PICK_WALLPAPER);
    }

    /**
     * The request and the result both use this same path in the app's private files directory, and
     * they must agree or the decode finds nothing.
     */
    private File cropFile() {
        return getFileStreamPath("wallpaper-crop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_WALLPAPER && resultCode == RESULT_OK) {
            // decodeFile yields null when the picker wrote no file or an undecodable one, and then
            // no wallpaper is set.
            Bitmap bitmap = BitmapFactory.decodeFile(cropFile().getPath());
            if (bitmap != null) {
                try {
                    WallpaperManager.getInstance(this).setBitmap(bitmap);
                    Toast.makeText(this, getResources().getString(R.string.wallpaper_set), 5000)
                            .show();
                } catch (IOException e) {
                    GLog.e("Wallpaper", "cannot set the wallpaper", e);
                }
                // Reached whether or not setBitmap threw, since the catch only logs.
                bitmap.recycle();
            }
        }
        // Runs on cancel too, so a later run never reads a stale crop.
        cropFile().delete();
        finish();
    }
}
