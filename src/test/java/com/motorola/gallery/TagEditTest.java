/*
 * Robolectric tests for TagEdit, which edits the tags shared by a set of media items or, in camera
 * mode, edits a bare list of tag names. Setup sends all AsyncTask work to one real background
 * thread. A test can then hold the TagManager instance's monitor to stall the work when it reaches
 * the tag store, or drain the thread by shutting the executor down and awaiting termination. Scans
 * are awaited through their progress dialog and saves through the executor. Then the main looper
 * is idled so completion callbacks run. Two 8x8 pictures are added through MediaTestBase before
 * each test, and the tests read their tags back from the tag store and the EXIF comment.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.gallery.stubs.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagEditTest extends MediaTestBase {
    /**
     * Single-thread executor that runs every AsyncTask of a test. Shutting it down and awaiting
     * termination is how the tests know a background save has ended.
     */
    private ExecutorService mBackground;
    private File mFirst;
    private Uri mFirstUri;
    private Uri mSecondUri;

    @Before
    public void setUp() throws Exception {
        mBackground = Executors.newSingleThreadExecutor();
        // Puts AsyncTask work on mBackground, a real thread that the tests can block on the
        // TagManager monitor and later drain.
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        // The first picture is kept as a File because its EXIF user comment is read back after a
        // save.
        mFirst = picture("DCIM/one.jpg", 8, 8);
        mFirstUri = add(mFirst);
        mSecondUri = add(picture("DCIM/two.jpg", 8, 8));
    }

    /** As the gallery's tag entry starts it for the checked items; waits for their tags. */
    private TagEdit startForItems() throws Exception {
        Intent intent = new Intent(mApp, TagEdit.class);
        // The items are passed as one comma-joined string of their URIs.
        intent.putExtra("Uris", mFirstUri + "," + mSecondUri);
        TagEdit a = Robolectric.buildActivity(TagEdit.class, intent).setup().get();
        // setup() runs create, start and resume, which begins collecting the items' tags behind a
        // progress dialog.
        awaitScan();
        return a;
    }

    /** Waits until the last tag collection's progress dialog has gone. */
    private static void awaitScan() throws Exception {
        // Takes the latest dialog to be the scan's progress dialog. It polls up to 500 times at 10
        // ms, about five seconds, and idles the main looper each round so the task's completion
        // can dismiss it.
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && loading.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the dialog is still up after the limit.
        assertFalse(loading.isShowing());
    }

    /**
     * Builds each row through the adapter and reads its text, so the result follows the adapter's
     * data rather than what is laid out on screen.
     */
    private static List<String> shown(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.tag_add_list);
        ListAdapter adapter = list.getAdapter();
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            tags.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tag_add_item))
                    .getText().toString());
        }
        return tags;
    }

    /**
     * Items of the input's completion adapter: tag names and, when the setting allows, contact
     * names.
     */
    private static List<String> offered(Activity a) {
        ListAdapter completion = ((AutoCompleteTextView) a.findViewById(R.id.tag_add_text))
                .getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < completion.getCount(); i++) {
            names.add((String) completion.getItem(i));
        }
        return names;
    }

    /**
     * Sets the input text and presses the add button.
     */
    private static void type(Activity a, String text) {
        ((TextView) a.findViewById(R.id.tag_add_text)).setText(text);
        a.findViewById(R.id.tag_set).performClick();
    }

    /**
     * The TreeSet sorts and removes duplicates, so a store that returns Sunset, Trip, Home
     * compares as Home, Sunset, Trip.
     */
    private List<String> tagsOf(Uri uri) {
        TreeSet<String> names = new TreeSet<String>();
        for (ITag t : TagManager.instance().queryTagListForURI(mCr, uri)) {
            names.add(t.getName());
        }
        return new ArrayList<String>(names);
    }

    private static NotificationManager notifications(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void editsTheCommonTagsAndSavesThemInTheBackground() throws Exception {
        // Beach is on both items, Sunset on none and Home on the first only. Only Beach is common,
        // so only Beach is listed, while every stored name is offered.
        tag("Beach", mFirstUri, mSecondUri);
        tag("Sunset");
        tag("Home", mFirstUri);
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
        // Registers ContactsProvider under the contacts authority and adds one contact, whose
        // display name should then be offered.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        mCr.insert(ContactsContract.Contacts.CONTENT_URI, person);
        TagEdit a = startForItems();
        assertEquals(Arrays.asList("Beach"), shown(a));
        assertTrue(offered(a).containsAll(Arrays.asList("Beach", "Sunset", "Home", "Ann Lee")));

        type(a, "Sunset");
        TextView input = (TextView) a.findViewById(R.id.tag_add_text);
        // Typing a comma after "Trip" adds it as a tag without pressing the button. Rows keep the
        // order in which tags were added.
        input.append("Trip");
        input.append(",");
        assertEquals(Arrays.asList("Beach", "Sunset", "Trip"), shown(a));
        ListView list = (ListView) a.findViewById(R.id.tag_add_list);
        // Pressing the delete button of row 0 removes Beach.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList("Sunset", "Trip"), shown(a));

        // Save closes the screen at once. It posts notification 2789, whose content intent opens
        // CancelTagDlg, while the writing goes on in the background.
        a.findViewById(R.id.tag_save).performClick();
        assertTrue(a.isFinishing());
        Notification n = shadowOf(notifications(a)).getNotification(2789);
        assertNotNull(n);
        assertEquals(CancelTagDlg.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Waits for the save to finish, then idles the looper so its main-thread completion runs.
        mBackground.shutdown();
        assertTrue(mBackground.awaitTermination(10, TimeUnit.SECONDS));
        idle();

        // Home stays on the first item because it was never common and so never listed. Beach,
        // deleted from the list, is gone from both items.
        assertEquals(Arrays.asList("Home", "Sunset", "Trip"), tagsOf(mFirstUri));
        assertEquals(Arrays.asList("Sunset", "Trip"), tagsOf(mSecondUri));
        String comment = new ExifInterface(mFirst.getPath())
                .getAttribute(ExifInterface.TAG_USER_COMMENT);
        // The comment must end in "&&keyword&&" followed by the two new tags in either order.
        // "(?s)" lets "." cross line breaks in any text before it.
        assertTrue(comment, comment.matches("(?s).*&&keyword&&(Sunset Trip|Trip Sunset)\\s*"));
        // When the save ends, the notification is cleared, a TagOnChange broadcast is sent and the
        // IS_TAG preference is false again.
        assertNull(shadowOf(notifications(a)).getNotification(2789));
        assertEquals("TagOnChange", shadowOf(mApp).getBroadcastIntents().get(0).getAction());
        assertFalse(GlobalConfig.getPrefsBoolean(mApp, "IS_TAG"));

        // With the contacts setting off only tag names are offered.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("pref_gallery_tag_with_contacts", false).commit();
        // A fresh screen is opened after the contacts preference is turned off. It still offers
        // the tag saved above.
        List<String> tagsOnly = offered(startForItems());
        assertTrue(tagsOnly.contains("Trip") && !tagsOnly.contains("Ann Lee"));
    }

    @Test
    public void cameraModeReturnsTheListAndKeepsToFiveTags() throws Exception {
        Intent intent = new Intent(mApp, TagEdit.class);
        // onlyInput with a Tags list and no item URIs, so no scan or progress dialog is involved.
        intent.putExtra("onlyInput", true);
        intent.putExtra("Tags", new ArrayList<String>(Arrays.asList("a", "b", "c", "d")));
        TagEdit a = Robolectric.buildActivity(TagEdit.class, intent).setup().get();

        // An empty entry is ignored, and "B" is refused as a case-insensitive duplicate of "b".
        type(a, "");
        type(a, "B");
        assertEquals(Arrays.asList("a", "b", "c", "d"), shown(a));
        // A fifth tag leaves none to spare, and the prompt shows the remaining count as 0.
        type(a, "e");
        assertEquals(a.getString(R.string.tag_menu) + ": 0 " + a.getString(R.string.tag_remain),
                ((TextView) a.findViewById(R.id.tag_add_prompt)).getText().toString());
        // A sixth tag brings up the tag_single_error alert and is not added, as the returned list
        // shows.
        type(a, "f");
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit.isShowing());
        assertEquals(a.getString(R.string.tag_single_error),
                shadowOf(limit).getMessage().toString());

        // In this mode save returns the list in the "Tags" extra with RESULT_OK instead of writing
        // anything.
        a.findViewById(R.id.tag_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"),
                shadowOf(a).getResultIntent().getStringArrayListExtra("Tags"));
    }

    @Test
    public void cancelTagDlgStopsARunningSave() throws Exception {
        // The scan finishes before the monitor is taken, so only the save is held.
        TagEdit a = startForItems();
        // The save waits on the tag store until the dialog has been answered.
        synchronized (TagManager.instance()) {
            type(a, "Trip");
            a.findViewById(R.id.tag_save).performClick();
            // IS_TAG turns true once the save is under way. It is polled for up to about five
            // seconds.
            for (int i = 0; i < 500 && !GlobalConfig.getPrefsBoolean(mApp, "IS_TAG"); i++) {
                Thread.sleep(10);
            }
            // A second edit meanwhile is turned away.
            TagEdit second = Robolectric.buildActivity(TagEdit.class,
                    new Intent(mApp, TagEdit.class).putExtra("Uris", mFirstUri.toString()))
                    .create().get();
            assertTrue(second.isFinishing());
            assertEquals(a.getString(R.string.tag_prog_message), ShadowToast.getTextOfLatestToast());
            Notification n = shadowOf(notifications(a)).getNotification(2789);
            // Opens CancelTagDlg from the notification's saved intent, as a tap on the
            // notification would.
            CancelTagDlg dlg = Robolectric.buildActivity(CancelTagDlg.class,
                    shadowOf(n.contentIntent).getSavedIntent()).setup().get();
            dlg.findViewById(R.id.tag_button).performClick();
            assertTrue(dlg.isFinishing());
            assertNull(shadowOf(notifications(a)).getNotification(2789));
        }
        // Releasing the monitor lets the cancelled save resume, and it is then drained.
        mBackground.shutdown();
        assertTrue(mBackground.awaitTermination(10, TimeUnit.SECONDS));
        idle();

        // Neither item had tags, and the cancelled save added "Trip" to neither and broadcast
        // nothing.
        assertTrue(tagsOf(mFirstUri).isEmpty());
        assertTrue(tagsOf(mSecondUri).isEmpty());
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
    }

    @Test
    public void leavingDuringTheScanScansAgainOnReturn() throws Exception {
        tag("Beach", mFirstUri, mSecondUri);
        final ActivityController<TagEdit> c = Robolectric.buildActivity(TagEdit.class,
                new Intent(mApp, TagEdit.class).putExtra("Uris", mFirstUri + "," + mSecondUri));
        // Released once the helper thread owns the monitor, so the scan is sure to block on the
        // tag store.
        final CountDownLatch held = new CountDownLatch(1);
        // The scan waits on the tag store until the screen has been left.
        new Thread() {
            @Override public void run() {
                synchronized (TagManager.instance()) {
                    held.countDown();
                    // Holds the monitor until the activity has mTagData with mColDone set, or for
                    // at most 3000 rounds of 10 ms. It gives up quietly if interrupted.
                    for (int i = 0; i < 3000 && (c.get().mTagData == null
                            || !c.get().mTagData.mColDone); i++) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }.start();
        held.await();
        // The screen is stopped while its scan is blocked, then restarted. The tags must still
        // come out right after the new wait.
        c.setup().stop().restart();
        awaitScan();
        assertEquals(Arrays.asList("Beach"), shown(c.get()));
    }

    @Test
    public void editsStayShownAfterLeavingAndComingBack() throws Exception {
        tag("Beach", mFirstUri, mSecondUri);
        Intent intent = new Intent(mApp, TagEdit.class)
                .putExtra("Uris", mFirstUri + "," + mSecondUri);
        ActivityController<TagEdit> c = Robolectric.buildActivity(TagEdit.class, intent).setup();
        awaitScan();
        // "Trip" is added before the screen is stopped. After restart and a rescan it must still
        // sit beside the common tag Beach.
        type(c.get(), "Trip");
        c.stop().restart();
        awaitScan();
        assertEquals(Arrays.asList("Beach", "Trip"), shown(c.get()));
    }
}
