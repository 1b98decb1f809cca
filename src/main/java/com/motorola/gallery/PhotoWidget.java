/*
 * Shows one gallery photo as a 3D widget, starting from a given bitmap or a blank one and later
 * swapping in images fetched through the adapter. loadImageAt records the list position, resets
 * mContent to 0, and asks the adapter for a 128x128 mini bitmap while handing it a callback for
 * the full image. Whichever image is applied, the texture and caches are rebuilt at 128x128 and
 * the widget is invalidated. mContent, read and written under the world lock like onDraw's state,
 * lets the callback's bitmap win over the mini bitmap in either arrival order.
 */
package com.motorola.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.motorola.cxd.ui3D.Widget;

class PhotoWidget extends Widget
{
    private static String TAG = "PhotoWidget";

    Bitmap img;

    int    listPosition;

    boolean    mIsBad = false;

    FlowViewAdapter mAdapter;

    Drawable mChecker = null;

    Paint      paint  = new Paint();
    
    int        alpha = 0xd7;
    
    boolean    isTouched = false;

    boolean    selected = false;

    boolean    centerWidget = false;

    boolean    pickerMode = false;

    // 0 while only the mini bitmap is shown, 1 once the loaded bitmap has replaced it
    private int mContent = 0;

    public PhotoWidget(FlowViewAdapter adapter, Bitmap image)
    {
        mAdapter = adapter;
        if (image == null) {
            // With no image, a blank 276x276 bitmap keeps img non-null, so sizing and drawing
            // still have a bitmap to use.
            img = Bitmap.createBitmap(276, 276, Bitmap.Config.RGB_565);
        } else {
            img = image;
        }
        if (img != null) {
            int w = img.getWidth();
            int h = img.getHeight();
            setDimensions(w, h);
        }
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setContentStat(int cStat)
    {
        synchronized (getWorldLock()) {
            mContent = cStat;
        }
    }

    @Override
    public void onDraw(Canvas c)
    {
        synchronized (getWorldLock()) {
            paint.setAlpha(alpha);
            c.drawBitmap(img, 0, 0, paint);

            if (pickerMode && selected) {
               if (mChecker != null) {
                   Rect rect;
                   // The check mark is 32x32 at offset 3 on the center widget and 10x10 at offset
                   // 2 elsewhere.
                   if (centerWidget) {
                       rect = new Rect(3, 3, 35, 35);
                   } else {
                       rect = new Rect(2, 2, 12, 12);
                   }
                   mChecker.setBounds(rect);
                   mChecker.draw(c);
               }
            }
        }
    }

    Bitmap loadImageAt(int position) {
        if (mAdapter == null) {
            return null;
        }
        synchronized (getWorldLock()) {
            listPosition = position;
            // Resetting to 0 marks the new position as not yet fully loaded, which lets the mini
            // bitmap below be shown.
            mContent = 0;
        }

        FlowViewAdapter.LoadedCallback cb = new FlowViewAdapter.LoadedCallback() {
            public void run(Bitmap bitmap, boolean isBad) {
                if (bitmap == null) {
                    GLog.e(TAG, "CAN NOT GET BITMAP!!!");
                } else {
                    synchronized (PhotoWidget.this.getWorldLock()) {
                        mIsBad = isBad;
                        // Only the first full bitmap for this load replaces img; a later callback
                        // finds mContent at 1.
                        if (mContent < 1) {
                          if (img != null) {
                              img.recycle();
                          }
                          img = bitmap;
                          mContent = 1;
                          PhotoWidget.this.destroyTexture();
                          PhotoWidget.this.destroyCaches();
                          PhotoWidget.this.setCacheDimensions(128, 128);
                          PhotoWidget.this.invalidate();
                        }
                    }
                }
            }
        };

        // If the callback has already run, mContent is 1 and the check below keeps its bitmap.
        Bitmap miniBitmap = mAdapter.getMiniBitmap(position, 128, 128, cb, true, true);
        synchronized (getWorldLock()) {
            if (mContent == 0) {
                if (img != null) {
                    img.recycle();
                }
                img = Bitmap.createBitmap(miniBitmap);
                destroyTexture();
                destroyCaches();
                setCacheDimensions(128, 128);
                invalidate();
            }
        }
        return img;
    }   
}
