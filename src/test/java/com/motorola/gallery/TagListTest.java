/*
 * Robolectric tests for TagList, a checklist of all stored tags. The caller passes the names
 * already checked as a comma-joined "Tags" extra, their count and a count of new tags still to
 * come. Save returns the checked names in "Tags" and the previously checked but now unchecked
 * names in "DelTags", each name followed by a comma. It refuses with a limit dialog when the total
 * would be too many. Rows are found and clicked through the adapter, and the D-pad centre key is
 * sent as a down and up pair.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TagListTest extends MediaTestBase {

    /** As a caller offering the tags of its items: "a,b" checked, and newTags still to come. */
    private TagList start(int newTags) {
        Intent intent = new Intent(mApp, TagList.class);
        intent.putExtra("Tags", "a,b");
        // TagNum agrees with the two names in "a,b".
        intent.putExtra("TagNum", 2);
        intent.putExtra("NewTagNum", newTags);
        return Robolectric.buildActivity(TagList.class, intent).setup().get();
    }

    /** The row checkbox of the named tag, as the list shows it. */
    private static CheckBox box(TagList a, String name) {
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((ITag) adapter.getItem(i)).getName())) {
                return (CheckBox) ((ViewGroup) adapter.getView(i, null, list)).getChildAt(1);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void savesCheckedAndUncheckedTags() {
        tag("a");
        tag("b");
        tag("c");
        TagList a = start(0);
        assertTrue(box(a, "a").isChecked());
        assertFalse(box(a, "c").isChecked());
        // b is unchecked and c checked, so the result is "a,c," for Tags and "b," for DelTags.
        box(a, "b").performClick();
        box(a, "c").performClick();
        a.findViewById(R.id.save).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("a,c,", result.getStringExtra("Tags"));
        assertEquals("b,", result.getStringExtra("DelTags"));
    }

    @Test
    public void tooManyTagsShowTheLimitDialog() {
        tag("a");
        tag("b");
        tag("c");
        // With three new tags pending, checking c as well is refused at save. The screen stays
        // open and shows the tag_max dialog.
        TagList a = start(3);
        box(a, "c").performClick();
        a.findViewById(R.id.save).performClick();

        assertFalse(a.isFinishing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.tag_max_title), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(R.string.tag_max_text2), shadowOf(d).getMessage().toString());
    }

    @Test
    public void withoutTagsShowsTheNoTagsView() {
        // With no stored tags the notag view shows, and the list and save button are hidden.
        TagList a = start(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.notag).getVisibility());
        assertEquals(View.GONE, a.getListView().getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.save).getVisibility());
    }

    @Test
    public void aRowBuiltAgainKeepsItsToggle() {
        tag("a");
        tag("b");
        tag("c");
        TagList a = start(0);
        box(a, "c").performClick();
        // Scrolled off and back, the row is built anew; a second toggle unchecks it.
        box(a, "c").performClick();
        a.findViewById(R.id.save).performClick();
        assertEquals("a,b,", shadowOf(a).getResultIntent().getStringExtra("Tags"));
    }

    @Test
    public void centreKeyTogglesTheSelectedRowAndPressesTheButtons() {
        tag("a");
        tag("b");
        tag("c");
        TagList a = start(0);
        // Touch focus is taken first so the selection at position 2, tag c, takes effect. The
        // centre key then toggles that row, and once save has focus it presses save.
        a.getListView().requestFocusFromTouch();
        a.getListView().setSelection(2);
        centre(a);
        a.findViewById(R.id.save).requestFocus();
        centre(a);
        assertTrue(a.isFinishing());
        assertEquals("a,b,c,", shadowOf(a).getResultIntent().getStringExtra("Tags"));
    }

    private static void centre(TagList a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Idling runs the click that the key release posts.
        idle();
    }
}
