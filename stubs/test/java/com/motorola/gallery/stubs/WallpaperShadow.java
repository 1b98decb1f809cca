package com.motorola.gallery.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the wallpaper service, test host code: Robolectric 4.18.1's own WallpaperManager
 * shadow needs a class that SDK 35 lacks. Use with @Config(shadows = WallpaperShadow.class); it
 * keeps the last bitmap set as the wallpaper.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {
    public static Bitmap sBitmap;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        // Only keeps an ARGB_8888 copy here, unlike Android, which sets the system wallpaper.
        sBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Resetter
    public static void reset() {
        sBitmap = null;
    }
}
