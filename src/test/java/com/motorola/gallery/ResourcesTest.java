/*
 * Checks that the app's resources load under Robolectric. GallerySettings must open with its
 * preferences in place. Raw numeric ids must resolve to a non-empty string, to a layout whose root
 * is a TextView, and to a layout holding both a list and a message view.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void settingsOpenWithTheirPreferences() {
        GallerySettings settings = Robolectric.setupActivity(GallerySettings.class);
        CheckBoxPreference contacts =
                (CheckBoxPreference) settings.findPreference("pref_gallery_tag_with_contacts");
        // No preference has been saved in a fresh run, so this pins the default of the contacts
        // tag preference to checked.
        assertTrue(contacts.isChecked());
        assertNotNull(settings.uploadPref);
    }

    @Test
    public void numericIdsResolveToTheirResources() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The ids are given as raw numbers, so these checks fail if the generated resource ids
        // shift.
        assertTrue(activity.getString(2131165224).length() > 0);
        View spinnerItem = activity.getLayoutInflater().inflate(2130903063, null);
        assertTrue(spinnerItem instanceof TextView);
        activity.setContentView(2130903058);
        assertNotNull(activity.findViewById(android.R.id.list));
        assertNotNull(activity.findViewById(R.id.message));
    }
}
