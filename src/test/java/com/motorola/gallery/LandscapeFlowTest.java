/*
 * Runs the gallery and album screens under the land qualifier, where they show an ImageFlowView
 * cover flow. Before each test, four files are copied from stubs/media into external storage and
 * scanned into MediaProvider. Tests move the top frame with D-pad keys, click frames and read the
 * intents or results the activities produce, calling settle after each step so posted work has
 * finished before anything is checked. The last test races FlowViewAdapter.stop against a
 * mini-thumbnail worker that is still inside its callback, using two latches to hold that worker
 * at a fixed point.
 */
package com.motorola.gallery;

import static com.motorola.gallery.ImageGalleryTest.launch;
import static com.motorola.gallery.ImageGalleryTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;

import com.motorola.gallery.stubs.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** The landscape cover flow over the media of stubs/media (three pictures and a video). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MediaProvider.install();
        File ext = Environment.getExternalStorageDirectory();
        // Files.copy without options throws if the target already exists, so this relies on
        // external storage starting empty for each test.
        for (String f : new String[] {"DCIM/Camera/sun.jpg", "DCIM/Camera/clip.avi", "DCIM/Camera/tree.jpg", "Pictures/card.png"}) {
            File to = new File(ext, f);
            to.getParentFile().mkdirs();
            Files.copy(new File("stubs/media", f).toPath(), to.toPath());
        }
        MediaProvider.scan(app.getContentResolver(), ext);
    }

    @Test
    public void galleryShowsAFramePerPictureAndAFrameClickOpensIt() throws Exception {
        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, launch(0)).setup().get();
        settle();
        ImageFlowView flow = (ImageFlowView) gallery.findViewById(R.id.imageflow);
        // Three frames for four files: the clip.avi video sits in the same folder as two of the
        // pictures but gets no frame in this flow.
        assertEquals(3, flow.mListGroup.getCount());
        assertEquals(flow.mListGroup, flow.mWorldView.getMainWidget());
        // Right, right, left from index 0 leaves the top frame at 1, and the gallery's current
        // index is expected to follow the flow.
        key(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(gallery, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, flow.getTopImageIndex());
        assertEquals(1, gallery.mCurrentImageInd);
        // The frame on top fills the detail bar and the date indicator.
        ImageManager.IImage top = gallery.mAllImages.getImageAt(1);
        assertEquals(top.getDisplayName(), ImageGalleryTest.text(gallery, R.id.line1));
        assertEquals(gallery.buildSection(top), ImageGalleryTest.text(gallery, R.id.text_title));
        // With no multi-select mode on, clicking the top frame starts ViewImage on that picture's
        // full-size URI.
        flow.performItemClick(flow.getTopImageIndex());
        settle();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), view.getComponent().getClassName());
        assertEquals(gallery.mAllImages.getImageAt(1).fullSizeImageUri(), view.getData());
    }

    /** Presses and releases a D-pad key on the screen. */
    private static void key(Activity a, int code) throws InterruptedException {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        // settle runs after both events, so any scroll the key started has finished before the
        // caller reads the index.
        settle();
    }

    @Test
    public void multiSelectChecksFramesAndPickModeReturnsTheClickedOne() throws Exception {
        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, launch(0)).setup().get();
        settle();
        gallery.openOptionsMenu();
        // In multi-select mode, a frame click toggles that frame's check instead of opening it,
        // which is why no activity is expected below.
        gallery.mOptionMenu.performIdentifierAction(R.id.menu_item_mul, 0);
        settle();
        ImageFlowView flow = (ImageFlowView) gallery.findViewById(R.id.imageflow);
        flow.performItemClick(flow.getTopImageIndex());
        settle();
        // Only frame 0, the top frame after launch, is checked, and the flow's own selection array
        // and the gallery's count agree with it.
        assertTrue(gallery.getCheckStatus(0) && !gallery.getCheckStatus(1));
        assertTrue(flow.mListGroup.isItemSelected[0]);
        assertEquals(1, gallery.mCheckedCount);
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // For a pick request, the gallery returns the clicked picture's URI as RESULT_OK and
        // finishes instead of starting a viewer.
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*").setClass(app, ImageGallery.class);
        gallery = Robolectric.buildActivity(ImageGallery.class, pick).setup().get();
        settle();
        key(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
        flow = (ImageFlowView) gallery.findViewById(R.id.imageflow);
        flow.performItemClick(flow.getTopImageIndex());
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(gallery.mAllImages.getImageAt(1).fullSizeImageUri(),
                shadowOf(gallery).getResultIntent().getData());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void albumsShowAFramePerFolderAndAFrameClickOpensIt() throws Exception {
        AlbumsNavigator albums = Robolectric.buildActivity(AlbumsNavigator.class, launch(4)).setup().get();
        settle();
        ImageFlowView flow = (ImageFlowView) albums.findViewById(R.id.album_flow);
        // Two frames, one per folder holding pictures: DCIM/Camera and Pictures, with Pictures at
        // index 1.
        assertEquals(2, flow.mListGroup.getCount());
        flow.performItemClick(1);
        settle();
        Intent open = shadowOf(albums).getNextStartedActivity();
        assertEquals(ImageGallery.class.getName(), open.getComponent().getClassName());
        assertEquals("Pictures", open.getStringExtra("TITLE"));
    }

    @Test
    public void stopEndsTheLoadersWhenAMiniThumbnailStepsUpToItsThumbnailMeanwhile() throws Exception {
        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, launch(0)).setup().get();
        settle();
        final FlowViewAdapter adapter = ((ImageFlowView) gallery.findViewById(R.id.imageflow)).mAdapter;
        // Setting mStepLoading makes the load below go on from the mini thumbnail to its
        // thumbnail, which is the case stop() must cope with.
        adapter.mStepLoading = true;
        final CountDownLatch loading = new CountDownLatch(1);
        final CountDownLatch stopping = new CountDownLatch(1);
        // Not posted back: the mini worker itself runs this, and stop() comes while it does.
        adapter.getMiniBitmap(1, 128, 128, new FlowViewAdapter.LoadedCallback() {
            public void run(Bitmap bitmap, boolean bad) {
                // The first latch tells the test the worker has entered the callback; the second
                // keeps it there until stop() is already blocked.
                loading.countDown();
                try {
                    stopping.await();
                } catch (InterruptedException e) {
                }
            }
        }, true, false);
        loading.await();
        Thread stop = new Thread(adapter::stop);
        stop.start();
        // Polls until the stop thread is in WAITING, taken as stop() waiting on the busy worker,
        // and only then releases the worker.
        while (stop.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        stopping.countDown();
        // The five-second bound turns a stop() that never returns into a failed assertion instead
        // of a hung test.
        stop.join(5000);
        assertFalse(stop.isAlive());
    }
}
