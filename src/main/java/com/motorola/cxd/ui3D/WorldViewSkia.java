/*
 * Paints the 3D world in software. onDraw runs under the view lock: it advances animation and,
 * when the main widget's transform is stale, recomputes transforms and sorts the renderable list
 * by depth. It then paints each visible widget's cache through its transform matrix with its
 * alpha. invalidateRegion ignores the region and repaints the whole view through postInvalidate.
 */
package com.motorola.cxd.ui3D;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The WorldView that draws with Skia on the view's Canvas: each renderable widget's cached bitmap
 * through its transform, farthest first.
 */
class WorldViewSkia extends WorldView {
    private final CameraTransformable camera = new CameraTransformable();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Comparator<Widget> BY_DEPTH = new Comparator<Widget>() {
        public int compare(Widget a, Widget b) {
            // Orders by ascending depth; together with the drawing loop's order, this fixes which
            // widget covers which.
            return Float.compare(a.depth, b.depth);
        }
    };

    WorldViewSkia(Context c) {
        super(c);
        // A View subclass skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
    }

    @Override
    void invalidateRegion(Rect dims) {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (getLock()) {
            Widget mainWidget = getMainWidget();
            if (mainWidget == null) {
                return;
            }
            mainWidget.animate(System.currentTimeMillis());
            if (mainWidget.transformStale) {
                camera.save();
                mainWidget.updateTransform(camera);
                camera.restore();
                Arrays.sort(renderableList, 0, renderableListCount, BY_DEPTH);
            }
            mainWidget.updateAlpha(255);
            for (int i = 0; i < renderableListCount; i++) {
                Widget w = renderableList[i];
                // Hidden widgets skip getCache, so no cache is built for them.
                Bitmap cache = w.visible ? w.getCache(false) : null;
                if (cache != null) {
                    canvas.save();
                    canvas.concat(w.transform);
                    // The cache may differ in size from the widget, and the scale maps it back;
                    // for example, a 200x100 widget with a 100x50 cache is drawn at scale 2.
                    canvas.scale((float) w.width / cache.getWidth(), (float) w.height / cache.getHeight());
                    paint.setAlpha(w.alpha);
                    canvas.drawBitmap(cache, 0, 0, paint);
                    canvas.restore();
                }
            }
        }
    }
}
