/*
 * Drives the gallery screen under Robolectric against media copied from stubs/media onto the
 * emulated card and scanned into the stub provider that setUp installs. A test usually calls
 * media() to create the files, then launch() to store a category in the default preferences and
 * let LaunchActivity route it, then gallery() to build the started screen and settle() until
 * background loading has posted its results. Interaction helpers (touch, tap, longPress, option,
 * confirm) send synthetic events and then idle the main looper. Activities the screen starts are
 * read back from the shadow application one by one with next(), so each call consumes one queued
 * intent.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.motorola.gallery.stubs.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

/**
 * The main gallery screen, started as LaunchActivity starts it, over the media of stubs/media:
 * DCIM/Camera/sun.jpg, tree.jpg and clip.avi, and Pictures/card.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGalleryTest {
    /**
     * Used by next() and by the preference checks.
     */
    private Application mApp;
    /**
     * Root of the emulated card, where the tests create their extra files.
     */
    private File mExt;

    /**
     * The stub provider must be installed before any test scans files or starts the screen,
     * because both query it.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        MediaProvider.install();
        mExt = Environment.getExternalStorageDirectory();
    }

    /** Copies stubs/media onto the card, a second apart from newest to oldest, and scans it. */
    static void media(long newest) throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        String[] files = {"DCIM/Camera/sun.jpg", "DCIM/Camera/clip.avi", "DCIM/Camera/tree.jpg",
                "Pictures/card.png"};
        for (int i = 0; i < files.length; i++) {
            File to = new File(ext, files[i]);
            to.getParentFile().mkdirs();
            Files.copy(new File("stubs/media", files[i]).toPath(), to.toPath());
            // Runs after the copy, so the copied file keeps the timestamp set here.
            to.setLastModified(newest - 1000 * i);
        }
        // Files exist on disk only until this scan puts them into the stub provider.
        MediaProvider.scan(RuntimeEnvironment.getApplication().getContentResolver(), ext);
    }

    /** Starts LaunchActivity with the stored category and runs the screen it opens. */
    static Intent launch(int type) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("TYPE", type).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Checks the target first, so a launch routed elsewhere fails here with the class name instead
     * of failing later inside the build.
     */
    private ImageGallery gallery(Intent intent) throws Exception {
        assertEquals(ImageGallery.class.getName(), intent.getComponent().getClassName());
        ImageGallery a = Robolectric.buildActivity(ImageGallery.class, intent).setup().get();
        settle();
        return a;
    }

    /** Lets the loader threads finish and the main thread run what they posted. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(60);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, a few seconds at most, until the view shows the sun's yellow disc at (x, y) of its
     * visible part: its thumbnail was loaded and drawn.
     */
    static void assertSunAt(View v, int x, int y) throws InterruptedException {
        int c = 0;
        for (int i = 0; i < 10; i++) {
            Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            // Shifts by the scroll offset so that (x, y) is a point in the visible part, which is
            // why callers pass centerY minus getScrollY.
            canvas.translate(0, -v.getScrollY());
            v.draw(canvas);
            c = shot.getPixel(x, y);
            // Accepts a pixel whose red channel is above 0xc0 and whose blue channel is below
            // 0x60; green is not checked. For example, 0xffffd700 has red ff and blue 00 and
            // passes.
            if ((c >> 16 & 0xff) > 0xc0 && (c & 0xff) < 0x60) {
                return;
            }
            // Up to ten tries, about five seconds in all, while thumbnails load.
            settle();
        }
        fail(Integer.toHexString(c));
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same, and meta state is 0, so every event looks like a
        // fresh gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * getRectForPosition gives content coordinates, so the scroll offset is subtracted to turn
     * them into touch coordinates.
     */
    private static void tap(GridViewSpecial g, int pos) throws InterruptedException {
        Rect r = g.getRectForPosition(pos);
        touch(g, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY() - g.getScrollY());
        touch(g, MotionEvent.ACTION_UP, r.centerX(), r.centerY() - g.getScrollY());
        settle();
    }

    /**
     * Opening the menu fills mOptionMenu; the enabled check makes a greyed-out item fail the test
     * instead of quietly doing nothing.
     */
    private static void option(ImageGallery a, int id) throws InterruptedException {
        a.openOptionsMenu();
        assertTrue(a.mOptionMenu.findItem(id).isEnabled());
        a.mOptionMenu.performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses a cell, which opens the context menu on it. */
    private static void longPress(ImageGallery a, int pos) throws InterruptedException {
        Rect r = a.mGvs.getRectForPosition(pos);
        touch(a.mGvs, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // Advances the clock past the tap and long-press timeouts so the pending long-press
        // callback runs before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        touch(a.mGvs, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        assertNotNull(a.mContextMenu);
    }

    /** Confirms the dialog shown last, then waits for the work it starts; returns its dialog. */
    private static Dialog confirm(BooleanSupplier done) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // A single idle shows the dialog that the click opens, so the next line captures that
        // dialog and not the confirmation itself.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            settle();
        }
        settle();
        return progress;
    }

    /**
     * Each call removes one intent from the shadow application's queue, so tests call it once per
     * started activity, in order.
     */
    private Intent next() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Category 3 opens the video list, and category 4 is routed to AlbumsNavigator instead of this
     * screen.
     */
    @Test
    public void launchReopensTheLastCategory() throws Exception {
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(3));
        assertEquals(1, a.mAllImages.getCount());
        assertTrue(ImageManager.isVideo(a.mAllImages.getImageAt(0)));
        assertEquals(GlobalConfig.ITEM_VIDEO, a.mSpinner.getSelectedItemPosition());

        // Only the intent is checked here; the navigator is never built.
        assertEquals(AlbumsNavigator.class.getName(), launch(4).getComponent().getClassName());
    }

    @Test
    public void launchAllVideosOpensTheVideos() throws Exception {
        media(System.currentTimeMillis());
        // The activity only starts the gallery; next() returns that intent, and the gallery is
        // built in mode 3 with the single video.
        Robolectric.buildActivity(LaunchAllVideosActivity.class).setup();
        ImageGallery a = gallery(next());
        assertEquals(3, a.mMode);
        assertEquals(1, a.mAllImages.getCount());
        // The title ends with the item count in parentheses.
        assertTrue(text(a, R.id.bucket_title).endsWith("(1)"));
    }

    @Test
    public void browseTheGrid() throws Exception {
        media(System.currentTimeMillis());
        // Category 0 lists the three pictures, sun, tree and card, newest first.
        ImageGallery a = gallery(launch(0));
        GridViewSpecial g = a.mGvs;
        assertEquals(3, a.mAllImages.getCount());
        // Needs at least two columns so that D-pad right moves within a row.
        assertTrue(g.mCurrentSpec.mColumns > 1);
        // The media were stamped now, so the date indicator shows the string for today.
        assertEquals(a.getString(R.string.today), a.mIndicator.getText().toString());

        // The sun's thumbnail is drawn in the first cell.
        Rect r = g.getRectForPosition(0);
        assertSunAt(g, r.centerX(), r.centerY());

        // The D-pad selects the first cell, then moves right, and stays on the last item.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, g.mCurrentSelection);
        // After switching to videos only one item is left, so right cannot move past position 0.
        a.mSpinner.setSelection(GlobalConfig.ITEM_VIDEO);
        settle();
        g.select(0);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, g.mCurrentSelection);
    }

    @Test
    public void scrollingLoadsTheRowsAndMovesTheIndicator() throws Exception {
        // Adds fifteen pictures dated 5 March 2020 (GregorianCalendar months start at 0), each a
        // millisecond older than the last, so the grid has 18 items and a scroll reaches the older
        // rows.
        media(System.currentTimeMillis());
        long march = new GregorianCalendar(2020, 2, 5).getTimeInMillis();
        for (int i = 0; i < 15; i++) {
            File f = new File(mExt, "Old/" + i + ".jpg");
            f.getParentFile().mkdirs();
            Files.copy(new File("stubs/media/DCIM/Camera/sun.jpg").toPath(), f.toPath());
            f.setLastModified(march - i);
            MediaProvider.add(mApp.getContentResolver(), f);
        }
        ImageGallery a = gallery(launch(0));
        GridViewSpecial g = a.mGvs;
        assertEquals(18, a.mAllImages.getCount());
        // Dragging the finger up from y 400 to 0 in 20-pixel steps scrolls the content down.
        touch(g, MotionEvent.ACTION_DOWN, 50, 400);
        for (int y = 380; y >= 0; y -= 20) {
            touch(g, MotionEvent.ACTION_MOVE, 50, y);
        }
        touch(g, MotionEvent.ACTION_UP, 50, 0);
        settle();
        assertTrue(g.getScrollY() > 0);
        // After the scroll, the indicator shows the month of the older rows instead of today.
        assertEquals("March 2020", a.mIndicator.getText().toString());

        // The last cell, scrolled into view, shows the sun too.
        Rect r = g.getRectForPosition(17);
        // Position 17 is the oldest of the 18 items.
        assertSunAt(g, r.centerX(), r.centerY() - g.getScrollY());
    }

    @Test
    public void theGridDrawsItsRowsAgainAfterAPause() throws Exception {
        // After a pause and resume the first cell must still be drawn from a loaded thumbnail.
        media(System.currentTimeMillis());
        ActivityController<ImageGallery> c = Robolectric.buildActivity(ImageGallery.class,
                launch(0)).setup();
        settle();
        c.pause().resume();
        settle();
        Rect r = c.get().mGvs.getRectForPosition(0);
        assertSunAt(c.get().mGvs, r.centerX(), r.centerY());
    }

    @Test
    public void aRecreatedGridKeepsItsPlace() throws Exception {
        // Thirty pictures give enough rows to scroll six blocks down.
        for (int i = 0; i < 30; i++) {
            File f = new File(mExt, "DCIM/" + i + ".jpg");
            f.getParentFile().mkdirs();
            Files.copy(new File("stubs/media/DCIM/Camera/sun.jpg").toPath(), f.toPath());
        }
        MediaProvider.scan(mApp.getContentResolver(), mExt);
        ActivityController<ImageGallery> c = Robolectric.buildActivity(ImageGallery.class,
                launch(0)).setup();
        settle();
        GridViewSpecial g = c.get().mGvs;
        // Scrolls six rows plus 10 pixels; after recreation the check only requires row 6 at the
        // top, so the 10-pixel offset may be lost.
        g.scrollTo(0, 6 * g.blockHeight() + 10);
        c.recreate();
        settle();
        g = c.get().mGvs;
        assertEquals(6, g.getScrollY() / g.blockHeight());
    }

    @Test
    public void dateIndicatorShowsTheMonthOfOlderItems() throws Exception {
        // Every file dates from March 2020, so no item is from today and the indicator shows the
        // month name.
        media(new GregorianCalendar(2020, 2, 5).getTimeInMillis());
        ImageGallery a = gallery(launch(0));
        assertEquals("March 2020", a.mIndicator.getText().toString());
    }

    @Test
    public void spinnerSwitchesTheCategory() throws Exception {
        // Captures lists the three items in DCIM/Camera, including the video, and Videos lists
        // only the clip.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        a.mSpinner.setSelection(GlobalConfig.ITEM_Captures);
        settle();
        assertEquals(3, a.mAllImages.getCount());
        a.mSpinner.setSelection(GlobalConfig.ITEM_VIDEO);
        settle();
        assertEquals(1, a.mAllImages.getCount());
        // The saved category 3 is the one that launch(3) reopens.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("TYPE", 0));

        // The tag entry does not filter this screen; it starts AlbumsNavigator with type 2 and
        // finishes the gallery.
        a.mSpinner.setSelection(GlobalConfig.ITEM_TAG);
        settle();
        Intent i = next();
        assertEquals(AlbumsNavigator.class.getName(), i.getComponent().getClassName());
        assertEquals(2, i.getIntExtra("TYPE", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void spinnerSavesTheTypeNotThePosition() throws Exception {
        media(System.currentTimeMillis());
        // Pictures only: Folders is the fourth entry, at position 3, the position of Videos.
        Intent intent = new Intent(mApp, ImageGallery.class).putExtra("inclusion", 1);
        ImageGallery a = gallery(intent);
        a.mSpinner.setSelection(GlobalConfig.ITEM_FOLDER);
        settle();
        // Both the saved preference and the navigator intent carry type 4, even though the spinner
        // position was 3.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("TYPE", 0));
        assertEquals(4, next().getIntExtra("TYPE", 0));
    }

    @Test
    public void tapOpensTheItemAndTheViewerSetsTheStartPosition() throws Exception {
        // Tapping a cell opens the viewer at that cell's position in gallery mode, with the item's
        // URI as data.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        tap(a.mGvs, 1);
        Intent i = next();
        assertEquals(ViewImage.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("POS", -1));
        assertTrue(i.getBooleanExtra("GalleryMode", false));
        assertEquals(a.mAllImages.getImageAt(1).fullSizeImageUri(), i.getData());

        // The viewer's result code is taken as the position to come back to, so code 2 sets the
        // current index to 2.
        shadowOf(a).receiveResult(i, 2, null);
        assertEquals(2, a.mCurrentImageInd);
    }

    @Test
    public void contextMenuPlaysAVideo() throws Exception {
        media(System.currentTimeMillis());
        // Context menu item 23 on a video opens the viewer with playvideo set and a screen
        // orientation extra.
        ImageGallery a = gallery(launch(3));
        longPress(a, 0);
        a.mContextMenu.performIdentifierAction(23, 0);
        Intent i = next();
        assertEquals(ViewImage.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("playvideo", false));
        assertTrue(i.hasExtra("android.intent.extra.screenOrientation"));
    }

    @Test
    public void slideshowStartsAtTheFirstPicture() throws Exception {
        // The slideshow starts at position 0, not at the selected cell.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        option(a, R.id.menu_item_slide);
        Intent i = next();
        assertEquals(ViewImage.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("slideshow", false));
        assertEquals(0, i.getIntExtra("POS", -1));
    }

    @Test
    public void contextMenuOpensTheScreensOfThePicture() throws Exception {
        // Each of view, details and rotate must be visible and must open its own screen on the
        // pressed item.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        longPress(a, 1);
        Uri uri = a.mAllImages.getImageAt(1).fullSizeImageUri();
        int[] ids = {0, MenuHelper.MENU_IMAGE_DETAILS, MenuHelper.MENU_IMAGE_ROTATE};
        Class<?>[] screens = {ViewImage.class, ShowDetail.class, RotateImage.class};
        for (int k = 0; k < ids.length; k++) {
            assertTrue(a.mContextMenu.findItem(ids[k]).isVisible());
            a.mContextMenu.performIdentifierAction(ids[k], 0);
            Intent i = next();
            assertEquals(screens[k].getName(), i.getComponent().getClassName());
            // The query string is removed before comparing, so screens that add parameters to the
            // URI still match.
            assertEquals(uri, Uri.parse(i.getData().toString().replaceAll("\\?.*", "")));
        }
        // Set-as and edit are sent wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        a.mContextMenu.performIdentifierAction(MenuHelper.MENU_IMAGE_SET, 0);
        Intent set = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, set.getAction());
        assertEquals(uri, set.getData());
        a.mContextMenu.performIdentifierAction(MenuHelper.MENU_IMAGE_EDIT, 0);
        Intent edit = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("image/jpeg", edit.getType());

        // A video offers neither edit nor set-as.
        a.mSpinner.setSelection(GlobalConfig.ITEM_VIDEO);
        settle();
        longPress(a, 0);
        assertFalse(a.mContextMenu.findItem(MenuHelper.MENU_IMAGE_EDIT).isVisible());
        assertFalse(a.mContextMenu.findItem(MenuHelper.MENU_IMAGE_SET).isVisible());
    }

    @Test
    public void contextMenuDeletesThePressedItemAfterConfirmation() throws Exception {
        // Deletes item 1, tree.jpg, once confirmed, so the list shrinks from three to two and the
        // file is gone from the card.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        String path = a.mAllImages.getImageAt(1).getDataPath();
        longPress(a, 1);
        a.mContextMenu.performIdentifierAction(MenuHelper.MENU_IMAGE_DELETE, 0);
        confirm(() -> a.mAllImages.getCount() == 2);
        assertEquals(2, a.mAllImages.getCount());
        assertFalse(new File(path).exists());
    }

    @Test
    public void theMarkOfAHeldCentreGoesWithItsMenu() throws Exception {
        // Holding D-pad centre on cell 2 opens a menu, which is cancelled; a long press on cell 0
        // followed by delete must then remove the touched item, not the one held before.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        String held = a.mAllImages.getImageAt(2).getDataPath();
        String touched = a.mAllImages.getImageAt(0).getDataPath();
        a.mGvs.select(2);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getLongPressTimeout() + 100));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        longPress(a, 0);
        a.mContextMenu.performIdentifierAction(MenuHelper.MENU_IMAGE_DELETE, 0);
        confirm(() -> a.mAllImages.getCount() == 2);
        assertFalse(new File(touched).exists());
        assertTrue(new File(held).exists());
    }

    @Test
    public void multiSelectSharesTagsAndSelectsAll() throws Exception {
        // Mode 1 is multi-select; each tap toggles a cell's check and the title starts with the
        // checked count.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        option(a, R.id.menu_item_mul);
        assertEquals(1, a.mMode);
        tap(a.mGvs, 0);
        tap(a.mGvs, 2);
        assertTrue(a.getCheckStatus(0) && a.getCheckStatus(2) && !a.getCheckStatus(1));
        assertTrue(text(a, R.id.title_text).startsWith("2 "));

        option(a, R.id.menu_item_share);
        Intent chooser = next();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals("image/*", share.getType());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(2, a.mMode);

        // Entering multi-select again starts with nothing checked, so one tapped item is shared as
        // a plain SEND.
        option(a, R.id.menu_item_mul);
        tap(a.mGvs, 1);
        option(a, R.id.menu_item_share);
        chooser = next();
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.mAllImages.getImageAt(1).fullSizeImageUri(),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);

        // Select all checks all three items and unselect clears them; the tag screen then gets the
        // one checked URI followed by a comma.
        option(a, R.id.menu_item_mul);
        option(a, R.id.menu_item_sel);
        assertEquals(3, a.mCheckedCount);
        option(a, R.id.menu_item_unsel);
        assertEquals(0, a.mCheckedCount);
        tap(a.mGvs, 0);
        option(a, R.id.menu_item_tag);
        Intent tag = next();
        assertEquals(TagEdit.class.getName(), tag.getComponent().getClassName());
        assertEquals(a.mAllImages.getImageAt(0).fullSizeImageUri() + ",",
                tag.getStringExtra("Uris"));
    }

    @Test
    public void multiSelectDeletesTheCheckedItemsAfterConfirmation() throws Exception {
        media(System.currentTimeMillis());
        // Captures are sun, clip and tree, newest first, so cells 0 and 1 are sun.jpg and
        // clip.avi.
        ImageGallery a = gallery(launch(1));
        option(a, R.id.menu_item_mul);
        tap(a.mGvs, 0);
        tap(a.mGvs, 1);
        option(a, R.id.menu_item_delete);
        // The dialog shown after confirming is a progress dialog, which is closed by the end and
        // the screen is back in mode 2.
        Dialog progress = confirm(() -> a.mAllImages.getCount() == 1);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertEquals(1, a.mAllImages.getCount());
        assertEquals(2, a.mMode);
        assertFalse(new File(mExt, "DCIM/Camera/sun.jpg").exists());
        assertFalse(new File(mExt, "DCIM/Camera/clip.avi").exists());
    }

    @Test
    public void settingsOpenFromTheMenu() throws Exception {
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(0));
        option(a, R.id.menu_item_settings);
        assertEquals(GallerySettings.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void pickModeReturnsTheItem() throws Exception {
        // A pick intent hides the category spinner, and a tap ends the screen with RESULT_OK and
        // the tapped item's URI.
        media(System.currentTimeMillis());
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ImageGallery a = gallery(new Intent(pick).setClass(mApp, ImageGallery.class));
        assertEquals(View.GONE, a.mSpinner.getVisibility());
        tap(a.mGvs, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.mAllImages.getImageAt(2).fullSizeImageUri(),
                shadowOf(a).getResultIntent().getData());

        // With return-data the result carries a bitmap under "data".
        a = gallery(new Intent(pick).setClass(mApp, ImageGallery.class)
                .putExtra("return-data", true));
        tap(a.mGvs, 0);
        Bitmap data = shadowOf(a).getResultIntent().getParcelableExtra("data");
        assertNotNull(data);

        // With fileNameAsked the result names the file; cell 0 is sun.jpg, the newest.
        a = gallery(new Intent(pick).setClass(mApp, ImageGallery.class)
                .putExtra("fileNameAsked", true));
        tap(a.mGvs, 0);
        assertEquals("sun.jpg", shadowOf(a).getResultIntent().getStringExtra("fileName"));

        // A crop request opens CropImage with circleCrop "true", and the crop result is passed on
        // as the gallery's own result.
        a = gallery(new Intent(pick).setClass(mApp, ImageGallery.class).putExtra("crop", "circle"));
        tap(a.mGvs, 0);
        Intent crop = next();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        assertEquals("true", crop.getStringExtra("circleCrop"));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent("cropped"));
        assertEquals("cropped", shadowOf(a).getResultIntent().getAction());
    }

    @Test
    public void videoPickerWithAnExtraListsAndReturnsTheVideos() throws Exception {
        // A local-only video picker lists only the clip and returns its URI when tapped.
        media(System.currentTimeMillis());
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true).setClass(mApp, ImageGallery.class);
        ImageGallery a = gallery(pick);
        assertEquals(1, a.mAllImages.getCount());
        assertTrue(ImageManager.isVideo(a.mAllImages.getImageAt(0)));
        tap(a.mGvs, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.mAllImages.getImageAt(0).fullSizeImageUri(),
                shadowOf(a).getResultIntent().getData());
    }

    @Test
    public void oneCheckedItemIsSharedAndNamedInTheDeleteQuestion() throws Exception {
        // Tapping cell 0 twice unchecks it, leaving only the clip at cell 1 checked.
        media(System.currentTimeMillis());
        ImageGallery a = gallery(launch(1));
        option(a, R.id.menu_item_mul);
        tap(a.mGvs, 1);
        tap(a.mGvs, 0);
        tap(a.mGvs, 0);
        assertTrue(text(a, R.id.title_text).startsWith("1 "));
        option(a, R.id.menu_item_share);
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.mAllImages.getImageAt(1).fullSizeImageUri(),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // With one checked item that is a video, the delete question uses the video message.
        option(a, R.id.menu_item_delete);
        assertEquals(a.getString(R.string.delete_video), shadowOf(ShadowAlertDialog
                .getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyAndNoStorageViews() throws Exception {
        // With no media at all the empty view is shown.
        ImageGallery a = gallery(launch(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_images_view).getVisibility());

        // Scanned media are not listed once the card is unmounted.
        media(System.currentTimeMillis());
        // The scan already stored the files, but with the card unmounted the screen shows the
        // no-storage view instead of the empty one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a = gallery(launch(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_media_exist).getVisibility());
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.no_images_view).getVisibility());
    }
}
