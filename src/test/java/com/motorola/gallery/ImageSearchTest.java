/*
 * Drives the ImageSearch activity under Robolectric, with media and tags set up by MediaTestBase,
 * and checks both ways it can start. A search intent with a query fills a list of matching tags
 * and folders, and clicking a row starts ImageGallery with extras naming that tag or folder. A
 * view intent on a tag or folder content URI starts ImageGallery at once and finishes. Each click
 * must be followed by exactly one opened call, since that call takes the next started intent from
 * the shadow's queue.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSearchTest extends MediaTestBase {

    /**
     * setup runs create, start and resume, so the result list is already filled when this returns.
     */
    private ImageSearch search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(mApp, ImageSearch.class);
        intent.putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(ImageSearch.class, intent).setup().get();
    }

    /**
     * Checks the gallery class and the Mode 3 and inclusion 5 extras that every launch from the
     * search carries. If nothing was started, intent is null and this fails with a
     * NullPointerException rather than an assertion.
     */
    private static Intent opened(ImageSearch a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageGallery.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("Mode", -1));
        assertEquals(5, intent.getIntExtra("inclusion", -1));
        return intent;
    }

    @Test
    public void searchListsMatchingTagsAndFoldersAndOpensTheChosen() throws Exception {
        // The folder name Beachside also contains Beach, so one query matches both the tag and the
        // folder. The Home tag does not match, so a count of 2 shows it is left out.
        File f = picture("Beachside/sand.jpg", 8, 8);
        ITag beach = tag("Beach", add(f));
        tag("Home");
        ImageSearch a = search("Beach");
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // Row 0 is expected to be the tag and row 1 the folder, so tags are listed before folders.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent tag = opened(a);
        assertEquals(2, tag.getIntExtra("TYPE", -1));
        assertEquals(beach.getId(), tag.getIntExtra("TAG_ID", -1));
        assertEquals("Beach", tag.getStringExtra("TAG_NAME"));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent folder = opened(a);
        assertEquals(4, folder.getIntExtra("TYPE", -1));
        assertEquals("Beachside", folder.getStringExtra("TITLE"));
        // The expected bucket id is the decimal string of the hash code of the lower-cased parent
        // directory path.
        assertEquals(String.valueOf(f.getParent().toLowerCase().hashCode()),
                folder.getStringExtra("BUCKET_ID"));
    }

    @Test
    public void viewOnATagOrFolderUriOpensItDirectly() {
        ITag tag = tag("Beach");
        ImageSearch a = view("content://media/external/image/tags/" + tag.getId() + "/Beach");
        assertEquals(tag.getId(), opened(a).getIntExtra("TAG_ID", -1));
        assertTrue(a.isFinishing());

        // Here the bucket id -12 and the title Camera come only from the URI's last two path
        // segments, with no media row behind them.
        a = view("content://media/external/image/folders/-12/Camera");
        Intent folder = opened(a);
        assertEquals("-12", folder.getStringExtra("BUCKET_ID"));
        assertEquals("Camera", folder.getStringExtra("TITLE"));
        assertTrue(a.isFinishing());
    }

    private ImageSearch view(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(mApp, ImageSearch.class);
        return Robolectric.buildActivity(ImageSearch.class, intent).setup().get();
    }

    @Test
    public void noMatchShowsTheMessage() {
        tag("Beach");
        // zzz matches neither the Beach tag nor any folder, so the message view shows and the list
        // is hidden rather than left empty.
        ImageSearch a = search("zzz");
        TextView message = (TextView) a.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(a.getString(2131165193), message.getText().toString());
        assertEquals(View.GONE, a.findViewById(android.R.id.list).getVisibility());
    }
}
