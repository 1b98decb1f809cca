/*
 * Checks that GlobalConfig.setSpinner fills a spinner from the string array that matches the
 * inclusion and returns the expected position. It also checks that setSpinner updates the static
 * ITEM_ positions, setting -1 for entries the inclusion leaves out. The three calls share those
 * statics, so their order matters.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {

    /**
     * Reads the adapter's items as strings, in display order.
     */
    private static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            entries.add(spinner.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    @Test
    public void setSpinnerFillsTheSpinnerFromTheInclusionsArray() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Spinner spinner = new Spinner(act);

        // pictures only: no video entry, the folder entry moves up
        assertEquals(3, GlobalConfig.setSpinner(spinner, GlobalConfig.getPosByType(1, 4), 1, act));
        // The resource ids are written as literal integers, so they stay tied to the generated R
        // values.
        assertEquals(Arrays.asList(act.getResources().getStringArray(2131230723)),
                entries(spinner));
        assertEquals(-1, GlobalConfig.ITEM_VIDEO);
        assertEquals(3, GlobalConfig.ITEM_FOLDER);

        // videos only: no all-pictures entry
        assertEquals(2, GlobalConfig.setSpinner(spinner, GlobalConfig.getPosByType(4, 3), 4, act));
        assertEquals(Arrays.asList(act.getResources().getStringArray(2131230724)),
                entries(spinner));
        assertEquals(-1, GlobalConfig.ITEM_ALL_PIC);
        assertEquals(2, GlobalConfig.ITEM_VIDEO);

        // both, last, so that the positions end as the other tests expect them
        assertEquals(3, GlobalConfig.setSpinner(spinner, GlobalConfig.getPosByType(5, 3), 5, act));
        assertEquals(Arrays.asList(act.getResources().getStringArray(2131230722)),
                entries(spinner));
        // With both kinds the spinner holds five entries, and the video entry sits at 3.
        assertEquals(5, spinner.getCount());
        assertEquals(3, GlobalConfig.ITEM_VIDEO);
    }
}
