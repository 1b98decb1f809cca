/*
 * Shows one bitmap in an ImageView that draws through a matrix made of two parts: a base part that
 * fits the bitmap to the view, and a supplementary part for rotation and centring.
 * setImageBitmapResetBase stores the bitmap and builds the base part. onLayout rebuilds it once
 * the view has a real size and re-centres. setRotate and center change only mSuppMatrix, and
 * getImageViewMatrix combines both parts into the matrix passed to setImageMatrix. setRotate does
 * not apply its matrix to the view, so a call to center, or to
 * setImageMatrix(getImageViewMatrix()), must follow it before the turn is drawn.
 */
package com.motorola.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows one bitmap through two matrices: the base matrix fits the bitmap to
 * the view, and mSuppMatrix adds a turn about the centre and the shift that centres the result.
 */
public abstract class ImageViewTouchBase extends ImageView {

    /** A bitmap together with the image it was read from. */
    public static class ImageData {
        public Bitmap bitmap;
        public ImageManager.IImage image;
    }

    /** Maps the bitmap into the view: scaled to fit (or kept at its size) and centred. */
    protected Matrix mBaseMatrix = new Matrix();

    /** The rotation and the centring shift on top of the base matrix. */
    protected Matrix mSuppMatrix = new Matrix();

    /**
     * The same instance is refilled on every getImageViewMatrix call, so a caller that keeps the
     * returned matrix sees it change on the next call.
     */
    private final Matrix mDisplayMatrix = new Matrix();

    protected Bitmap mBitmapDisplayed;

    /**
     * setBaseMatrix reads this, so a refit in onLayout keeps the mode chosen by the last
     * setImageBitmapResetBase.
     */
    private boolean mFitToView = true;

    public ImageViewTouchBase(Context context) {
        super(context);
        // With MATRIX the view does no scaling of its own and draws only through setImageMatrix.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size is known only now, so the fit and the centring are redone.
        if (mBitmapDisplayed != null) {
            setBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            setImageMatrix(getImageViewMatrix());
            // center adds its shift after the current rotation, so a rotated bitmap is centred by
            // its rotated bounds.
            center(true, true, false);
        }
    }

    /** The matrix the view draws with: base, then the supplementary turn and shift. */
    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        // postConcat applies mSuppMatrix after mBaseMatrix, so the turn and the shift act in view
        // coordinates on the bitmap as already fitted.
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /**
     * Shows data.bitmap. With resetSupp the earlier turn and shift are dropped; with fitToView
     * the bitmap is scaled to fill the view, else it keeps its own size.
     */
    public void setImageBitmapResetBase(ImageData data, boolean resetSupp, boolean fitToView) {
        mBitmapDisplayed = data.bitmap;
        mFitToView = fitToView;
        setImageBitmap(data.bitmap);
        if (data.bitmap != null) {
            // Before the first layout the view size is 0, so setBaseMatrix leaves the identity
            // matrix and onLayout later does the fit.
            setBaseMatrix(data.bitmap, mBaseMatrix);
        } else {
            mBaseMatrix.reset();
        }
        if (resetSupp) {
            // If this is not reset, the previous turn and shift carry over to the new bitmap.
            mSuppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    private void setBaseMatrix(Bitmap bitmap, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        matrix.reset();
        // A view or bitmap with no size leaves the identity matrix and avoids dividing by zero.
        if (viewWidth <= 0 || viewHeight <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // Example: view 480x800, bitmap 1000x500 gives min(0.48, 1.6) = 0.48, so the bitmap is
        // drawn at 480x240; the next step shifts it by (0, 280).
        float scale = mFitToView ? Math.min(viewWidth / w, viewHeight / h) : 1F;
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
    }

    /**
     * Moves the shown bitmap so that it sits in the middle of the view on the axes asked for; on
     * an axis where it is larger than the view, its edges are pulled to the view's edges. The
     * move is made at once, whether or not animate is set.
     */
    protected void center(boolean horizontal, boolean vertical, boolean animate) {
        if (mBitmapDisplayed == null) {
            return;
        }
        RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
        // mapRect returns the axis-aligned box around the bitmap after base scaling, rotation and
        // any earlier shift, which gives its on-screen bounds.
        getImageViewMatrix().mapRect(rect);

        float deltaX = 0;
        float deltaY = 0;
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                // Example: view width 480, rect width 240 with left 10 gives 120 - 10 = 110, which
                // moves left to 120 so the gaps are equal.
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                // The bitmap is wider than the view but leaves a gap on the left, so its left edge
                // is pulled to 0; the right-edge case mirrors this.
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        // postTranslate adds the shift in view coordinates after the rotation, so the shift is not
        // itself rotated.
        mSuppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /** Turns the bitmap to the given absolute angle, clockwise, about the view's centre. */
    protected void setRotate(float degrees) {
        // setRotate replaces the whole supplementary matrix, which drops any earlier centring
        // shift.
        mSuppMatrix.setRotate(degrees, getWidth() / 2F, getHeight() / 2F);
    }

    /** Takes the bitmap off the view and frees it. */
    public void recycleBitmaps() {
        Bitmap bitmap = mBitmapDisplayed;
        // The field is cleared and the view released before recycle, so neither onLayout, center
        // nor drawing touches a recycled bitmap.
        mBitmapDisplayed = null;
        setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
