package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.VideoView;

import com.motorola.gallery.stubs.MediaProvider;
import com.motorola.gallery.stubs.WallpaperShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImageTest {
    private ContentResolver mCr;
    private File mFolder;

    @Before
    public void setUp() {
        MediaProvider.install();
        mCr = RuntimeEnvironment.getApplication().getContentResolver();
        mFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        mFolder.mkdirs();
    }

    /** A w x h picture, left half red and right half blue; lists show the newest first. */
    private Uri picture(String name, int w, int h, long modified) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        for (int x = 0; x < w / 2; x++) {
            for (int y = 0; y < h; y++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        File f = new File(mFolder, name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        f.setLastModified(modified);
        return MediaProvider.add(mCr, f);
    }

    private Uri video(String name, long modified) throws IOException {
        File f = new File(mFolder, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        out.close();
        f.setLastModified(modified);
        return MediaProvider.add(mCr, f);
    }

    /** The intent ImageGallery.composeImageIntent sends for the item at pos of type's list. */
    private static Intent viewIntent(Uri uri, int pos, int type) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(RuntimeEnvironment.getApplication(), ViewImage.class);
        intent.putExtra("GalleryMode", true);
        intent.putExtra("POS", pos);
        intent.putExtra("TYPE", type);
        return intent;
    }

    private static Bitmap shown(Activity activity) {
        ImageView view = (ImageView) activity.findViewById(R.id.image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void nextPictureIndexComesBackAsResult() throws IOException {
        picture("old.png", 40, 30, 1000000000000L);
        Uri newest = picture("new.png", 60, 20, 2000000000000L);

        ViewImage viewer = Robolectric.buildActivity(ViewImage.class,
                viewIntent(newest, 0, 0)).setup().get();
        assertEquals(60, shown(viewer).getWidth());
        viewer.findViewById(R.id.next).performClick();
        assertEquals(40, shown(viewer).getWidth());
        // past the end it stays on the last picture
        viewer.findViewById(R.id.next).performClick();
        viewer.finish();
        assertEquals(1, shadowOf(viewer).getResultCode());
    }

    @Test
    public void albumSlideshowAdvancesByItselfOverPicturesOnly() throws IOException {
        Uri first = picture("a.png", 50, 20, 3000000000000L);
        video("b.mp4", 2000000000000L);
        picture("c.png", 30, 20, 1000000000000L);
        String bucketId = String.valueOf(mFolder.getAbsolutePath().toLowerCase().hashCode());

        // As AlbumsNavigator's slideshow item starts it: no POS, the album's first item.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                first.buildUpon().appendQueryParameter("bucketId", "ALBUM").build());
        intent.setClass(RuntimeEnvironment.getApplication(), ViewImage.class);
        intent.putExtra("TYPE", 4);
        intent.putExtra("TITLE", "Trip");
        intent.putExtra("BUCKET_ID", bucketId);
        intent.putExtra("slideshow", true);
        intent.putExtra("GalleryMode", true);
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
        assertEquals(50, shown(viewer).getWidth());

        ShadowLooper.idleMainLooper(ViewImage.SLIDESHOW_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(30, shown(viewer).getWidth());
        assertEquals(2, viewer.mCurrentPosition);
        ShadowLooper.idleMainLooper(ViewImage.SLIDESHOW_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(0, viewer.mCurrentPosition);
    }

    @Test
    public void videoItemPlays() throws IOException {
        picture("p.png", 20, 20, 1000000000000L);
        Uri clip = video("clip.mp4", 2000000000000L);

        Intent intent = viewIntent(clip, 0, 3);
        intent.putExtra("playvideo", true);
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.video));
        assertEquals(clip.toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    private static Intent cropIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), CropImage.class);
        intent.setData(uri);
        return intent;
    }

    @Test
    public void cropReturnsMovedCropAtAskedSize() throws IOException {
        Uri uri = picture("wide.png", 200, 100, 1000000000000L);
        Intent intent = cropIntent(uri);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 24);
        intent.putExtra("outputY", 24);
        intent.putExtra("return-data", true);
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        CropImage.CropView view = (CropImage.CropView) crop.findViewById(R.id.crop_view);
        assertEquals(80f, view.mCrop.width(), 0.5f);
        assertEquals(80f, view.mCrop.height(), 0.5f);
        // dragged to the far left it takes the red half only
        view.moveBy(-500, 0);
        crop.findViewById(R.id.btn_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap data = shadowOf(crop).getResultIntent().getParcelableExtra("data");
        assertEquals(24, data.getWidth());
        assertEquals(24, data.getHeight());
        assertEquals(Color.RED, data.getPixel(20, 12));
    }

    @Test
    public void circleCropClearsTheCornersAndCancelCancels() throws IOException {
        Intent intent = cropIntent(picture("sq.png", 60, 60, 1000000000000L));
        intent.putExtra("circleCrop", "true");
        intent.putExtra("return-data", true);
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        crop.findViewById(R.id.btn_save).performClick();
        Bitmap data = shadowOf(crop).getResultIntent().getParcelableExtra("data");
        assertEquals(0, Color.alpha(data.getPixel(0, 0)));
        assertEquals(255, Color.alpha(data.getPixel(24, 24)));

        crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        crop.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    /**
     * ImageGallery does not compile in this branch yet: its picker's step (a picked item with a
     * "crop" extra goes to CropImage with the caller's extras, and the crop's result is handed
     * back unchanged) is driven by hand here, as launchCropperOrFinish does it.
     */
    @Test
    @Config(shadows = WallpaperShadow.class)
    public void pickWallpaperSetsTheCroppedPicture() throws IOException {
        Uri uri = picture("wall.png", 300, 200, 1000000000000L);
        PickWallpaper pick = Robolectric.buildActivity(PickWallpaper.class).setup().get();
        Intent picker = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertEquals("true", picker.getStringExtra("crop"));

        Intent cropIntent = cropIntent(uri);
        cropIntent.putExtras(picker.getExtras());
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
        crop.findViewById(R.id.btn_save).performClick();

        shadowOf(pick).receiveResult(picker, shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
        Bitmap wallpaper = WallpaperShadow.sBitmap;
        assertNotNull(wallpaper);
        DisplayMetrics dm = pick.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, wallpaper.getWidth());
        assertEquals(dm.heightPixels, wallpaper.getHeight());
        assertTrue(pick.isFinishing());
    }
}
