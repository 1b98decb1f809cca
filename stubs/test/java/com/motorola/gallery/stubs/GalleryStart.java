/*
 * Runs the app under Robolectric. It registers the media and contacts providers, copies a media
 * folder onto mounted external storage and scans it, stores the start category, and then starts
 * the launcher activity. It follows each activity the app starts next, up to ten screens. Each
 * screen is settled by idling the main looper, then printed as its visible views and listed items
 * and saved as a PNG screenshot. An intent aimed outside the app's package ends the loop.
 */
package com.motorola.gallery.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.gallery.ImageManager;
import com.motorola.gallery.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The program's start under Robolectric; host code, not a test (its name keeps it out of a plain
 * "mvn test"). It registers the stand-ins of stubs/, mounts external storage, copies the media
 * folder named by -Dgallery.media (default stubs/media) onto it and lets the media stand-in scan
 * it, then starts LaunchActivity, which opens the category stored last (-Dgallery.type, default
 * 0: all pictures), and follows each activity the program starts in turn. For each screen it
 * prints what it shows and saves a screenshot as target/start/N-Activity.png.
 *
 * mvn -q test -Dtest=GalleryStart -Dsurefire.failIfNoSpecifiedTests=false [-Dgallery.media=DIR]
 *     [-Dgallery.type=0..4]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryStart {

    @Test
    public void start() throws Exception {
        MediaProvider.install();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();

        File media = new File(System.getProperty("gallery.media", "stubs/media"));
        File external = Environment.getExternalStorageDirectory();
        copy(media, external);
        int n = MediaProvider.scan(app.getContentResolver(), external);
        System.out.println("Media: " + n + " files from " + media.getAbsolutePath());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("TYPE", Integer.getInteger("gallery.type", 0)).commit();
        File out = new File("target/start");
        out.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(app, LaunchActivity.class);
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            System.out.println("\n== " + screen + ". " + cls.getSimpleName() + " " + intent
                    + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            if (a.isFinishing()) {
                System.out.println("   (finished at once)");
            } else {
                describe(a.getWindow().getDecorView(), "   ");
                items(a);
                File png = new File(out, screen + "-" + cls.getSimpleName() + ".png");
                screenshot(a.getWindow().getDecorView(), png);
                System.out.println("   screenshot: " + png.getPath());
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("\n== outside the program: " + intent);
                intent = null;
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Lets the background loaders finish and the main thread draw what they posted. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void describe(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = v.getClass().getSimpleName();
        if (v instanceof Spinner) {
            System.out.println(indent + "spinner: " + ((Spinner) v).getSelectedItem());
            return;
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                System.out.println(indent + name + ": " + t);
            }
        } else if (!(v instanceof ViewGroup)) {
            System.out.println(indent + name + " " + v.getWidth() + "x" + v.getHeight()
                    + (v.getScrollY() != 0 ? " scrolled " + v.getScrollY() : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent);
            }
        }
    }

    /** Names the items the screen lists: the gallery's pictures and videos, or the albums. */
    private static void items(Activity a) throws IllegalAccessException {
        for (Field f : a.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            Object v = f.get(a);
            if (f.getName().equals("mAllImages") && v != null) {
                ImageManager.IImageList list = (ImageManager.IImageList) v;
                for (int i = 0; i < list.getCount(); i++) {
                    ImageManager.IImage image = list.getImageAt(i);
                    System.out.println("   item " + i + ": " + image.getDisplayName() + " ("
                            + image.getMimeType() + ")");
                }
            } else if (f.getName().equals("mAlbumList") && v != null) {
                for (Object album : (List<?>) v) {
                    System.out.println("   album: "
                            + ((ImageManager.Album) album).getAlbumName());
                }
            }
        }
    }

    private static void screenshot(View root, File png) throws IOException {
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream os = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
