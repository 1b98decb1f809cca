package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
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
        for (String f : new String[] {"DCIM/Camera/sun.jpg", "DCIM/Camera/clip.avi", "DCIM/Camera/tree.jpg", "Pictures/card.png"}) {
            File to = new File(ext, f);
            to.getParentFile().mkdirs();
            Files.copy(new File("stubs/media", f).toPath(), to.toPath());
        }
        MediaProvider.scan(app.getContentResolver(), ext);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(60);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryShowsAFramePerPictureAndAFrameClickOpensIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("TYPE", 0).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, intent).setup().get();
        settle();
        ImageFlowView flow = (ImageFlowView) gallery.findViewById(R.id.imageflow);
        assertEquals(3, flow.mListGroup.getCount());
        assertEquals(flow.mListGroup, flow.mWorldView.getMainWidget());
        flow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        assertEquals(1, flow.getTopImageIndex());
        assertEquals(1, gallery.mCurrentImageInd);
        flow.performItemClick(flow.getTopImageIndex());
        settle();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), view.getComponent().getClassName());
        assertEquals(gallery.mAllImages.getImageAt(1).fullSizeImageUri(), view.getData());
    }

    @Test
    public void albumsShowAFramePerFolderAndAFrameClickOpensIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("TYPE", 4).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        AlbumsNavigator albums = Robolectric.buildActivity(AlbumsNavigator.class, intent).setup().get();
        settle();
        ImageFlowView flow = (ImageFlowView) albums.findViewById(R.id.album_flow);
        assertEquals(2, flow.mListGroup.getCount());
        flow.performItemClick(1);
        settle();
        Intent open = shadowOf(albums).getNextStartedActivity();
        assertEquals(ImageGallery.class.getName(), open.getComponent().getClassName());
        assertEquals("Pictures", open.getStringExtra("TITLE"));
    }
}
