/*
 * Drives AlbumsNavigator in Robolectric over the stub media provider, reusing ImageGalleryTest's
 * helpers to launch, touch and settle. Each test builds the activity from an intent and acts on
 * its album list, spinner or menus. It then checks the activity started next, the result handed
 * back, the stored TYPE preference or what the list shows. Tag albums come from tagging the first
 * Camera picture through TagManager. press and next hold the row geometry and consume the queue of
 * started activities.
 */
package com.motorola.gallery;

import static com.motorola.gallery.ImageGalleryTest.assertSunAt;
import static com.motorola.gallery.ImageGalleryTest.launch;
import static com.motorola.gallery.ImageGalleryTest.media;
import static com.motorola.gallery.ImageGalleryTest.settle;
import static com.motorola.gallery.ImageGalleryTest.text;
import static com.motorola.gallery.ImageGalleryTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.motorola.gallery.stubs.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;

/**
 * Albums by folder and by tag, started as LaunchActivity or ImageGallery's spinner starts them.
 * Folders of stubs/media: Camera (sun, clip, tree) and Pictures (card).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsNavigatorTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Installed before each test so every activity reads the stub media.
        MediaProvider.install();
    }

    private AlbumsNavigator albums(Intent intent) throws Exception {
        // Fails early when a launch helper's intent targets another activity.
        assertEquals(AlbumsNavigator.class.getName(), intent.getComponent().getClassName());
        AlbumsNavigator a = Robolectric.buildActivity(AlbumsNavigator.class, intent).setup().get();
        // Lets the activity's loading finish before the test looks at it.
        settle();
        return a;
    }

    private static AlbumsListView list(Activity a) {
        return (AlbumsListView) a.findViewById(R.id.album_grid_view);
    }

    /** Presses the row of an album; a long press also builds the context menu it opens. */
    private static ContextMenuBuilder press(Activity a, int row, boolean longPress)
            throws InterruptedException {
        AlbumsListView v = list(a);
        // Rows are 162 pixels tall and start 8 down, and the touch lands 77 into the row, so row 1
        // is pressed at y = 247.
        int y = 8 + row * 162 + 77;
        touch(v, MotionEvent.ACTION_DOWN, 100, y);
        ContextMenuBuilder menu = null;
        if (longPress) {
            // Idling past the long-press and tap timeouts lets the list's long press fire before
            // the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                    ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout()));
            menu = new ContextMenuBuilder(a);
            // Fills a menu the test can trigger by item id, as the long press would have shown it.
            v.createContextMenu(menu);
        }
        touch(v, MotionEvent.ACTION_UP, 100, y);
        settle();
        return menu;
    }

    private Intent next() {
        // Pops the next started activity from the shadow's queue, so each intent is seen once, and
        // gives null when none is left.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Tags the first picture of the Camera folder. */
    private ITag tag(String name) {
        ContentResolver cr = mApp.getContentResolver();
        ImageManager.Albums albums = ImageManager.instance().new Albums(mApp);
        albums.setInclusion(5);
        // A folder album's bucket id is the string hash of the lowercased absolute folder path,
        // the same form albumPickReturnsTheAlbum checks.
        ImageManager.IImageList camera = albums.buildAlbumByBucketId(String.valueOf(
                new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
                        .getAbsolutePath().toLowerCase().hashCode()));
        TagManager tm = TagManager.instance();
        ITag tag = tm.addTag(cr, name);
        // Tags picture 0 of Camera by its URI without touching its EXIF data.
        tm.attachTagToURIWithoutUpdateExif(cr, tag, camera.getImageAt(0).fullSizeImageUri());
        return tag;
    }

    @Test
    public void listsFolderAlbumsWithCoverNameAndCount() throws Exception {
        media(System.currentTimeMillis());
        AlbumsNavigator a = albums(launch(4));
        AlbumsListView v = list(a);
        // The cover of Camera is the sun, in the middle of the cover.
        assertSunAt(v, 22 + 57, 8 + 2 + 20 + 43);
        // mThumbs is read by reflection, and it holds album info by list position, filled in as
        // the covers load.
        Field f = AlbumsListView.class.getDeclaredField("mThumbs");
        f.setAccessible(true);
        SparseArray<AlbumsItemInfo> thumbs = (SparseArray<AlbumsItemInfo>) f.get(v);
        // Loading is asynchronous, so the test settles up to ten more times until the second album
        // has arrived.
        for (int i = 0; i < 10 && thumbs.get(1) == null; i++) {
            settle();
        }
        assertEquals("Camera", thumbs.get(0).name);
        // Camera holds the sun, the clip and the tree, and Pictures holds the card.
        assertEquals(3, thumbs.get(0).count);
        assertEquals("Pictures", thumbs.get(1).name);
        assertEquals(1, thumbs.get(1).count);
    }

    @Test
    public void anAlbumEmptiedSinceItsListLeavesTheLoaderWorking() throws Exception {
        media(System.currentTimeMillis());
        AlbumsNavigator a = albums(launch(4));
        ImageManager.Albums folders = ImageManager.instance().new Albums(mApp);
        folders.setInclusion(5);
        folders.buildBucketAlbumsList();
        ArrayList<ImageManager.Album> list = new ArrayList<ImageManager.Album>();
        // An album whose bucket id matches no media, placed before a real one, stands for a folder
        // that was emptied after the list was built.
        list.add(new ImageManager.Album("Gone", "1", null));
        list.add(folders.getAlbums().get(0));
        AlbumLoader loader = new AlbumLoader(new Handler(Looper.getMainLooper()), 1, list, 4, 5,
                list(a), new SparseArray<AlbumsItemInfo>());
        String[] names = new String[2];
        // The callback only records that it ran, and the loader must still answer the second
        // request after the empty one.
        loader.getBitmap(0, (b, name, result) -> names[0] = "none", false, false);
        loader.getBitmap(1, (b, name, result) -> names[1] = name, false, false);
        // The loader answers off the main thread, so the test sleeps in real time, for up to five
        // seconds.
        for (int i = 0; i < 50 && names[1] == null; i++) {
            Thread.sleep(100);
        }
        loader.stop();
        assertEquals("none", names[0]);
        // The name the loader reports for Camera starts with its count, 3.
        assertTrue(names[1].startsWith("3 "));
    }

    @Test
    public void spinnerSwitchesBetweenAlbumsAndTheGallery() throws Exception {
        media(System.currentTimeMillis());
        // One tag makes the tag list hold a single album.
        tag("Sun");
        AlbumsNavigator a = albums(launch(4));
        Spinner s = (Spinner) a.findViewById(R.id.albums_spinner);
        s.setSelection(GlobalConfig.ITEM_TAG);
        settle();
        // Switching to tags stays in this activity and starts nothing, but stores TYPE 2.
        assertNull(next());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("TYPE", 0));
        press(a, 0, false);
        assertEquals("Sun", next().getStringExtra("TAG_NAME"));

        s.setSelection(GlobalConfig.ITEM_VIDEO);
        settle();
        // Choosing videos hands over to ImageGallery with TYPE 3 and closes the albums screen.
        Intent i = next();
        assertEquals(ImageGallery.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("TYPE", 0));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("TYPE", 0));
        assertTrue(a.isFinishing());

        // A single picker keeps this screen until the video picked comes back to its caller.
        a = albums(new Intent(mApp, AlbumsNavigator.class).putExtra("TYPE", 4).putExtra("Mode", 0));
        ((Spinner) a.findViewById(R.id.albums_spinner)).setSelection(GlobalConfig.ITEM_VIDEO);
        settle();
        assertFalse(a.isFinishing());
        // The picker is started for a result, and the gallery built from that same intent answers
        // the click on item 0.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ImageGallery g = Robolectric.buildActivity(ImageGallery.class, pick).setup().get();
        settle();
        g.onImageClicked(0);
        // Feeding the gallery's result back makes the navigator return the same picture URI and
        // finish.
        shadowOf(a).receiveResult(pick, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        assertEquals(g.mAllImages.getImageAt(0).fullSizeImageUri(),
                shadowOf(a).getResultIntent().getData());
        assertTrue(a.isFinishing());

        // Videos only: Captures is the first entry; the type stored is still 1.
        a = albums(new Intent(mApp, AlbumsNavigator.class).putExtra("TYPE", 4)
                .putExtra("inclusion", 4));
        ((Spinner) a.findViewById(R.id.albums_spinner)).setSelection(GlobalConfig.ITEM_Captures);
        settle();
        assertEquals(1, next().getIntExtra("TYPE", 0));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("TYPE", 0));
    }

    @Test
    public void tapOpensTheAlbumInTheGallery() throws Exception {
        media(System.currentTimeMillis());
        AlbumsNavigator a = albums(launch(4));
        // Row 1 is Pictures, and the gallery it opens lists only its one picture.
        press(a, 1, false);
        Intent i = next();
        assertEquals(3, i.getIntExtra("Mode", 0));
        ImageGallery g = Robolectric.buildActivity(ImageGallery.class, i).setup().get();
        settle();
        assertEquals(1, g.mAllImages.getCount());
        assertEquals("Pictures (1)", text(g, R.id.bucket_title));
    }

    @Test
    public void contextMenuOffersASlideshowOfAlbumsWithPictures() throws Exception {
        media(System.currentTimeMillis());
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies/clip.avi");
        movies.getParentFile().mkdirs();
        // A copy of the clip in Movies gives an album that holds a video and no picture.
        Files.copy(new File("stubs/media/DCIM/Camera/clip.avi").toPath(), movies.toPath());
        MediaProvider.add(mApp.getContentResolver(), movies);

        AlbumsNavigator a = albums(launch(4));
        ContextMenuBuilder menu = press(a, 0, true);
        // The item with id 207 starts the slideshow that the following assertions check.
        menu.performIdentifierAction(207, 0);
        Intent i = next();
        assertEquals(ViewImage.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("slideshow", false));
        assertEquals(4, i.getIntExtra("TYPE", 0));
        assertEquals("Camera", i.getStringExtra("TITLE"));
        // The bucketId query parameter carries ALBUM rather than the folder's id.
        assertEquals("ALBUM", i.getData().getQueryParameter("bucketId"));

        // Movies holds only a video.
        assertEquals(0, press(a, 1, true).size());

        // A tag album's slideshow shows the tagged picture alone.
        tag("Sun");
        // launch(2) opens the tag albums, where Sun is the only one.
        a = albums(launch(2));
        press(a, 0, true).performIdentifierAction(207, 0);
        i = next();
        ViewImage v = Robolectric.buildActivity(ViewImage.class, i).setup().get();
        assertEquals(1, v.mAllImages.getCount());
        // Without its query, the slideshow URI is the tagged picture's own URI.
        assertEquals(i.getData().buildUpon().clearQuery().build(),
                v.mAllImages.getImageAt(0).fullSizeImageUri());
    }

    @Test
    public void settingsOpenFromTheMenu() throws Exception {
        media(System.currentTimeMillis());
        AlbumsNavigator a = albums(launch(4));
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        // Item 0 of the options menu opens the settings.
        menu.performIdentifierAction(0, 0);
        assertEquals(GallerySettings.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void albumPickReturnsTheAlbum() throws Exception {
        media(System.currentTimeMillis());
        ITag sun = tag("Sun");
        Intent pick = new Intent(mApp, AlbumsNavigator.class).putExtra("listPickMode", 2);
        AlbumsNavigator a = albums(pick);
        // listPickMode 2 picks folders, so pressing Pictures returns its name and bucket id
        // instead of opening it.
        press(a, 1, false);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Pictures", shadowOf(a).getResultIntent().getStringExtra("name"));
        assertEquals(String.valueOf(new File(Environment.getExternalStorageDirectory(),
                "Pictures").getAbsolutePath().toLowerCase().hashCode()),
                shadowOf(a).getResultIntent().getStringExtra("id"));

        // listPickMode 1 picks tags and returns the tag's id.
        a = albums(new Intent(pick).putExtra("listPickMode", 1));
        press(a, 0, false);
        assertEquals("Sun", shadowOf(a).getResultIntent().getStringExtra("name"));
        assertEquals(String.valueOf(sun.getId()), shadowOf(a).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void emptyViewsTellWhy() throws Exception {
        // media() is not called here, so the provider holds no pictures and every list is empty.
        AlbumsNavigator a = albums(launch(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_images_container).getVisibility());
        assertEquals(a.getString(R.string.empty_tags), text(a, R.id.empty_position));
        // A held centre key on the empty screen opens no menu.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        // The test passes as long as the held key is handled without error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + 100));
        a = albums(launch(4));
        assertEquals(a.getString(R.string.no_albums), text(a, R.id.empty_position));
        // The storage state is read when an activity is built, so a new one is launched after the
        // change.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a = albums(launch(4));
        assertEquals(a.getString(R.string.snd_mounted), text(a, R.id.empty_position));
    }

    @Test
    public void orientationFollowsTheSetting() throws Exception {
        GallerySettings settings = Robolectric.buildActivity(GallerySettings.class).setup().get();
        ((ListPreference) settings.findPreference(MenuHelper.PREF_ORIENTATION))
                .setValue("landscape");
        AlbumsNavigator a = albums(launch(4));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void tagChangeRefreshesTheTagAlbums() throws Exception {
        media(System.currentTimeMillis());
        AlbumsNavigator a = albums(launch(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_images_container).getVisibility());
        tag("Sun");
        // The TagOnChange broadcast makes the open activity reload its tag albums without a
        // restart.
        a.sendBroadcast(new Intent("TagOnChange"));
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.no_images_container).getVisibility());
        press(a, 0, false);
        assertEquals("Sun", next().getStringExtra("TAG_NAME"));
    }
}
