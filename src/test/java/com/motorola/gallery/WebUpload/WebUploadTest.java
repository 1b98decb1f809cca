/*
 * Robolectric tests for sharing media as mail through WebUpload and for the address screens behind
 * it. The stored addresses live in WebUploadDbAdapter, which the tests seed and read directly.
 * WebUpload sends the shared streams to a mail composer with the stored addresses. With no address
 * stored it opens WebAddrsSetting, where addresses are added, edited and deleted through
 * WebAddAddrDlg and WebEditAddrDlg. Each step takes the intent the current activity started,
 * checks its target and builds the next activity from it. Dialog results are fed back with
 * receiveResult.
 */
package com.motorola.gallery.WebUpload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.motorola.gallery.GallerySettings;
import com.motorola.gallery.R;
import com.motorola.gallery.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri one = Uri.parse("content://media/external/images/media/1");
    private final Uri two = Uri.parse("content://media/external/video/media/2");

    private WebUploadDbAdapter db() {
        // Opens a new adapter on every call.
        return new WebUploadDbAdapter(app).open();
    }

    private ArrayList<String> stored() {
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = db().fetchAllWebAddrs();
        while (c.moveToNext()) {
            // Column 1 of each row holds the address text, read in cursor order.
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }

    private Intent started(Activity a, Class<?> expected) {
        // Takes the next started intent and asserts it targets the expected class.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    @Test
    public void shareOneOpensComposerWithStoredAddressesLessTestUser() {
        db().createWebAddr("ann@example.org");
        // The string web_label_testuser is stored as an address too, but it must be left out of
        // the recipients.
        db().createWebAddr(app.getString(R.string.web_label_testuser));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, one);
        WebUpload upload = open(WebUpload.class, send);

        Intent mail = shadowOf(upload).getNextStartedActivity();
        assertEquals("com.google.android.gm.ComposeActivityGmail", mail.getComponent().getClassName());
        assertArrayEquals(new String[] {"ann@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.web_upload_text), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A single stream goes out wrapped in a list under EXTRA_STREAM.
        assertEquals(Arrays.asList(one), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(upload.isFinishing());
    }

    @Test
    public void shareSeveralFallsBackToEmailThenToast() throws Exception {
        db().createWebAddr("ann@example.org");
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(one, two));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Makes startActivity fail when no activity matches. The first composer has no matching
        // activity, so the test reaches the fallback.
        shadowOf(app).checkActivities(true);
        ComponentName email = new ComponentName("com.android.email", "com.android.email.activity.MessageCompose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an email composer that accepts SEND_MULTIPLE of any type, which the fallback
        // then reaches.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(email);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(email, filter);
        Intent mail = shadowOf(open(WebUpload.class, new Intent(send))).getNextStartedActivity();
        assertEquals("com.android.email.activity.MessageCompose", mail.getComponent().getClassName());
        assertEquals(uris, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {"ann@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Once that composer is removed as well, nothing starts and a noemailapp toast is shown.
        shadowOf(app.getPackageManager()).removeActivity(email);
        assertNull(shadowOf(open(WebUpload.class, new Intent(send))).getNextStartedActivity());
        assertEquals(app.getString(R.string.noemailapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAddressOpensListAndBackReturnsToUpload() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, one);
        // With no stored address, the address list is opened with SEND_EMAIL set.
        Intent list = started(open(WebUpload.class, send), WebAddrsSetting.class);
        assertTrue(list.getBooleanExtra("SEND_EMAIL", false));

        WebAddrsSetting setting = open(WebAddrsSetting.class, list);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.no_webupload_hint).getVisibility());
        // Back on that list starts WebUpload again with the original action and stream.
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = started(setting, WebUpload.class);
        assertEquals(Intent.ACTION_SEND, back.getAction());
        assertEquals(one, back.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void add(WebAddrsSetting setting, String text) {
        // Menu item 1 opens the add dialog.
        assertTrue(shadowOf(setting).clickMenuItem(1));
        WebAddAddrDlg dlg = open(WebAddAddrDlg.class, started(setting, WebAddAddrDlg.class));
        ((MultiAutoCompleteTextView) dlg.findViewById(R.id.add_address_field)).setText(text);
        dlg.findViewById(R.id.add_addr_btn).performClick();
        assertTrue(dlg.isFinishing());
        // The list is given a cancelled result with no data. Its refresh must not rely on the
        // dialog's result code.
        shadowOf(setting).receiveResult(new Intent(setting, WebAddAddrDlg.class), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void addDropsEmptyAndDuplicateEntries() {
        WebAddrsSetting setting = open(WebAddrsSetting.class, new Intent());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.no_webuploadlogo_icon).getVisibility());
        // Surrounding spaces are trimmed, the empty entry is dropped and the repeat is not stored
        // twice.
        add(setting, " ann@example.org ");
        add(setting, "");
        add(setting, "ann@example.org");
        add(setting, "bob@example.org");
        assertEquals(Arrays.asList("ann@example.org", "bob@example.org"), stored());
        assertEquals(2, setting.getListView().getAdapter().getCount());
        assertEquals(View.INVISIBLE, setting.findViewById(R.id.no_webupload_hint).getVisibility());
    }

    private void edit(WebAddrsSetting setting, Intent intent, String text) {
        WebEditAddrDlg dlg = open(WebEditAddrDlg.class, intent);
        MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) dlg.findViewById(R.id.add_address_field);
        // The dialog opens with the current address from the "name" extra in its field.
        assertEquals(intent.getStringExtra("name"), field.getText().toString());
        field.setText(text);
        dlg.findViewById(R.id.save_addr_btn).performClick();
        assertTrue(dlg.isFinishing());
        shadowOf(setting).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void editRenamesAndRejectsEmptyOrTakenNames() {
        db().createWebAddr("ann@example.org");
        db().createWebAddr("bob@example.org");
        WebAddrsSetting setting = open(WebAddrsSetting.class, new Intent());
        ListView list = setting.getListView();
        // Builds the row views so rows can be clicked.
        shadowOf(list).populateItems();

        list.performItemClick(list.getChildAt(0), 0, 0);
        // An empty name is refused with editaddr_empty.
        edit(setting, started(setting, WebEditAddrDlg.class), "");
        assertEquals(app.getString(R.string.editaddr_empty), ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Renaming to an address already stored is refused with editaddr_already_exists, and the
        // store is unchanged.
        edit(setting, started(setting, WebEditAddrDlg.class), "bob@example.org");
        assertEquals(app.getString(R.string.editaddr_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ann@example.org", "bob@example.org"), stored());

        // Rows are built again because the list has reloaded.
        shadowOf(list).populateItems();
        assertTrue(list.getChildAt(1).performLongClick());
        // Long-pressing row 1 and choosing context item 5 edits bob's address.
        assertTrue(setting.onContextItemSelected(new RoboMenuItem(5)));
        Intent intent = started(setting, WebEditAddrDlg.class);
        assertEquals("bob@example.org", intent.getStringExtra("name"));
        edit(setting, intent, "carl@example.org");
        assertEquals(Arrays.asList("ann@example.org", "carl@example.org"), stored());
    }

    @Test
    public void deleteRemovesRowAndShowsHintWhenEmpty() {
        db().createWebAddr("ann@example.org");
        WebAddrsSetting setting = open(WebAddrsSetting.class, new Intent());
        ListView list = setting.getListView();
        shadowOf(list).populateItems();
        assertTrue(list.getChildAt(0).performLongClick());
        // Context item 10 deletes the row, and the empty list shows the hint again.
        assertTrue(setting.onContextItemSelected(new RoboMenuItem(10)));
        assertTrue(stored().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.no_webupload_hint).getVisibility());
    }

    @Test
    public void addressFieldCompletesContactsAndDropsInvalidAddresses() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann Lee");
        // Adds a contact and an email row linked to it by the id parsed from the insert URI.
        Uri ann = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues email = new ContentValues();
        email.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContentUris.parseId(ann));
        email.put(ContactsContract.CommonDataKinds.Email.ADDRESS, "ann@example.org");
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, email);

        WebAddAddrDlg dlg = open(WebAddAddrDlg.class, new Intent());
        MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) dlg.findViewById(R.id.add_address_field);
        field.append("lee");
        // Completion results arrive after a filter pass. This polls up to 100 times at 10 ms,
        // idling the looper each round.
        for (int i = 0; i < 100 && field.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, field.getAdapter().getCount());
        field.showDropDown();
        ShadowLooper.idleMainLooper();
        field.setListSelection(0);
        ShadowLooper.idleMainLooper();
        field.performCompletion();
        // Completion inserts the contact's display name with the address in angle brackets, then
        // ", ".
        assertEquals("Ann Lee <ann@example.org>, ", field.getText().toString());

        field.setText("nobody, bob@example.org");
        // Validation drops "nobody", which is not an address, and keeps the valid one after its
        // separator.
        field.performValidation();
        assertEquals(", bob@example.org", field.getText().toString());
    }

    @Test
    public void settingsEntryOpensAddressList() {
        GallerySettings settings = open(GallerySettings.class, new Intent());
        ListView list = settings.getListView();
        shadowOf(list).populateItems();
        // Finds the settings row whose item is the preference with key manage_upload_events_key,
        // and clicks it.
        Object entry = settings.findPreference(app.getString(R.string.manage_upload_events_key));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == entry) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        started(settings, WebAddrsSetting.class);
    }
}
