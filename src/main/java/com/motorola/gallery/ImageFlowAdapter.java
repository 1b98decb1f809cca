/*
 * Supplies the flow view with bitmaps for each image in an image list, producing work items that
 * load a thumbnail or mini thumbnail, transform it and draw a border and frame over it. init sets
 * the border paint and frame drawable from the 3D flag, and the work items read both when drawing,
 * so init must run before any bitmap is built. createWorkItem turns a list position into an item
 * keyed by its image, giving null for a missing image or a bad index. Failed loads fall back to an
 * error bitmap for mini thumbnails and to null for full thumbnails.
 */
package com.motorola.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import java.io.IOException;

class ImageFlowAdapter extends FlowViewAdapter {
    private ImageManager.IImageList mAllImages;

    public ImageFlowAdapter(ImageManager.IImageList iImageList,
            Handler handler, Context context) {
        mAllImages = iImageList;
        mHandler = handler;
        mContext = context;
    }

    /**
     * Flat mode uses an 8 px black stroke and the 4x3 album frame; 3D mode uses a 2 px dark gray
     * stroke and the loading icon as the mask.
     */
    protected void init() {
        mGridPainter.setStyle(Paint.Style.STROKE);
        if (!m3DEnabled) {
            mGridPainter.setColor(Color.BLACK);
            mGridPainter.setStrokeWidth(8);

            mFrameGalleryMask = mContext.getResources().getDrawable(
                    R.drawable.screen_album_frame_4x3);
        } else {

            mFrameGalleryMask = mContext.getResources().getDrawable(
                    ID_LOADING_ICON);
            mGridPainter.setColor(Color.DKGRAY);
            mGridPainter.setStrokeWidth(2.0f);
        }
    }

    /**
     * One unit of bitmap work for a single image; its equality and hash depend only on the image.
     */
    class ImageWorkItem extends WorkItem {
        final ImageManager.IImage mImage;

        ImageWorkItem(ImageManager.IImage image) {
            super();
            mImage = image;
        }

        ImageWorkItem(ImageManager.IImage image, int tag, int width, int height,
                LoadedCallback onLoadedRunnable, boolean postBack) {
            super();
            mImage = image;
            mTag = tag;
            mWidth = width;
            mHeight = height;
            mOnLoadedRunnable = onLoadedRunnable;
            mPostBack = postBack;
        }

        /**
         * Loads the thumbnail, transforms it and borders the result, then recycles the source in
         * finally. IO and SD-full errors show a notification, and any failure before the result is
         * assigned leaves it null.
         */
        public Bitmap getThumbBitmap() {
            Bitmap b = null;
            Bitmap result = null;
            try {
                boolean isVideo = ImageManager.isVideo(mImage);
                b = mImage.thumbBitmap();
                result = transform(b, isVideo, true);
                addBorder(result);
            } catch (ImageManager.SDFullException ex) {
                b = null;
                Util.showIOExceptionNotify(mContext);
            } catch (IOException ex) {
                b = null;
                Util.showIOExceptionNotify(mContext);
            } catch (Exception ex) {
                GLog.e("ImageWorkItem",
                        "couldn't load thumbBitmap!! " + ex.toString());
            } catch (OutOfMemoryError oome) {
                GLog.e("ImageWorkItem", "No memory while load bitmap!! "
                        + oome.toString());
                GLog.e("ImageWorkItem", mImage.getDataPath());
            } finally {
                if (b != null) {
                    BitmapUtil.recycleBitmap(b);
                }
            }

            return result;
        }

        @Override
        Bitmap getMiniThumb() {
            Bitmap b = null;
            boolean needToRecycle = false;
            boolean isVideo = false;

            // Try getting the miniThumb.
            try {
                isVideo = ImageManager.isVideo(mImage);
                b = mImage.miniThumbBitmap();
                needToRecycle = true;
            } catch (ImageManager.SDFullException ex) {
                GLog.e("ImageWorkItem", "couldn't load mini thumbBitmap!! "
                        + ex.toString());
                Util.showIOExceptionNotify(mContext);
            } catch (IOException ex) {
                GLog.e("ImageWorkItem", "couldn't load mini thumbBitmap!! "
                        + ex.toString());
                Util.showIOExceptionNotify(mContext);
            } catch (ImageManager.ImageSizeTooBigException ex) {
                GLog.e("ImageWorkItem", "couldn't load mini thumbBitmap!! "
                        + ex.toString());
            } catch (Exception ex) {
                GLog.e("ImageWorkItem", "couldn't load mini thumbBitmap!! "
                        + ex.toString());
            } catch (OutOfMemoryError oome) {
                GLog.e("ImageWorkItem", "No memory while load mini bitmap!! "
                        + oome);
            }

            if (b == null || b.isRecycled()) {
                GLog.e("ImageWorkItem", "unable to read mini thumbnail for "
                        + mImage.fullSizeImageUri());
                b = getErrorBitmap(isVideo);
                needToRecycle = false;
            }
            mBadMini = !needToRecycle;

            Bitmap result = transform(b, isVideo, !needToRecycle);
            addBorder(result);

            if (needToRecycle) {
                BitmapUtil.recycleBitmap(b);
            }
            return result;
        }

        @Override
        Bitmap getPlaceholder(int width, int height) {
            if (mPlaceholder == null) {
                mPlaceholder = Bitmap.createBitmap(width, height,
                        Bitmap.Config.RGB_565);
                mPlaceholder.eraseColor(COLOR_LOADING_ICON);
                if (mFrameGalleryMask != null) {
                    Canvas c = new Canvas(mPlaceholder);
                    int sw = c.getWidth();
                    int sh = c.getHeight();
                    if (!m3DEnabled) {
                        // Bounds overhang each edge by 4 px, so the frame's outer edge falls
                        // outside the bitmap.
                        mFrameGalleryMask.setBounds(-4, -4, sw + 4, sh + 4);
                    } else {
                        int x = mFrameGalleryMask.getIntrinsicWidth();
                        int y = mFrameGalleryMask.getIntrinsicHeight();

                        mFrameGalleryMask.setBounds(sw / 2 - x / 2, sh / 2 - y
                                / 2, sw / 2 + x / 2, sh / 2 + y / 2);
                    }
                    mFrameGalleryMask.draw(c);
                }
            }
            return mPlaceholder;
        }

        /**
         * Draws into b, so b must be mutable. The stroke outlines the whole bitmap, and in flat
         * mode the frame is stretched 6 px past each edge: a 120x90 bitmap gets bounds
         * -6,-6,126,96.
         */
        void addBorder(Bitmap b) {
            Canvas canvas = new Canvas(b);
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            canvas.drawRect(0, 0, w, h, mGridPainter);
            if (!m3DEnabled && mFrameGalleryMask != null) {
                mFrameGalleryMask.setBounds(-6, -6, w + 6, h + 6);
                mFrameGalleryMask.draw(canvas);
            }

        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Requires the exact class, so a subclass instance never equals an ImageWorkItem.
            if (!(obj.getClass() == ImageWorkItem.class)) {
                return false;
            }
            ImageWorkItem other = (ImageWorkItem) obj;
            if (mImage != null && mImage.equals(other.mImage)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return mImage.hashCode();
        }

    }

    @Override
    WorkItem createWorkItem(final int position) {
        ImageWorkItem w = null;

        try {
            ImageManager.IImage image = mAllImages.getImageAt(position);
            w = image != null ? new ImageWorkItem(image) : null;
        } catch (IndexOutOfBoundsException ioobe_ex) {
            GLog.e("ImageFlowAdapter", "Exception of illegal index! " + ioobe_ex);
        }
        return w;
    }

    @Override
    WorkItem createWorkItem(final int position, int tag, int width, int height,
            LoadedCallback imageLoadedRunnable, boolean postBack) {
        ImageWorkItem w = null;

        try {
            ImageManager.IImage image = mAllImages.getImageAt(position);
            w = image != null ? new ImageWorkItem(image, tag, width, height,
                    imageLoadedRunnable, postBack) : null;
        } catch (IndexOutOfBoundsException ioobe_ex) {
            GLog.e("ImageFlowAdapter", "Exception of illegal index! " + ioobe_ex);
        }
        return w;
    }

    public int getCount() {
        return mAllImages.getCount();
    }

    /**
     * A null image list counts as empty.
     */
    public boolean isEmpty() {
        return mAllImages != null ? mAllImages.isEmpty() : true;
    }
}
