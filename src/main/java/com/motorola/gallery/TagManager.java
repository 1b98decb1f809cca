/*
 * Reads and writes tags, and tag-to-media associations, through the media content provider, and
 * mirrors an image's tags into the EXIF user comment of JPEG files. Every getTags call rebuilds
 * the static sCachedTags table from the provider, and the name lookups go through getTags, so each
 * lookup re-reads the store. Association rows use media_type 1 for images and 2 for everything
 * else, plus media_id and keyword_id. Methods that change associations or tags call clearCache
 * afterwards. The synchronized blocks lock on the shared singleton, so instance() must already
 * have created it.
 */
package com.motorola.gallery;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.android.provider.MediaStoreExt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class TagManager {
    /**
     * Public limit on tags; nothing in this class reads it.
     */
    public static int MAX_TAG_LIMIT = 5;
    private static TagManager sInstance;

    /**
     * Class to manage all tags. Singleton based.
     * Here using provider function to read or write Tag.
     * Tag has relationship with Media
     */

    public static TagManager instance() {
        // Created on the first call; later calls return the same object.
        if (sInstance == null) {
            sInstance = new TagManager();
        }

        return sInstance;
    }

    /**
     * Within this class it is only filled by getTags and set to null by clearCache.
     */
    static Hashtable<Integer, ITag> sCachedTags = null;

    /**
     * Get all available tags from tags database
     * @param ContentResolver cr - Content resolver
     */
    public List<ITag> getTags(ContentResolver cr) {
        synchronized (sInstance) {
            // A new table is built on each call. The returned order follows Hashtable iteration,
            // not cursor order, and a repeated id keeps only its last row.
            sCachedTags = new Hashtable<Integer, ITag>();
            Cursor c = cr.query(
                  MediaStoreExt.Tag.EXTERNAL_CONTENT_URI,
                  new String[] {
                        "_id",
                        "_data"
                  },
                  null, null, null
              );
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                while (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    String name = c.getString(1);
                    Tag tag = new Tag(id, name);
                    sCachedTags.put(id, tag);
                    c.moveToNext();
                }
            }
            if (c != null) {
                c.close();
            }
            // The caller gets a new list, so changing it does not affect the table.
            return new ArrayList<ITag>(sCachedTags.values());
        }
    }

    /**
     * Returns the first tag whose name equals the argument exactly, or null if none does.
     */
    public ITag queryTag(ContentResolver cr, String name) {
        synchronized (sInstance) {
            List<ITag> tags = getTags(cr);
            if (tags != null) {
                for (ITag tag : tags) {
                    if (tag.getName().equals(name)) {
                        return tag;
                    }
                }
            }
            return null;
        }
    }

    public ITag queryTagIgnoreCase(ContentResolver cr, String name) {
        synchronized (sInstance) {
            List<ITag> tags = getTags(cr);
            if (tags != null) {
                for (ITag tag : tags) {
                    // Same as queryTag except that case is ignored, so "Beach" matches "beach".
                    if (tag.getName().equalsIgnoreCase(name)) {
                        return tag;
                    }
                }
            }
            return null;
        }
    }

    private boolean uriIsImage(Uri uri) {
        // A plain prefix test. Internal-storage image URIs do not match and are treated as
        // non-image.
        return uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    /**
     * Resolves the URI to an image object so the media type and MIME type come from it. If the
     * lookup yields nothing, the method returns and deletes nothing.
     */
    public void detachTagFromURI(ContentResolver cr, ITag tag, Uri uri) {
        ImageManager.IImageList imgList = ImageManager.instance().getSingleImageListByUri(
                null,
                cr,
                uri);

        if (imgList == null || imgList.getCount() == 0) {
            return;
        }
        ImageManager.IImage img = imgList.getImageAt(0);

        // The media id is the URI's last path segment. A non-numeric segment throws
        // NumberFormatException before deactivate runs.
        detachTagFromMediaId(cr, tag, img, Integer.parseInt(uri.getLastPathSegment()));
        imgList.deactivate();
    }

    /**
     * Delete Tag from Media asscoatiations according given ContentResolver and Media Id
     * @param ContentResolver cr - Content resolver
     * @param Tag tag - tag object to be detached
     * @param ImageManager.IImage img - Image object
     * @param mediaId - Media Id
     */
    public void detachTagFromMediaId(ContentResolver cr,
            final ITag tag, final ImageManager.IImage img, final int mediaId) {
        int type;
        boolean isImage = ImageManager.isImage(img);

        if (isImage) {
            type = 1;
            // Removes only the single image association for this tag and media id.
            cr.delete(
                MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                "media_type=" + type + " and media_id=" + mediaId
                            + " and keyword_id=" + tag.getId(),
                null
            );

            // Lower-casing lets the substring test match "image/JPEG" as well as "image/jpeg".
            String mimeType = img.getMimeType().toLowerCase();

            if (mimeType.contains("jpg") || mimeType.contains("jpeg")) {
                // Runs after the delete, so the re-queried list no longer holds the detached tag
                // and the EXIF comment is rewritten with only the remaining tags.
                List<ITag> tagListForUri = instance().queryTagListForURI(cr, img.fullSizeImageUri());
                ExifUtil.updateTags(tagListForUri, img);
            }
        } else {
            cr.delete(
                    MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    "media_type=2"
                            + " and media_id=" + mediaId + " and keyword_id="
                            + tag.getId(),
                    null);

        }

        clearCache();
    }

    /**
     * Add tag to Tags database
     * @param ContentResolver cr - Content resolver
     * @return ITag - the new tag object
     */
    public ITag addTag(ContentResolver cr, String name) {
        // Returns the existing tag when the name is already stored. Otherwise it inserts a row and
        // reads it back, and returns null if no exact match appears after the insert.
        ITag tag = queryTag(cr, name);

        if (tag == null) {
            ContentValues values = new ContentValues(1);
            values.put("_data", name);

            cr.insert(MediaStoreExt.Tag.EXTERNAL_CONTENT_URI, values);
            clearCache();

            tag = queryTag(cr, name);
        }
        return tag;
    }

    private void clearCache() {
        synchronized (sInstance) {
            TagManager.sCachedTags = null;
        }
    }

    /**
     * getTags rebuilds the table by itself, so the clear only leaves sCachedTags briefly null.
     */
    public void refresh(ContentResolver cr) {
        clearCache();
        getTags(cr);
    }

    /**
     * Insert a single tag into Media database, but won't update tag to media exif
     * field
     * @param ContentResolver cr - Content resolver
     * @param Tag tag - the tag object to be inserted
     * @param Uri uri - specific media uri
     */
    public void attachTagToURIWithoutUpdateExif(ContentResolver cr, ITag tag, Uri uri) {
        // The media type is chosen from the URI prefix, not from an image lookup as the detach
        // methods do.
        final boolean isImage = uriIsImage(uri);

        // Set up the values to save
        ContentValues values = new ContentValues(3);
        if (isImage) {
            values.put("media_type", Integer.valueOf(1));
        } else {
            values.put("media_type", Integer.valueOf(2));
        }
        // A non-numeric last path segment throws NumberFormatException here, before anything is
        // inserted.
        values.put("media_id", Integer.parseInt(uri.getLastPathSegment()));
        values.put("keyword_id", tag.getId());

        // Insert the association
        cr.insert(MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                  values);
      clearCache();
    }

    /**
     * Looks up the MIME type and file path in the external or internal images table, chosen by URI
     * prefix. Any other URI leaves the cursor null and writes nothing.
     */
    public void updateTagsToExif(ContentResolver cr, HashSet<String> tagHashSet, Uri uri) {
        Cursor c = null;
        String uriStr = uri.toString();
        int mediaId = Integer.parseInt(uri.getLastPathSegment());
        if (uriStr.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            c = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.DATA
                    },
                    MediaStore.Images.Media._ID + "=" + mediaId,
                    null,
                    null
                );
        } else if (uriStr.startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) {
            c = cr.query(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.DATA
                    },
                    MediaStore.Images.Media._ID + "=" + mediaId,
                    null,
                    null
                );
        }

        if (c != null && c.moveToFirst()) {
            String mimeType = c.getString(0);
            String dataPath = c.getString(1);

            // Unlike the detach methods, this needs an exact MIME match, so "image/JPEG" is
            // skipped.
            if (mimeType.equals("image/jpeg") || mimeType.equals("image/jpg")) {
                ExifUtil.updateTags(tagHashSet, dataPath);
            }
        }

        if (c != null) {
            c.close();
        }
    }

    /**
     * Query All related tags for a specificed Uri(associated with Media)
     * @param ContentResolver cr - Content resolver
     * @param Uri uri - specific media uri
     * @return List<ITag> - tag list contains all tags associated with the specified Uri
     */
    public List<ITag> queryTagListForURI(ContentResolver cr, Uri uri) {
        // Uses a freshly read tag list each time.
        final boolean isImage = uriIsImage(uri);
        int mediaId = Integer.parseInt(uri.getLastPathSegment());
        return queryTagListForMediaId(cr, instance().getTags(cr), isImage, mediaId);
    }

    public List<ITag> queryTagListForImage(ContentResolver cr, List<ITag> tagListWithGivenTags, ImageManager.IImage img) {
        // Reads all tags again and passes the image's full-size id, narrowed to int.
        return queryTagListForMediaId(cr, instance().getTags(cr), ImageManager.isImage(img), (int)img.fullSizeImageId());
    }

    /**
     * For each association row it adds every tag in tags whose id equals the row's keyword_id. Ids
     * missing from tags are dropped, and repeated association rows give repeated entries.
     */
    public List<ITag> queryTagListForMediaId(ContentResolver cr, List<ITag> tags, final boolean isImage, final int mediaId) {

        // Query the media database for all associations
        Cursor c;
        if (isImage) {
            c = cr.query(
                    MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] { "keyword_id" },
                    "media_type=1"
                          + " and media_id=" + mediaId,
                    null,
                    null
                );
        } else {
            c = cr.query(
                    MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] { "keyword_id" },
                    "media_type=2"
                          + " and media_id=" + mediaId,
                    null,
                    null
                );
        }

        ArrayList<ITag> list = new ArrayList<ITag>();

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                int tagid = c.getInt(0);

                // Check with tag list which has all tags
                for (ITag t : tags) {
                    if (tagid == t.getId()) {
                        list.add(t);
                    }
                }

                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    public List<ITag> queryTagListForImage(ContentResolver cr, ImageManager.IImage img) {
        return queryTagListForImage(cr, new ArrayList<ITag>(), img);
    }

    /**
     * Query All related tags for a specificed Uri(associated with Media)
     * @param ContentResolver cr - Content resolver
     * @param Uri uri - specific media uri
     * @return List<ITag> - tag list contains all tags associated with the specified Uri
     */
    public List<ITag> queryTagListForURIWithoutRefresh(ContentResolver cr, List<ITag> tags, Uri uri) {
        // The same prefix test as uriIsImage.
        final boolean isImage =
            uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        int mediaId = Integer.parseInt(uri.getLastPathSegment());
        return queryTagListForMediaIdWithoutRefresh(cr, tags, isImage, mediaId);
    }

    /**
     * Same query as queryTagListForMediaId, but it matches against the caller's list and never
     * calls getTags.
     */
    public List<ITag> queryTagListForMediaIdWithoutRefresh(ContentResolver cr, List<ITag> tags, final boolean isImage, final int mediaId) {

        // Query the media database for all associations
        Cursor c;
        if (isImage) {
            c = cr.query(
                    MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] { "keyword_id" },
                    "media_type=1"
                          + " and media_id=" + mediaId,
                    null,
                    null
                );
        } else {
            c = cr.query(
                    MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] { "keyword_id" },
                    "media_type=2"
                          + " and media_id=" + mediaId,
                    null,
                    null
                );
        }

        ArrayList<ITag> list = new ArrayList<ITag>();

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                int tagid = c.getInt(0);

                // Check with tag list which has all tags
                for (ITag t : tags) {
                    if (tagid == t.getId()) {
                        list.add(t);
                    }
                }

                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * Delete All related tags for a specificed Uri(associated with Media)
     * @param ContentResolver cr - Content resolver
     * @param Uri uri - specific media uri
     */
    public void detachAllTagsFromUri(ContentResolver cr, Uri uri) {
        // Returns without deleting if the URI does not resolve to an image.
        ImageManager.IImageList imgList = ImageManager.instance().getSingleImageListByUri(
                null,
                cr,
                uri);

        if (imgList == null || imgList.getCount() == 0) {
            return;
        }
        ImageManager.IImage img = imgList.getImageAt(0);
        detachAllTagsFromMediaId(cr, img, Integer.parseInt(uri.getLastPathSegment()));
        imgList.deactivate();
    }

    /**
     * Delete All related tags for a specificed MediaId
     * @param ContentResolver cr - Content resolver
     * @param Image img - image object
     * @param mediaId - media id
     */
    public void detachAllTagsFromMediaId(ContentResolver cr, final ImageManager.IImage img, final int mediaId) {
        final boolean isImage = ImageManager.isImage(img);

        if (isImage) {
            // Deletes every image association for this media id, whatever the tag.
            cr.delete(
                    MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    "media_type=1"
                    + " and media_id=" + mediaId,
                    null);

            String mimeType = img.getMimeType().toLowerCase();

            if (mimeType.contains("jpg") || mimeType.contains("jpeg")) {
                // An empty list writes a comment holding only the keyword marker, so the EXIF
                // field no longer lists tags.
                List<ITag> tagListEmpty = new ArrayList<ITag>();
                ExifUtil.updateTags(tagListEmpty, img);
            }
        } else {
            cr.delete(
                    MediaStoreExt.Association.EXTERNAL_CONTENT_URI,
                    "media_type=2"
                    + " and media_id=" + mediaId,
                    null);
        }

        clearCache();
    }

    /**
     * Two tags are equal when they have the same id and the same name, and the name may be null on
     * either side.
     */
    static class Tag implements ITag {

        Tag(int id, String name) {
            _id = id;
            _name = name;
            _date = new Date();
        }

        public String getName() {
            return _name;
        }

        public int getId() {
            return _id;
        }

        /**
         * Null-tolerant string equality in which two nulls count as equal.
         */
        private boolean _compareString(String s1, String s2) {
            return (s1 != null && s1.equals(s2)) ||
                   (s2 != null && s2.equals(s1)) ||
                   (s1 == null && s2 == null);
        }

        public boolean equals(Object object) {
            if (!(object instanceof ITag)) {
                return false;
            }

            ITag tag = (ITag) object;
            return tag.getId() == _id &&
                   _compareString(tag.getName(), _name);
        }

        /**
         * Example: id 3 with a name hash of 7 gives 21. With a null name the hash is just the id.
         * Equal tags share id and name, so they get equal hashes.
         */
        public int hashCode() {
            int result = _id;
            if (_name != null) {
                result *= _name.hashCode();
            }
            return result;
        }

        public String toString() {
            return "Tag:" + _id + "{" + _name + "}";
        }

        private int _id;
        private String _name;
        private Date _date;
    }

    /**
     *
     * Exif utility class here
     */
    static class ExifUtil {
        private static final byte[] UTF8BOM = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };

        /**
         * Names containing a space are wrapped in double quotes, so new york becomes "new york"
         * and beach stays as it is.
         */
        static String toKeyword(String keyword) {
            String keywordStr;
            if (keyword.indexOf(" ") > -1) {
                keywordStr = "\"" + keyword + "\"";
            } else {
                keywordStr = keyword;
            }

            return keywordStr;
        }

        static void updateTags(List<ITag> tags, ImageManager.IImage img) {
            updateTags(tags, img.getDataPath());
        }

        static void updateTags(HashSet<String> tags, String image) {
            // Locks the ImageManager singleton so that EXIF writes made here do not overlap with
            // other code locking the same object.
            synchronized (ImageManager.instance()) {
                StringBuffer buffer = new StringBuffer();

                // Example: tags beach and new york build &&keyword&&beach "new york". The trailing
                // space is then removed by trim, and the order follows HashSet iteration.
                buffer.append("&&keyword&&");
                for (String tag : tags) {
                    buffer.append(toKeyword(tag));
                    buffer.append(" ");
                }

                String result = buffer.toString().trim();

                try {
                    // Converts to UTF-8 bytes and back through the platform default charset.
                    byte[] utf8comment = result.getBytes("utf-8");
                    result = new String(utf8comment);
                } catch (Exception ex) {
                    GLog.e("TagManager", ex.getMessage(), ex);
                    return;
                }

                try {
                    // The UTF8BOM bytes are placed in front and two spaces are added at the end.
                    result = new String(UTF8BOM) + result + "  ";
                } catch (Exception ex) {
                    GLog.e("TagManager", ex.getMessage(), ex);
                    return;
                }

                // Any failure to open or save the file is logged, and the method returns with the
                // file unchanged.
                try {
                    ExifInterface exif = new ExifInterface(image);
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, result);
                    exif.saveAttributes();
                } catch (Exception ex) {
                    GLog.e("TagManager", ex.getMessage(), ex);
                    return;
                }
            }
        }

        /**
         * Same comment format as the HashSet overload, with keywords in list order taken from each
         * tag's name.
         */
        static void updateTags(List<ITag> tags, String image) {
            synchronized (ImageManager.instance()) {
                StringBuffer buffer = new StringBuffer();

                buffer.append("&&keyword&&");
                for (ITag tag : tags) {
                    buffer.append(toKeyword(tag.getName()));
                    buffer.append(" ");
                }

                String result = buffer.toString().trim();

                try {
                    byte[] utf8comment = result.getBytes("utf-8");
                    result = new String(utf8comment);
                } catch (Exception ex) {
                    GLog.e("TagManager", ex.getMessage(), ex);
                    return;
                }

                try {
                    result = new String(UTF8BOM) + result + "  ";
                } catch (Exception ex) {
                    GLog.e("TagManager", ex.getMessage(), ex);
                    return;
                }

                try {
                    ExifInterface exif = new ExifInterface(image);
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, result);
                    exif.saveAttributes();
                } catch (Exception ex) {
                    GLog.e("TagManager", ex.getMessage(), ex);
                    return;
                }
            }
        }
    }

    /**
     * Private so that instance() is the only way to get an object.
     */
    private TagManager() {
    }
}
