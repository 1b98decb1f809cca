package com.motorola.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.motorola.gallery.stubs.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {
    private Application mApp;
    private ContentResolver mCr;
    private File mExt;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mCr = mApp.getContentResolver();
        MediaProvider.install();
        mExt = Environment.getExternalStorageDirectory();
    }

    /** A w x h picture, left half red and right half blue, saved as JPEG or PNG. */
    private File picture(String path, int w, int h, long modified) throws IOException {
        File f = new File(mExt, path);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                b.setPixel(x, y, x < w / 2 ? Color.RED : Color.BLUE);
            }
        }
        FileOutputStream out = new FileOutputStream(f);
        b.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        f.setLastModified(modified);
        return f;
    }

    private File video(String path, long modified) throws IOException {
        File f = new File(mExt, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        out.close();
        f.setLastModified(modified);
        return f;
    }

    private static List<String> names(ImageManager.IImageList list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getImageAt(i).getDisplayName());
        }
        return names;
    }

    private static ImageProperty property(int type, int tagId, String bucketId) {
        ImageProperty p = new ImageProperty();
        p.mInclusion = 5;
        p.mType = type;
        p.mTagId = tagId;
        p.mBucketId = bucketId;
        return p;
    }

    @Test
    public void galleryModelListsEachKindNewestFirst() throws Exception {
        picture("DCIM/Camera/cam1.jpg", 40, 30, 1000000000000L);
        video("DCIM/Camera/clip.mp4", 1100000000000L);
        File trip = picture("Trip/beach.png", 20, 20, 1200000000000L);
        picture("Trip/.hidden/skip.jpg", 20, 20, 1200000000000L);
        video("Movies/film.3gp", 1300000000000L);
        assertEquals(4, MediaProvider.scan(mCr, mExt));
        assertFalse(ImageManager.isMediaScannerScanning(mApp));

        ImageGalleryModel model = ImageGalleryModel.instance();
        assertEquals("[beach.png, cam1.jpg]",
                names(model.allImages(mApp, true, property(0, -1, null))).toString());
        assertEquals("[clip.mp4, cam1.jpg]",
                names(model.allImages(mApp, true, property(1, -1, null))).toString());
        ImageManager.IImageList videos = model.allImages(mApp, true, property(3, -1, null));
        assertEquals("[film.3gp, clip.mp4]", names(videos).toString());
        assertTrue(ImageManager.isVideo(videos.getImageAt(0)));
        assertNull(videos.getImageAt(2));
        String bucket = String.valueOf(trip.getParent().toLowerCase().hashCode());
        assertEquals("[beach.png]",
                names(model.allImages(mApp, true, property(4, -1, bucket))).toString());
        assertEquals(0, model.allImages(mApp, false, property(0, -1, null)).getCount());

        TagManager tm = TagManager.instance();
        ITag tag = tm.addTag(mCr, "sea");
        tm.attachTagToURIWithoutUpdateExif(mCr, tag, videos.getImageAt(0).fullSizeImageUri());
        ImageManager.IImageList tagged = model.allImages(mApp, true, property(2, tag.getId(), null));
        assertEquals("[film.3gp]", names(tagged).toString());
        assertEquals("[film.3gp, clip.mp4]",
                names(model.allImages(mApp, true, property(2, -10002, null))).toString());

        ImageManager.Albums albums = ImageManager.instance().new Albums(mApp);
        albums.buildBucketAlbumsList();
        assertEquals(3, albums.getAlbums().size());
        assertEquals("Camera", albums.getAlbums().get(0).getAlbumName());
        albums.buildAlbumsByTags();
        assertEquals(1, albums.getAlbums().size());
        assertTrue(albums.getAlbums().get(0).isTag());
        albums.setInclusion(1);
        albums.buildAlbumsByTags();
        assertEquals(0, albums.getAlbums().size());
    }

    @Test
    public void tagsAreAttachedQueriedAndDetachedWithExifKeywords() throws Exception {
        File f = picture("DCIM/Camera/tagged.jpg", 16, 16, 1000000000000L);
        Uri uri = MediaProvider.add(mCr, f);
        TagManager tm = TagManager.instance();
        ITag a = tm.addTag(mCr, "family");
        ITag b = tm.addTag(mCr, "my cat");
        assertEquals(a, tm.addTag(mCr, "family"));
        assertEquals(2, tm.getTags(mCr).size());

        HashSet<String> names = new HashSet<String>();
        for (ITag t : new ITag[] { a, b }) {
            tm.attachTagToURIWithoutUpdateExif(mCr, t, uri);
            names.add(t.getName());
        }
        tm.updateTagsToExif(mCr, names, uri);
        String comment = new ExifInterface(f.getPath()).getAttribute(
                ExifInterface.TAG_USER_COMMENT);
        assertTrue(comment, comment.contains("&&keyword&&"));
        assertTrue(comment, comment.contains("family") && comment.contains("\"my cat\""));
        assertEquals(2, tm.queryTagListForURI(mCr, uri).size());

        tm.detachTagFromURI(mCr, a, uri);
        List<ITag> left = tm.queryTagListForURI(mCr, uri);
        assertEquals(1, left.size());
        assertEquals("my cat", left.get(0).getName());
        comment = new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT);
        assertFalse(comment, comment.contains("family"));
        assertTrue(comment, comment.contains("\"my cat\""));

        tm.detachAllTagsFromUri(mCr, uri);
        assertEquals(0, tm.queryTagListForURI(mCr, uri).size());
    }

    @Test
    public void removeImageDeletesRowFileAndTags() throws Exception {
        File f = picture("DCIM/Camera/gone.jpg", 16, 16, 1000000000000L);
        File kept = picture("DCIM/Camera/kept.jpg", 16, 16, 900000000000L);
        Uri uri = MediaProvider.add(mCr, f);
        MediaProvider.add(mCr, kept);
        TagManager.instance().attachTagToURIWithoutUpdateExif(mCr,
                TagManager.instance().addTag(mCr, "x"), uri);
        ImageManager.Albums albums = ImageManager.instance().new Albums(mApp);
        ImageManager.IImageList list = albums.buildAllMedia();
        ImageManager.IImage image = list.getImageForUri(uri);
        assertEquals(uri, image.fullSizeImageUri());

        assertTrue(list.removeImage(image));
        assertFalse(f.exists());
        assertTrue(kept.exists());
        assertEquals(1, list.getCount());
        assertEquals("kept.jpg", list.getImageAt(0).getDisplayName());
        Cursor c = mCr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        c = mCr.query(com.motorola.android.provider.MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();

        final List<Integer> begun = new ArrayList<Integer>();
        final boolean[] finished = { false };
        List<ImageManager.IImage> all = new ArrayList<ImageManager.IImage>();
        all.add(list.getImageAt(0));
        list.removeImages(all, new ImageManager.IRemoveImageCallback() {
            public boolean onRemoveImageBegin(ImageManager.IImage img, int no) {
                begun.add(no);
                return true; // cancelled: nothing goes
            }

            public void onRemoveImageFinish(boolean result) {
                finished[0] = true;
            }
        });
        assertEquals("[0]", begun.toString());
        assertTrue(finished[0]);
        assertTrue(kept.exists());
        list.deactivate();
        assertEquals(1, list.getCount());
    }

    @Test
    public void rotateImageByTurnsTheStoredPicture() throws Exception {
        File f = picture("DCIM/Camera/turn.jpg", 40, 20, 1000000000000L);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "&&keyword&&kept");
        exif.saveAttributes();
        Uri uri = MediaProvider.add(mCr, f);
        ImageManager.IImage image = ImageManager.makeImageList(uri, mApp, 1).getImageForUri(uri);
        Bitmap thumb = image.miniThumbBitmap();
        assertTrue(thumb.getWidth() > thumb.getHeight());

        image.rotateImageBy(90);

        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        // clockwise: the left (red) half is now on top
        assertEquals(Color.RED, nearest(b.getPixel(10, 5)));
        assertEquals(Color.BLUE, nearest(b.getPixel(10, 35)));
        assertTrue(new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT)
                .contains("kept"));
        ImageManager.IImage again = ImageManager.makeImageList(uri, mApp, 1).getImageForUri(uri);
        assertEquals(20, again.getWidth());
        assertEquals(40, again.getHeight());
        thumb = again.miniThumbBitmap();
        assertTrue(thumb.getWidth() < thumb.getHeight());

        image.rotateImageBy(-180);
        b = BitmapFactory.decodeFile(f.getPath());
        assertEquals(Color.BLUE, nearest(b.getPixel(10, 5)));
    }

    private static int nearest(int pixel) {
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    @Test
    public void makeImageListFindsPictureAndVideoByUri() throws Exception {
        Uri pic = MediaProvider.add(mCr, picture("Trip/p.jpg", 16, 16, 1000000000000L));
        Uri vid = MediaProvider.add(mCr, video("Trip/v.mp4", 1000000000000L));
        ImageManager.IImage image = ImageManager.makeImageList(
                pic.buildUpon().appendQueryParameter("bucketId", "ALBUM").build(), mApp, 1)
                .getImageForUri(pic);
        assertTrue(ImageManager.isImage(image));
        assertEquals("image/jpeg", image.getMimeType());
        assertEquals(16, image.getWidth());
        ImageManager.IImage video = ImageManager.makeImageList(vid, mApp, 1).getImageForUri(vid);
        assertTrue(ImageManager.isVideo(video));
        assertEquals("video/mp4", video.getMimeType());
        assertEquals(8, video.fullSizeImageData().available());
        assertEquals(video, ImageManager.instance().getSingleImageListByUri(null, mCr, vid)
                .getImageAt(0));
        assertNull(ImageManager.makeImageList(Uri.parse("content://media/external/audio/media/1"),
                mApp, 1));
    }
}
