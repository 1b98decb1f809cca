/*
 * Opens ShowDetail on media rows built per test and reads its text views: name, tags, time, pixel
 * size or video duration, and file size. A tag edit click starts TagEdit with the item URI as both
 * data and the Uris extra, then finishes. For a row with latitude and longitude, a map click opens
 * a map link; with activity checks on, it falls back to any activity taking geo: URIs, and shows a
 * toast when none exists. The DISABLE_TAG_EDIT extra hides the whole bottom bar.
 */
package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowDetailTest extends MediaTestBase {

    /** As the details menu entry starts it. */
    private ShowDetail start(Uri uri, boolean disableTagEdit) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(mApp, ShowDetail.class);
        // The extra is only put when true, so the false case is an intent without the extra at
        // all.
        if (disableTagEdit) {
            intent.putExtra("DISABLE_TAG_EDIT", true);
        }
        return Robolectric.buildActivity(ShowDetail.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pictureShowsItsDetailsAndEditsTags() throws Exception {
        File f = picture("DCIM/Camera/pic.jpg", 40, 20);
        // A fixed modification time lets the expected text be built with the same pattern in the
        // default zone, and the label says the time came from the file.
        f.setLastModified(1300000000000L);
        Uri uri = add(f);
        tag("Beach", uri);
        tag("Family", uri);
        ShowDetail a = start(uri, false);

        assertEquals("pic.jpg", text(a, R.id.txt_image_name));
        // The two tags may come in either order, so both orders are accepted.
        assertTrue(text(a, R.id.txt_sub_label).matches("Beach, Family|Family, Beach"));
        assertEquals(a.getString(R.string.date_data_from_file_when_taken), text(a, R.id.label_time));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1300000000000L)),
                text(a, R.id.txt_time));
        // The picture was made 40 by 20, giving 40 X 20 px.
        assertEquals("40 X 20 px", text(a, R.id.txt_sub_infor));
        assertEquals(Formatter.formatFileSize(a, f.length()), text(a, R.id.txt_size));
        // The row has no latitude or longitude, so the map button is gone.
        assertEquals(View.GONE, a.findViewById(R.id.btn_tag_show_map).getVisibility());
        View editButton = a.findViewById(R.id.btn_tag_edit);
        int barWidth = a.findViewById(R.id.bottom_bar).getWidth();
        assertTrue(editButton.getWidth() < barWidth);
        // With the map button gone, the edit button is alone in the bar, narrower than it and
        // centred to within 2 pixels.
        assertEquals(barWidth / 2F, editButton.getLeft() + editButton.getWidth() / 2F, 2);

        editButton.performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(TagEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(uri, edit.getData());
        assertEquals(uri.toString(), edit.getStringExtra("Uris"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoShowsItsDurationAndUntaggedItemSaysNoTags() throws Exception {
        File f = new File(picture("Movies/x.jpg", 4, 4).getParentFile(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        out.close();
        ContentValues v = new ContentValues();
        // The duration is in milliseconds: 90500 is 90 whole seconds, shown as 01:30, so the extra
        // half second is dropped.
        v.put("duration", 90500);
        ShowDetail a = start(add(f, v), false);

        assertEquals(a.getString(R.string.video_duration), text(a, R.id.label_sub_infor));
        assertEquals("01:30", text(a, R.id.txt_sub_infor));
        // The clip was never tagged, so the tag line shows the no_tags text.
        assertEquals(a.getString(R.string.no_tags), text(a, R.id.txt_sub_label));
    }

    @Test
    public void placedPictureOpensTheMapUnlessTagEditIsDisabled() throws Exception {
        ContentValues v = new ContentValues();
        v.put("latitude", 37.5);
        v.put("longitude", -122.25);
        Uri uri = add(picture("DCIM/place.jpg", 8, 8), v);
        ShowDetail a = start(uri, false);
        View map = a.findViewById(R.id.btn_tag_show_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        map.performClick();
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        // The coordinates go into the q parameter as (latitude,longitude), exactly as stored in
        // the row.
        assertEquals("http://maps.google.com/maps?f=q&q=(37.5,-122.25)", shown.getDataString());
        assertTrue(a.isFinishing());

        // Without the Maps app any geo: viewer takes the place, and without one a toast says so.
        shadowOf(mApp).checkActivities(true);
        ComponentName viewer = new ComponentName("org.example.maps", "org.example.maps.Viewer");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        // The DEFAULT category is needed because implicit startActivity only resolves to
        // activities whose filters declare it.
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(viewer, geo);
        a = start(uri, false);
        a.findViewById(R.id.btn_tag_show_map).performClick();
        assertEquals("geo:37.5,-122.25", shadowOf(a).getNextStartedActivity().getDataString());
        // Once the viewer is removed, nothing takes the map link or a geo: URI, so the click shows
        // actv_not_found and still finishes.
        shadowOf(mApp.getPackageManager()).removeActivity(viewer);
        a = start(uri, false);
        a.findViewById(R.id.btn_tag_show_map).performClick();
        assertEquals(a.getString(R.string.actv_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // With tag edit disabled, the whole bottom bar, map button included, is hidden even though
        // this row has a place.
        assertEquals(View.GONE, start(uri, true).findViewById(R.id.bottom_bar).getVisibility());
    }
}
