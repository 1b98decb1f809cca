package com.motorola.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.motorola.android.provider.MediaStoreExt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Singleton giving the gallery its media: lists of the pictures and videos in the media
 * provider, the albums made of tags and folders, and the thumbnails of each item.
 * Inclusion is a bit mask: 1 pictures, 4 videos, 5 both. Lists are newest first.
 */
public class ImageManager {
    private static final String TAG = "ImageManager";

    public static final int INCLUDE_IMAGES = 1;
    public static final int INCLUDE_VIDEOS = 4;

    static final int THUMB_SIZE = 320;
    static final int MINI_THUMB_SIZE = 96;

    /** Pictures over this many pixels are not decoded whole: no rotate, edit or set-as. */
    static final long MAX_IMAGE_PIXELS = 8L * 1024 * 1024;

    private static ImageManager sInstance;

    private static final String[] IMAGE_PROJECTION = {
        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.LATITUDE,
        MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.ORIENTATION,
    };

    private static final String[] VIDEO_PROJECTION = {
        MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.WIDTH,
        MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.LATITUDE,
        MediaStore.Video.Media.LONGITUDE, MediaStore.Video.Media.DURATION,
    };

    public static synchronized ImageManager instance() {
        if (sInstance == null) {
            sInstance = new ImageManager();
        }
        return sInstance;
    }

    private ImageManager() {
    }

    /** The card is full: a picture or thumbnail could not be written. */
    public static class SDFullException extends IOException {
        public SDFullException(String message) {
            super(message);
        }
    }

    /** The picture is too large to be decoded whole. */
    public static class ImageSizeTooBigException extends Exception {
        public ImageSizeTooBigException(String message) {
            super(message);
        }
    }

    /** One picture or video. */
    public interface IImage {
        Uri fullSizeImageUri();
        long fullSizeImageId();
        InputStream fullSizeImageData();
        Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels)
                throws ImageSizeTooBigException;
        Bitmap thumbBitmap() throws IOException, ImageSizeTooBigException;
        Bitmap miniThumbBitmap() throws IOException, ImageSizeTooBigException;
        boolean rotateImageBy(int degrees) throws IOException, ImageSizeTooBigException;
        String getMimeType();
        String getDataPath();
        String getDisplayName();
        long getDateTaken();
        long getDateModified();
        long getDateAdded();
        int getWidth();
        int getHeight();
        int getDuration();
        double getLatitude();
        double getLongitude();
    }

    public interface IRemoveImageCallback {
        /** Returns true to stop removing. */
        boolean onRemoveImageBegin(IImage image, int no);
        void onRemoveImageFinish(boolean result);
    }

    /** A list of pictures and videos, newest first. */
    public interface IImageList {
        public interface ThumbCheckCallback {
            /** Returns false to stop checking. */
            boolean checking(int left, int count);
            void finish();
        }

        int getCount();
        IImage getImageAt(int i);
        IImage getImageForUri(Uri uri);
        boolean isEmpty();
        void deactivate();
        boolean removeImage(IImage image);
        void removeImages(List<IImage> images, IRemoveImageCallback cb);
        void checkThumbnails(ThumbCheckCallback cb) throws IOException;
    }

    public static boolean isImage(IImage image) {
        return image instanceof Image;
    }

    public static boolean isVideo(IImage image) {
        return image instanceof VideoObject;
    }

    public static boolean isImageMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("image/");
    }

    public static boolean isImageTooBig(Context context, IImage image) {
        return (long) image.getWidth() * image.getHeight() > MAX_IMAGE_PIXELS;
    }

    public static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True while the media scanner works on external storage. */
    public static boolean isMediaScannerScanning(Context context) {
        Cursor c = context.getContentResolver().query(MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        boolean scanning = false;
        if (c != null) {
            if (c.moveToFirst()) {
                scanning = "external".equals(c.getString(0));
            }
            c.close();
        }
        return scanning;
    }

    /**
     * The list that an item URI belongs to: all pictures, or all videos, of the item's folder
     * when the URI gives ?bucketId=<id>, else of the whole card. sort: lists are newest first.
     */
    public static IImageList makeImageList(Uri uri, Context context, int sort) {
        if (uri == null || context == null) {
            return null;
        }
        String bucketId = uri.getQueryParameter("bucketId");
        String selection = null;
        String[] args = null;
        if (bucketId != null && bucketId.matches("-?\\d+")) {
            selection = MediaStore.Images.Media.BUCKET_ID + "=?";
            args = new String[] { bucketId };
        }
        int inclusion = inclusionOf(uri);
        if (inclusion == 0) {
            return null;
        }
        return new BaseImageList(context.getContentResolver(), inclusion, selection, args);
    }

    /** Which table a media URI names: 1 pictures, 4 videos, 0 neither. */
    private static int inclusionOf(Uri uri) {
        String s = uri.buildUpon().clearQuery().build().toString();
        if (s.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            return INCLUDE_IMAGES;
        } else if (s.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
            return INCLUDE_VIDEOS;
        }
        return 0;
    }

    public IImageList emptyImageList() {
        return new BaseImageList(null, 0, null, null);
    }

    /** A list holding only the picture or video that the item URI names. */
    public IImageList getSingleImageListByUri(Context context, ContentResolver cr, Uri uri) {
        int inclusion = inclusionOf(uri);
        long id;
        try {
            id = ContentUris.parseId(uri.buildUpon().clearQuery().build());
        } catch (RuntimeException e) {
            return null;
        }
        if (inclusion == 0 || id < 0) {
            return null;
        }
        return new BaseImageList(cr, inclusion, MediaStore.MediaColumns._ID + "=?",
                new String[] { String.valueOf(id) });
    }

    /** Picture and video rows share this snapshot; it stays valid when its list is closed. */
    abstract static class BaseImage implements IImage {
        final ContentResolver mCr;
        final Uri mUri;
        final long mId;
        String mData;
        String mName;
        String mMimeType;
        long mDateTaken;
        long mDateModified;
        long mDateAdded;
        int mWidth;
        int mHeight;
        double mLatitude;
        double mLongitude;

        BaseImage(ContentResolver cr, Uri baseUri, Cursor c) {
            mCr = cr;
            mId = c.getLong(0);
            mUri = ContentUris.withAppendedId(baseUri, mId);
            mData = c.getString(1);
            mName = c.getString(2);
            mMimeType = c.getString(3) == null ? "" : c.getString(3);
            mDateTaken = c.getLong(4);
            mDateModified = c.getLong(5);
            mDateAdded = c.getLong(6);
            mWidth = c.getInt(7);
            mHeight = c.getInt(8);
            mLatitude = c.getDouble(9);
            mLongitude = c.getDouble(10);
        }

        public Uri fullSizeImageUri() { return mUri; }
        public long fullSizeImageId() { return mId; }
        public String getMimeType() { return mMimeType; }
        public String getDataPath() { return mData; }
        public String getDisplayName() { return mName; }
        public long getDateTaken() { return mDateTaken; }
        public long getDateModified() { return mDateModified; }
        public long getDateAdded() { return mDateAdded; }
        public int getWidth() { return mWidth; }
        public int getHeight() { return mHeight; }
        public int getDuration() { return 0; }
        public double getLatitude() { return mLatitude; }
        public double getLongitude() { return mLongitude; }

        public InputStream fullSizeImageData() {
            try {
                return new FileInputStream(mData);
            } catch (IOException e) {
                GLog.e(TAG, "cannot open " + mData, e);
                return new java.io.ByteArrayInputStream(new byte[0]);
            }
        }

        /** Newest-first order key: date taken, else date modified, in ms. */
        long sortDate() {
            return mDateTaken != 0 ? mDateTaken : mDateModified * 1000L;
        }

        public Bitmap thumbBitmap() throws IOException, ImageSizeTooBigException {
            return thumbnail(false);
        }

        public Bitmap miniThumbBitmap() throws IOException, ImageSizeTooBigException {
            return thumbnail(true);
        }

        /** The stored thumbnail, made and stored first when missing; null if none can be made. */
        Bitmap thumbnail(boolean mini) throws IOException {
            File f = thumbFile(mini);
            if (f.exists()) {
                Bitmap b = BitmapFactory.decodeFile(f.getPath());
                if (b != null) {
                    return b;
                }
            }
            Bitmap b = makeThumbnail(mini ? MINI_THUMB_SIZE : THUMB_SIZE);
            if (b != null) {
                storeThumbnail(f, b);
            }
            return b;
        }

        abstract Bitmap makeThumbnail(int size);

        /** Thumbnails are stored on the card under DCIM/.thumbnails. */
        File thumbFile(boolean mini) {
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
            String kind = (this instanceof VideoObject) ? "v" : "i";
            return new File(dir, kind + mId + (mini ? "_mini.jpg" : ".jpg"));
        }

        boolean hasThumbnails() {
            return thumbFile(true).exists() && thumbFile(false).exists();
        }

        void dropThumbnails() {
            thumbFile(true).delete();
            thumbFile(false).delete();
        }

        void storeThumbnail(File f, Bitmap b) throws IOException {
            File dir = f.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return; // nowhere to keep it: the thumbnail is made again next time
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                b.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } catch (IOException e) {
                f.delete();
                throw cardFull(dir, e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IImage && mUri.equals(((IImage) o).fullSizeImageUri());
        }

        @Override
        public int hashCode() {
            return mUri.hashCode();
        }

        @Override
        public String toString() {
            return mUri.toString();
        }
    }

    /** A write failed: SDFullException when the card has no room left, else the error itself. */
    static IOException cardFull(File dir, IOException e) {
        if (dir.getUsableSpace() < 64 * 1024) {
            return new SDFullException(e.getMessage());
        }
        return e;
    }

    /** Decodes a picture file down to about maxSide pixels on its longer side. */
    static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null) {
            return null;
        }
        float scale = (float) maxSide / Math.max(b.getWidth(), b.getHeight());
        if (scale < 1f) {
            Bitmap s = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
                    Math.max(1, Math.round(b.getHeight() * scale)), true);
            if (s != b) {
                b.recycle();
            }
            b = s;
        }
        return b;
    }

    static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees % 360 == 0 || b == null) {
            return b;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (r != b) {
            b.recycle();
        }
        return r;
    }

    /** A still picture. */
    static class Image extends BaseImage {
        int mOrientation;

        Image(ContentResolver cr, Cursor c) {
            super(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c);
            mOrientation = c.getInt(11);
        }

        public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels)
                throws ImageSizeTooBigException {
            return rotate(decodeSampled(mData, Math.max(minSideLength, 1)), mOrientation);
        }

        Bitmap makeThumbnail(int size) {
            return rotate(decodeSampled(mData, size), mOrientation);
        }

        /**
         * Turns the stored picture clockwise by degrees (a multiple of 90, maybe negative):
         * the file is written again upright, its row gets the new size and orientation 0, and
         * its thumbnails go.
         */
        public boolean rotateImageBy(int degrees) throws IOException, ImageSizeTooBigException {
            synchronized (ImageManager.instance()) {
                if ((long) mWidth * mHeight > MAX_IMAGE_PIXELS) {
                    throw new ImageSizeTooBigException(mData);
                }
                int total = ((mOrientation + degrees) % 360 + 360) % 360;
                if (total == 0 && mOrientation == 0) {
                    return true;
                }
                Bitmap.CompressFormat format;
                String mime = mMimeType.toLowerCase();
                if (mime.contains("jpeg") || mime.contains("jpg")) {
                    format = Bitmap.CompressFormat.JPEG;
                } else if (mime.contains("png")) {
                    format = Bitmap.CompressFormat.PNG;
                } else {
                    throw new IOException("cannot write " + mMimeType);
                }
                Bitmap b = BitmapFactory.decodeFile(mData);
                if (b == null) {
                    throw new IOException("cannot decode " + mData);
                }
                b = rotate(b, total);
                File file = new File(mData);
                File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
                ExifInterface oldExif = null;
                if (format == Bitmap.CompressFormat.JPEG) {
                    oldExif = new ExifInterface(mData);
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(tmp);
                    if (!b.compress(format, 90, out)) {
                        throw new IOException("cannot encode " + mData);
                    }
                    out.close();
                    out = null;
                    if (oldExif != null) {
                        copyExif(oldExif, tmp.getPath());
                    }
                    if (!tmp.renameTo(file)) {
                        throw new IOException("cannot replace " + mData);
                    }
                } catch (IOException e) {
                    tmp.delete();
                    throw cardFull(file.getParentFile(), e);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                mWidth = b.getWidth();
                mHeight = b.getHeight();
                mOrientation = 0;
                mDateModified = file.lastModified() / 1000;
                b.recycle();
                dropThumbnails();
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.WIDTH, mWidth);
                v.put(MediaStore.Images.Media.HEIGHT, mHeight);
                v.put(MediaStore.Images.Media.ORIENTATION, 0);
                v.put(MediaStore.Images.Media.SIZE, file.length());
                v.put(MediaStore.Images.Media.DATE_MODIFIED, mDateModified);
                mCr.update(mUri, v, null, null);
                return true;
            }
        }
    }

    private static final String[] KEPT_EXIF_TAGS = {
        ExifInterface.TAG_USER_COMMENT, ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
    };

    /** The rewritten JPEG keeps its dates, camera, place and tag keywords. */
    private static void copyExif(ExifInterface from, String path) throws IOException {
        ExifInterface to = new ExifInterface(path);
        for (String tag : KEPT_EXIF_TAGS) {
            String value = from.getAttribute(tag);
            if (value != null) {
                to.setAttribute(tag, value);
            }
        }
        to.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        to.saveAttributes();
    }

    /** A video. */
    public static class VideoObject extends BaseImage {
        int mDuration;

        VideoObject(ContentResolver cr, Cursor c) {
            super(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c);
            mDuration = c.getInt(11);
        }

        public int getDuration() {
            return mDuration;
        }

        public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels) {
            return makeThumbnail(Math.max(minSideLength, 1));
        }

        Bitmap makeThumbnail(int size) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(mData,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame == null) {
                return null;
            }
            return ThumbnailUtils.extractThumbnail(frame, size, size,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        public boolean rotateImageBy(int degrees) throws IOException {
            throw new IOException("a video cannot be rotated");
        }
    }

    /**
     * The rows of the pictures and/or videos (by inclusion) that match one selection, read into
     * snapshots on first use and read again after deactivate().
     */
    static class BaseImageList implements IImageList {
        private final ContentResolver mCr;
        private final int mInclusion;
        private final String mSelection;
        private final String[] mArgs;
        private ArrayList<IImage> mItems;

        BaseImageList(ContentResolver cr, int inclusion, String selection, String[] args) {
            mCr = cr;
            mInclusion = inclusion;
            mSelection = selection;
            mArgs = args;
        }

        private synchronized ArrayList<IImage> items() {
            if (mItems == null) {
                ArrayList<IImage> items = new ArrayList<IImage>();
                if (mCr != null && (mInclusion & INCLUDE_IMAGES) != 0) {
                    read(items, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION);
                }
                if (mCr != null && (mInclusion & INCLUDE_VIDEOS) != 0) {
                    read(items, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
                }
                Collections.sort(items, NEWEST_FIRST);
                mItems = items;
            }
            return mItems;
        }

        private void read(ArrayList<IImage> items, Uri table, String[] projection) {
            ArrayList<String> args = new ArrayList<String>();
            String selection = selectionFor(table, args);
            Cursor c = mCr.query(table, projection, selection,
                    args.toArray(new String[args.size()]), null);
            if (c == null) {
                return;
            }
            try {
                while (c.moveToNext()) {
                    items.add(table == MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            ? new Image(mCr, c) : new VideoObject(mCr, c));
                }
            } finally {
                c.close();
            }
        }

        /** The where-clause for one table; its values go into args. */
        String selectionFor(Uri table, ArrayList<String> args) {
            if (mArgs != null) {
                Collections.addAll(args, mArgs);
            }
            return mSelection;
        }

        public synchronized int getCount() {
            return items().size();
        }

        public synchronized IImage getImageAt(int i) {
            ArrayList<IImage> items = items();
            return (i >= 0 && i < items.size()) ? items.get(i) : null;
        }

        public synchronized IImage getImageForUri(Uri uri) {
            Uri plain = uri.buildUpon().clearQuery().build();
            for (IImage image : items()) {
                if (image.fullSizeImageUri().equals(plain)) {
                    return image;
                }
            }
            return null;
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }

        public synchronized void deactivate() {
            mItems = null;
        }

        /** Deletes the item's row, file and thumbnails and drops it from the list. */
        public boolean removeImage(IImage image) {
            if (mCr == null || image == null) {
                return false;
            }
            int rows = mCr.delete(image.fullSizeImageUri(), null, null);
            if (image instanceof BaseImage) {
                ((BaseImage) image).dropThumbnails();
            }
            new File(image.getDataPath()).delete();
            synchronized (this) {
                if (mItems != null) {
                    mItems.remove(image);
                }
            }
            return rows > 0;
        }

        public void removeImages(List<IImage> images, IRemoveImageCallback cb) {
            boolean ok = true;
            for (int i = 0; i < images.size(); i++) {
                IImage image = images.get(i);
                if (cb != null && cb.onRemoveImageBegin(image, i)) {
                    break;
                }
                ok &= removeImage(image);
            }
            if (cb != null) {
                cb.onRemoveImageFinish(ok);
            }
        }

        /** Makes and stores the missing thumbnails of every item. */
        public void checkThumbnails(ThumbCheckCallback cb) throws IOException {
            ArrayList<IImage> items;
            synchronized (this) {
                items = new ArrayList<IImage>(items());
            }
            int count = items.size();
            for (int i = 0; i < count; i++) {
                if (cb != null && !cb.checking(count - i, count)) {
                    break;
                }
                BaseImage image = (BaseImage) items.get(i);
                if (!image.hasThumbnails()) {
                    recycle(image.thumbnail(true));
                    recycle(image.thumbnail(false));
                }
            }
            if (cb != null) {
                cb.finish();
            }
        }
    }

    private static void recycle(Bitmap b) {
        if (b != null) {
            b.recycle();
        }
    }

    static final Comparator<IImage> NEWEST_FIRST = new Comparator<IImage>() {
        public int compare(IImage a, IImage b) {
            long da = ((BaseImage) a).sortDate();
            long db = ((BaseImage) b).sortDate();
            if (da != db) {
                return da > db ? -1 : 1;
            }
            long ia = a.fullSizeImageId();
            long ib = b.fullSizeImageId();
            return ia == ib ? 0 : (ia > ib ? -1 : 1);
        }
    };

    /** A tag album or a folder (bucket) album. */
    public static class Album {
        private IImageList mImageList;
        private int mCount;
        private final String mName;
        private final String mBucketId;
        private final ITag mTag;

        Album(String name, String bucketId, ITag tag) {
            mName = name == null ? "" : name;
            mBucketId = bucketId;
            mTag = tag;
        }

        public IImageList getImageList() { return mImageList; }
        public void setImageList(IImageList list) { mImageList = list; }
        public int getCount() { return mCount; }
        public void setCount(int count) { mCount = count; }
        public String getAlbumName() { return mName; }
        public String getBucket_id() { return mBucketId; }
        public ITag getTag() { return mTag; }
        public boolean isTag() { return mTag != null; }
        public boolean isReceived() { return mTag == null; }
    }

    /** Builds the lists of all media, of the camera's captures, of a tag and of a folder. */
    public class Albums {
        private final Context mContext;
        private int mInclusion = INCLUDE_IMAGES | INCLUDE_VIDEOS;
        private final ArrayList<Album> mAlbums = new ArrayList<Album>();

        public Albums(Context context) {
            mContext = context;
        }

        public void setInclusion(int inclusion) {
            mInclusion = inclusion;
        }

        public int getInclusion() {
            return mInclusion;
        }

        private ContentResolver cr() {
            return mContext.getContentResolver();
        }

        public IImageList buildAllMedia() {
            return new BaseImageList(cr(), mInclusion, null, null);
        }

        /** The pictures and videos in the camera's folder, DCIM/Camera on the card. */
        public IImageList buildAlbumsByMyCapture() {
            File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            return buildAlbumByBucketId(
                    String.valueOf(camera.getAbsolutePath().toLowerCase().hashCode()));
        }

        public IImageList buildAlbumByBucketId(String bucketId) {
            return new BaseImageList(cr(), mInclusion, MediaStore.Images.Media.BUCKET_ID + "=?",
                    new String[] { String.valueOf(bucketId) });
        }

        /** The media that carry the tag; only its id counts. */
        public IImageList buildAlbumByTag(ITag tag) {
            ArrayList<String> imageIds = new ArrayList<String>();
            ArrayList<String> videoIds = new ArrayList<String>();
            Cursor c = cr().query(MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] { "media_type", "media_id" }, "keyword_id=?",
                    new String[] { String.valueOf(tag.getId()) }, null);
            if (c != null) {
                while (c.moveToNext()) {
                    (c.getInt(0) == 1 ? imageIds : videoIds).add(c.getString(1));
                }
                c.close();
            }
            return new TagImageList(cr(), mInclusion, imageIds, videoIds);
        }

        public void buildAlbumsByTags() {
            mAlbums.clear();
            List<ITag> tags = TagManager.instance().getTags(cr());
            Collections.sort(tags, new Comparator<ITag>() {
                public int compare(ITag a, ITag b) {
                    return String.valueOf(a.getName()).compareToIgnoreCase(
                            String.valueOf(b.getName()));
                }
            });
            for (ITag tag : tags) {
                IImageList list = buildAlbumByTag(tag);
                if (!list.isEmpty()) {
                    mAlbums.add(new Album(tag.getName(), String.valueOf(tag.getId()), tag));
                }
            }
        }

        /** One album per folder that holds pictures or videos, by name. */
        public void buildBucketAlbumsList() {
            mAlbums.clear();
            LinkedHashMap<String, String> buckets = new LinkedHashMap<String, String>();
            if ((mInclusion & INCLUDE_IMAGES) != 0) {
                readBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
            }
            if ((mInclusion & INCLUDE_VIDEOS) != 0) {
                readBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);
            }
            for (String id : buckets.keySet()) {
                mAlbums.add(new Album(buckets.get(id), id, null));
            }
            Collections.sort(mAlbums, new Comparator<Album>() {
                public int compare(Album a, Album b) {
                    return a.getAlbumName().compareToIgnoreCase(b.getAlbumName());
                }
            });
        }

        private void readBuckets(Uri table, LinkedHashMap<String, String> buckets) {
            Cursor c = cr().query(table, new String[] { MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, null);
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                if (!buckets.containsKey(c.getString(0))) {
                    buckets.put(c.getString(0), c.getString(1));
                }
            }
            c.close();
        }

        public ArrayList<Album> getAlbums() {
            return mAlbums;
        }
    }

    /** The media of one tag, by the picture and video ids it was built with. */
    static class TagImageList extends BaseImageList {
        private final ArrayList<String> mImageIds;
        private final ArrayList<String> mVideoIds;

        TagImageList(ContentResolver cr, int inclusion, ArrayList<String> imageIds,
                ArrayList<String> videoIds) {
            super(cr, inclusion, null, null);
            mImageIds = imageIds;
            mVideoIds = videoIds;
        }

        @Override
        String selectionFor(Uri table, ArrayList<String> args) {
            ArrayList<String> ids = table == MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    ? mVideoIds : mImageIds;
            StringBuilder where = new StringBuilder(MediaStore.MediaColumns._ID + " IN (");
            for (int i = 0; i < ids.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
            }
            args.addAll(ids);
            return where.append(')').toString();
        }
    }
}
