/*
 * Supplies a flow view with one framed cover thumbnail per album in the given list, and builds
 * folder or tag work items according to the type code. Each work item finds its album's first
 * image and decodes its mini or full thumbnail. It then fits that thumbnail to the inset size and
 * either outlines it (3D mode) or pastes it onto one of three frame bitmaps, chosen by position
 * modulo 3, and scales the result to the item size. Work items depend on the frames, inset and
 * paint that init() sets up. recycleBitmaps() and stop() release the shared bitmaps that are built
 * lazily here.
 */
package com.motorola.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import java.util.ArrayList;

class AlbumsFlowAdapter extends FlowViewAdapter {
    // Placeholder bitmaps
    Bitmap mGeneric;
    /**
     * Frame bitmaps for positions whose index mod 3 is 1 and 2, with mGeneric serving the rest;
     * they are decoded only when 3D is off and stay null otherwise.
     */
    Bitmap mGeneric2;
    Bitmap mGeneric3;
    /**
     * Copies of mGeneric2 and mGeneric3 scaled to item size, created on first request in
     * getPlaceholder and shared by every later item with the same position remainder until
     * recycleBitmaps clears them.
     */
    Bitmap mPlaceholder2;
    Bitmap mPlaceholder3;
    /**
     * Pixel format for frame copies in addBorder, taken from mGeneric in 2D mode.
     */
    Bitmap.Config config;

    /**
     * Screen density, or -1 in 3D mode. The rectangle x1,y1 to x2,y2 is where the cover sits
     * inside a frame, 22 to 252 density-independent units: at density 1.5 it spans 33 to 378, so
     * covers are fitted to 345 by 345 pixels.
     */
    float density;
    int x1, y1, x2, y2;

    ArrayList<ImageManager.Album> mAllAlbumList;
    /**
     * Shared bitmap for albums without a cover, decoded once on demand and released only in
     * stop(), never per item.
     */
    Bitmap mEmptyImageBitmap = null;
    ImageManager.Albums mAlbums;

    /**
     * Album kind code tested in createWorkItem; any value other than 4 or 2 yields no work item.
     */
    int mType;
    public AlbumsFlowAdapter(ImageManager.Albums albums,
            ArrayList<ImageManager.Album> albumList,  int type,
            Handler handle, Context context) {
        // Keeps the caller's list itself, so later changes to it show up in getCount and in item
        // lookups.
        mAllAlbumList = albumList;
        mAlbums = albums;
        mType = type;
        mHandler = handle;
        mContext = context;
    }
    
    @Override
    protected void init() {
        // In 3D mode no frames are decoded; items instead get a loading-coloured placeholder with
        // the mask centred on it, and a 2-pixel dark grey outline.
        if (m3DEnabled) {
            mGeneric = null;
            mGeneric2 = null;
            mGeneric3 = null;
            density = -1;
            x1 = 0;
            y1 = 0;
            x2 = 0;
            y2 = 0;

            mFrameGalleryMask = mContext.getResources().getDrawable(ID_LOADING_ICON);

            mGridPainter.setStyle(Paint.Style.STROKE);
            mGridPainter.setColor(Color.DKGRAY);
            mGridPainter.setStrokeWidth(2);
        } else {
            // Decodes the three frame resources by raw id, and config copies the first one's
            // format so frame copies match it.
            mGeneric = BitmapUtil.decodeResource(mContext.getResources(), 2130837521);
            mGeneric2 = BitmapUtil.decodeResource(mContext.getResources(), 2130837519);
            mGeneric3 = BitmapUtil.decodeResource(mContext.getResources(), 2130837520);
            density = mContext.getResources().getDisplayMetrics().density;
            x1 = (int) (22 * density);
            y1 = (int) (22 * density);
            x2 = (int) (252 * density);
            y2 = (int) (252 * density);
            config = mGeneric.getConfig();
        }
    }
    
    /**
     * Per-position loader sharing the adapter's bitmaps; subclasses only supply how to rebuild an
     * album's image list when it has none.
     */
    abstract class AlbumWorkItem extends WorkItem {
        protected int mPos;
        protected ImageManager.Album mAlbum = null;
        protected ImageManager.IImage mAlbumCover = null;

        @Override
        Bitmap getPlaceholder(int w, int h) {
            Bitmap ret = null;
            if( m3DEnabled ) {
                if (mPlaceholder == null) {
                    mPlaceholder = Bitmap.createBitmap( w, h, Bitmap.Config.RGB_565);
                    mPlaceholder.eraseColor( COLOR_LOADING_ICON );
                }

                if(mFrameGalleryMask != null) {
                    Canvas c = new Canvas(mPlaceholder);

                    int  centerX = c.getWidth() / 2;
                    int  centerY = c.getHeight() / 2;
                    // Half the icon's natural size, so the bounds centre it; an odd width such as
                    // 5 yields bounds 4 pixels wide.
                    int  iconW = mFrameGalleryMask.getIntrinsicWidth() / 2;
                    int  iconH = mFrameGalleryMask.getIntrinsicHeight() / 2;
                    mFrameGalleryMask.setBounds(centerX - iconW, centerY - iconH, centerX + iconW, centerY + iconH );                        
                    mFrameGalleryMask.draw( c );
                }
                ret = mPlaceholder;
            } else {
                if (mPlaceholder == null) {
                    mPlaceholder = Bitmap.createScaledBitmap(mGeneric, mWidth, mHeight, true);
                }
                ret = mPlaceholder;
                
                switch (mPos % 3) {
                case 1: {
                    if (mPlaceholder2 == null) {
                        mPlaceholder2 = Bitmap.createScaledBitmap(mGeneric2, mWidth, mHeight, true);
                    }
                    ret = mPlaceholder2;
                }
                    break;
                case 2:
                    if (mPlaceholder3 == null) {
                        mPlaceholder3 = Bitmap.createScaledBitmap(mGeneric3, mWidth, mHeight, true);
                    }
                    ret = mPlaceholder3;
                    break;
                default:
                    break;
                }
            }
            return ret;
        }

        AlbumWorkItem() {
        }

        @Override
        Bitmap getMiniThumb() {
            Bitmap resultBitmap = null, thumbBitmap = null;
            boolean recycleThumb = true;
            boolean isVideoThumb = false;
            ImageManager.IImageList allImages = mAlbum.getImageList();
            // With no image list yet, the subclass builds one, and the list is then read again
            // from the album rather than from the local variable.
            if (allImages == null) {
                initCoverImage( allImages);
            }
            try {
                // Index 0 is the cover; a null entry means nothing to show, so the shared empty
                // bitmap is used and marked non-recyclable.
                mAlbumCover = mAlbum.getImageList().getImageAt(0);
                if (mAlbumCover == null) {
                    thumbBitmap = getEmptyBitmap();
                    recycleThumb = false;
                } else {
                    isVideoThumb = ImageManager.isVideo(mAlbumCover);
                    thumbBitmap = mAlbumCover.miniThumbBitmap();
                }
            } catch (Exception ex) {
                GLog.e("AlbumWorkItem", "couldn't load thumbBitmap for the cover!! " + ex);
                thumbBitmap = getErrorBitmap(isVideoThumb);
                recycleThumb = false;
            } catch (OutOfMemoryError ome) {
                GLog.e("AlbumWorkItem", "No memory while load bitmap!!" + " " + ome);
                thumbBitmap = getErrorBitmap(isVideoThumb);
                recycleThumb = false;
            }

            // A decoded thumbnail can come back null or already recycled; both cases fall back to
            // the error image.
            if (thumbBitmap == null || thumbBitmap.isRecycled()) {
                GLog.e("AlbumWorkItem", "unable to read thumbnail for cover");
                thumbBitmap = getErrorBitmap(isVideoThumb);
                recycleThumb = false;
            }
            
            mBadMini = !recycleThumb;
            resultBitmap = transform(thumbBitmap, isVideoThumb, !recycleThumb,
                x2 - x1, y2 - y1);

            // The empty and error bitmaps are not recycled here.
            if (recycleThumb) {
                BitmapUtil.recycleBitmap(thumbBitmap);
            }

            resultBitmap = addBorder( resultBitmap);
            // Only a list that existed on entry is deactivated here.
            if (allImages != null) {
                allImages.deactivate();
            }
            return resultBitmap;
        }

        @Override
        public Bitmap getThumbBitmap() {
            Bitmap resultBitmap = null, thumbBitmap = null;
            boolean recycleThumb = true;
            ImageManager.IImageList allImages = mAlbum.getImageList();
            if (allImages == null) {
                initCoverImage( allImages);
            }
            try {
                mAlbumCover = mAlbum.getImageList().getImageAt(0);
                if (mAlbumCover == null) {
                    recycleThumb = false;
                    return null;
                }
                boolean isVideoThumb = ImageManager.isVideo(mAlbumCover);
                thumbBitmap = mAlbumCover.thumbBitmap();
                // Example: a 300x200 cover against a 345x345 inset at density 1.5 gives true.
                boolean fixedSize = mAlbumCover.getWidth() <= x2-x1 && mAlbumCover.getHeight() <= y2-y1;

                resultBitmap = transform(thumbBitmap, isVideoThumb,
                    fixedSize,
                    x2 - x1, y2 - y1);
                
                resultBitmap = addBorder( resultBitmap);
            } catch (Exception ex) {
                GLog.e("AlbumWorkItem", "couldn't load thumbBitmap for the cover!! " + ex);
                resultBitmap = null;
            } catch (OutOfMemoryError ome) {
                GLog.e("AlbumWorkItem", "No memory while load bitmap!!" + " " + ome);
                resultBitmap = null;
                GLog.e("AlbumWorkItem", mAlbumCover.getDataPath());
            } finally {
                // recycleBitmap skips null, which covers failures that happen before any decoding.
                if (recycleThumb) {
                    BitmapUtil.recycleBitmap(thumbBitmap);
                }
                if (allImages != null) {
                    allImages.deactivate();
                }
            }
            return resultBitmap;
        }


        /**
         * Called when the album has no image list. Implementations build one and store it and its
         * count on mAlbum, or set mAlbumCover to null when nothing matches.
         */
        abstract void initCoverImage( ImageManager.IImageList allImages);

        private Bitmap getEmptyBitmap() {
            GLog.e("AlbumWorkItem", "get empty bitmap for image");
            if (mEmptyImageBitmap == null) {
                mEmptyImageBitmap = BitmapUtil.decodeResource(mContext.getResources(),
                    R.drawable.empty_image);
            }
            return mEmptyImageBitmap;
        }

        /**
         * Consumes its input. In 3D mode it outlines the bitmap in place and returns it, so the
         * input must be mutable for the Canvas. In 2D mode it draws the input at (x1, y1) on a
         * fresh mutable copy of the position's frame, recycles both, and returns the copy scaled
         * to mWidth by mHeight.
         */
        Bitmap addBorder(Bitmap bitmap){
            Bitmap res = null;

            if( m3DEnabled ) {
                Canvas canvas = new Canvas(bitmap);
                int w = canvas.getWidth();
                int h = canvas.getHeight();
                canvas.drawRect(0, 0, w, h, mGridPainter);
                res = bitmap;
            } else {
                Bitmap resultTemp = null;
                // Falls back to RGB_565 when init has not set a format from mGeneric.
                if (config == null) {
                    config = Bitmap.Config.RGB_565;
                }
                switch (mPos % 3) {
                case 1: {
                    resultTemp = mGeneric2.copy(config, true);
                    break;
                }
                case 2:
                    resultTemp = mGeneric3.copy(config, true);
                    break;
                default:
                    resultTemp = mGeneric.copy(config, true);
                    break;
                }
                Canvas rc = new Canvas(resultTemp);
                rc.drawBitmap(bitmap, x1, y1, null);
                BitmapUtil.recycleBitmap(bitmap);
                res = Bitmap.createScaledBitmap(resultTemp, mWidth, mHeight, true);
                BitmapUtil.recycleBitmap(resultTemp);
            }
            return res;
        }
    }


    /**
     * Tag album item whose identity is its tag, so two items for the same tag compare equal
     * whatever their positions.
     */
    class TagWorkItem extends AlbumWorkItem {
        final ITag mTagName;

        TagWorkItem(int pos, ImageManager.Album album, ITag name, int width, int height,
                LoadedCallback onLoadRunnable, boolean postBack) {
            mPos = pos;
            mAlbum = album;
            mTagName = name;
            mWidth = width;
            mHeight = height;
            mOnLoadedRunnable = onLoadRunnable;
            mPostBack = postBack;
        }

        /**
         * Leaves size, callback and post-back flag unset.
         */
        TagWorkItem(int pos, ImageManager.Album album, ITag name) {
            mPos = pos;
            mAlbum = album;
            mTagName = name;
        }

        @Override
        void initCoverImage(ImageManager.IImageList allImages) {
            GLog.i("TagWorkItem", "initCoverImage!");
            // Builds the tag album through a fresh Albums that carries the adapter's inclusion
            // setting.
            final ImageManager.Albums allTagAlbums = ImageManager.instance().new Albums(mContext);
            allTagAlbums.setInclusion(mAlbums.getInclusion());
            allImages = allTagAlbums.buildAlbumByTag(mTagName);
            if (allImages.isEmpty()) {
                mAlbumCover = null;
                return;
            } else {
                mAlbum.setImageList(allImages);
                mAlbum.setCount(allImages.getCount());
            }
        }
        
        @Override
        public boolean equals(Object o) {
            // Requires the exact class, so a FolderWorkItem or a subclass never equals a
            // TagWorkItem, and a null tag matches nothing.
            if (o.getClass() != TagWorkItem.class) {
                return false;
            }
            TagWorkItem item = (TagWorkItem) o;
            return mTagName != null && mTagName.equals(item.mTagName);
        }
        
        @Override
        public int hashCode() {
            return mTagName.hashCode();
        }
    }

    /**
     * Folder album item identified by bucket id; the folder name is only logged.
     */
    class FolderWorkItem extends AlbumWorkItem {
        final String mBucketId;
        final String mFolderName;

        FolderWorkItem(int pos, ImageManager.Album album, String bucketId,
                String folderName, int width, int height,
                LoadedCallback onLoadRunnable, boolean postBack) {
            mPos = pos;
            mAlbum = album;
            mBucketId = bucketId;
            mFolderName = folderName;
            mWidth = width;
            mHeight = height;
            mOnLoadedRunnable = onLoadRunnable;
            mPostBack = postBack;
        }

        FolderWorkItem(int pos, ImageManager.Album album, String bucketId,
                String folderName) {
            mPos = pos;
            mAlbum = album;
            mBucketId = bucketId;
            mFolderName = folderName;
        }

        @Override
        void initCoverImage(ImageManager.IImageList allImages) {
            GLog.i("FolderWorkItem", "initCoverImage! as name=" + mFolderName);
            // Folders use the adapter's own Albums, and a null list is treated like an empty one.
            allImages = mAlbums.buildAlbumByBucketId(mBucketId);
            if (allImages == null || allImages.isEmpty()) {
                mAlbumCover = null;
                return;
            } else {
                mAlbum.setImageList(allImages);
                mAlbum.setCount(allImages.getCount());
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o.getClass() != FolderWorkItem.class) {
                return false;
            }
            FolderWorkItem item = (FolderWorkItem) o;
            return mBucketId != null && mBucketId.equals(item.mBucketId);
        }
        
        @Override
        public int hashCode() {
            return mBucketId.hashCode();
        }
    }

    @Override
    WorkItem createWorkItem(int pos) {
        WorkItem w = null;
        try {
            ImageManager.Album album = mAllAlbumList.get(pos);
            if (album == null) return null;
            // 4: folder albums, 2: tag albums
            if (mType == 4) {
                String bucketId = album.getBucket_id();
                String name = album.getAlbumName();
                w = new FolderWorkItem(pos, album, bucketId, name);
            } else if( mType == 2){
                ITag name = album.getTag();
                w = new TagWorkItem(pos, album, name);
            }
         } catch (IndexOutOfBoundsException e) {
             GLog.e("AlbumsFlowAdapter", "Exception of illegal index! " + e);
             return null;
        }
        return w;
    }

    @Override
    WorkItem createWorkItem(int pos, int tag, int width, int height,
            LoadedCallback r, boolean postBack) {
        WorkItem w = null;
        try {
            ImageManager.Album album = mAllAlbumList.get(pos);
            if (album == null) return null;
            if (mType == 4) {
                String bucketId = album.getBucket_id();
                String name = album.getAlbumName();
                w = new FolderWorkItem(pos, album, bucketId, name, width,height, r, postBack);
            } else if( mType == 2){
                ITag name = album.getTag();
                w = new TagWorkItem(pos, album, name, width,height, r, postBack);
            }
        } catch (IndexOutOfBoundsException e) {
            GLog.e("AlbumsFlowAdapter", "Exception of illegal index! " + e);
            return null;
        }
        return w;
    }

    @Override
    public int getCount() {
        return mAllAlbumList.size();
    }
    @Override
    public boolean isEmpty() {
        return mAllAlbumList == null ? true : mAllAlbumList.isEmpty();
    }

    @Override
    protected void recycleBitmaps() {
        super.recycleBitmaps();
        if (mPlaceholder2 != null) {
            mPlaceholder2.recycle();
            mPlaceholder2 = null;
        }
        if (mPlaceholder3 != null) {
            mPlaceholder3.recycle();
            mPlaceholder3 = null;
        }
        if (mGeneric != null) {
            mGeneric.recycle();
            mGeneric = null;
        }
        if (mGeneric2 != null) {
            mGeneric2.recycle();
            mGeneric2 = null;
        }
        if (mGeneric3 != null) {
            mGeneric3.recycle();
            mGeneric3 = null;
        }
    }
    
    @Override
    void stop() {
        super.stop();
        if (mEmptyImageBitmap != null) {
            // recycle empty bitmap
            BitmapUtil.recycleBitmap(mEmptyImageBitmap);
            mEmptyImageBitmap = null;
        }
    }
}
