package com.motorola.cxd.ui3D;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The Widget class is the base class of a drawable object in the
 * 3D world.  Widgets can be drawn into the world or into other
 * widgets.
 * <p>
 * Every widget has a position, a size, and a transform.  The
 * position and orientation are taken from the widget's
 * {@link com.motorola.cxd.ui3D.Locator Locator}.
 * <p>
 * Transforms are computed in local space:
 * <ol>
 * <li>Apply the locator's translation, rotation, radius and scale
 * <li>Translate by the world camera offset
 * <li>Move alignment point to origin
 * </ol>
 */
public abstract class Widget {

    WidgetGroup parent;	
	Bitmap cache;
	Bitmap backCache;
	int cacheWidth, cacheHeight;
	Canvas cacheCanvas, backCacheCanvas;
	Texture texture;
	// Alignment point in virtual coordinates
	int alignmentPointX = 0, alignmentPointY = 0;	
	
	Locator locator = null;
	Matrix transform = new Matrix();
	int width = 0, height = 0;
	RectF parentRegionF = new RectF();
	Rect parentRegion = new Rect();
	WorldView world;
	
	protected float depth = 0;
	boolean cacheIsStale = true;
	boolean backCacheIsStale = true;
	boolean alphaEnabled = false;
	boolean backFaceEnabled = false;
	boolean transformStale = false;
	int alpha = 255;	
	boolean visible = true;
	Matrix inverseTransform = new Matrix();
	boolean inverseTransformStale = true;
	boolean isFlipped = false;	
	TouchListener touchListener = null;
	float [] verts = null;
	float [] verts8 = null;
	float [] verts18 = null;
	int perspectiveMode = 0;
	FloatBuffer coords;
	
	public Widget() {
		
		float[] v = new float[12];
        
		ByteBuffer coordsByteBuffer;
        
		try {
			// A native-order direct buffer, so GL10 calls can read the vertices from it.
			coordsByteBuffer = ByteBuffer.allocateDirect(v.length * 4);
        } catch (OutOfMemoryError e) {
			Log.v("Widget","OutOfMemoryError during allocateDirect");
            // A second OutOfMemoryError is not caught and propagates out of the constructor.
            coordsByteBuffer = ByteBuffer.allocateDirect(v.length * 4);
        }
		
        coordsByteBuffer.order(ByteOrder.nativeOrder());
		
        coords = coordsByteBuffer.asFloatBuffer();

        int i = 0;
        // Width and height are still 0, so all four vertices sit at the origin until
        // setDimensions() rewrites them.
        v[i++] = 0; // x bottom left
        v[i++] = -height;  // y

        v[i++] = 0; // z
        v[i++] = width;  // x bottom right

        v[i++] = -height;  // y

        v[i++] = 0;  // z
        v[i++] = 0; // x top left
        v[i++] = 0;  // y
        v[i++] = 0;  // z

        v[i++] = width;  //x top right
        v[i++] = 0;  // y
        v[i++] = 0;  // z

        coords.put(v);
		coords.position(0);
	}	
	
	public abstract void onDraw(Canvas canvas);

	/**
	 * Notify widget that transform has changed
	 */
	void notifyLocationChanged() {
		// Nothing happens while the transform is already stale, so repeated frames cost nothing
		// until updateTransform() clears the flag.
		if (!transformStale) {
			invalidateTransform();
			//
			// Invalidate the transform on all parents since
			// we can't render them independently of their
			// children.
			//
			for (WidgetGroup g = parent; g != null; g = g.parent) {
				g.transformStale = true;
				g.inverseTransformStale = true;
			}
		}
	}
	
	/**
	 * Use the give point as an alignment point that will be coincident 
	 * with the center of this widget's parent's coordinate system
	 */
	public void setAlignmentPoint(int x, int y) {
		alignmentPointX = x;
		alignmentPointY = y;
		invalidateTransform();
	}
	
	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}
	
	/**
	 * Flag transform and inverse transform as invalid
	 * and invalidate the covered region of the world
	 */
	void invalidateTransform() {
		transformStale = true;
		inverseTransformStale = true;
		invalidateWorld();
	}
	
	/**
	 * Compute alpha from the given base alpha and the locator's alpha
	 */
	void updateAlpha(int globalAlpha) {
		// The multiply comes before the divide to keep precision: base 200 with locator alpha 128
		// gives 25600 / 255 = 100.
		alpha = locator != null ? globalAlpha * locator.getAlpha()/255 : globalAlpha;
	}
	
	/**
	 * Update this object's transformation matrix based on current state
	 */
	void updateTransform(CameraTransformable cam) {
		// Invalidate the old region
		invalidateWorld();
		
		// Apply the locator's transform parameters
		if (locator != null)
			locator.applyTransforms(cam);
		// Create simple matrix
		cam.getMatrix(transform);
		// Translate by the world camera offset
		transform.postTranslate(world.cameraX,world.cameraY);
		// Apply alignment point
		transform.preTranslate(-alignmentPointX, -alignmentPointY);
		
		// Mode 1 maps a 3x3 grid of nine points, mode 2 maps the four corners, and any other mode
		// leaves verts null.
		if(perspectiveMode == 1) {
			if(verts18 == null)
				verts18 = new float[18];
			verts = verts18;
			int halfWidth = width>>1;
			int halfHeight = height>>1;

			verts[0] = 0;
			verts[1] = 0;
			verts[2] = halfWidth;
			verts[3] = 0;
			verts[4] = width;
			verts[5] = 0;
			verts[6] = 0;
			verts[7] = halfHeight;
			verts[8] = halfWidth;
			verts[9] = halfHeight;
			verts[10] = width;
			verts[11] = halfHeight;
			verts[12] = 0;
			verts[13] = height;
			verts[14] = halfWidth;
			verts[15] = height;
			verts[16] = width;
			verts[17] = height;
			transform.mapPoints(verts);
		} else if(perspectiveMode == 2) {
			if(verts8 == null)
				verts8 = new float[8];
			verts = verts8;
			verts[0] = 0;
			verts[1] = 0;
			verts[2] = width;
			verts[3] = 0;
			verts[4] = 0;
			verts[5] = height;
			verts[6] = width;
			verts[7] = height;
			transform.mapPoints(verts);
		} else
			verts = null;

		// Maps the center and the points one unit right and one unit down from it; their
		// differences show how the local axes are transformed.
		float[] pts = new float[] { width>>1, height>>1, 1f+(width>>1), (height>>1), width>>1, 1+(height>>1) };
		transform.mapPoints(pts);
		float xAxisDx = pts[2] - pts[0];
		float yAxisDx = pts[4] - pts[0];
		float yAxisDy = pts[5] - pts[1];
		float xAxisDy = pts[3] - pts[1];
		// A negative determinant means the widget is seen from behind
		isFlipped = (xAxisDx * yAxisDy - yAxisDx * xAxisDy)  < 0;
		
		float xScaleSquared = (xAxisDx*xAxisDx + yAxisDx*yAxisDx);
		float yScaleSquared = (yAxisDy*yAxisDy + xAxisDy*xAxisDy);
		// For the identity matrix both sums are 1 and the determinant is 1. A uniform scale of 2
		// gives a depth of 4, and a mirror in x makes the determinant negative.
		depth = Math.max(xScaleSquared, yScaleSquared);
		computeWorldRegion();
		invalidateWorld();
		// Cleared last so that notifyLocationChanged() ignores calls only after the update is
		// complete.
		transformStale = false;
	}

	/**
	 * Update the bounds of this widget based on the current transform
	 */
	void computeWorldRegion() {
		parentRegionF.set(0,0,width,height);
		transform.mapRect(parentRegionF);
		// The int casts truncate toward zero, so fractional edges can be trimmed.
		parentRegion.set((int)parentRegionF.left, (int)parentRegionF.top, (int)parentRegionF.right, (int)parentRegionF.bottom);		
	}

	/**
	 * Called when an object should draw into the back
	 * cache bitmap. This will become visible when the
	 * object flips, and be hidden again when flipped back.
	 * This method should be over-ridden by implementations
	 * of {@link Widget}
	 * 
	 * @param	canvas		canvas provided for the widget
     */ 
	public void onDrawBack(Canvas canvas) {
		// Nothing
    }

	/**
	 * Add this widget to the specified world, remove it
	 * from the previous world if needed
	 */
	void setWorld(WorldView world) {
		if (this.world != null) {
			// The widget leaves the old world first, and joins the new one only while visible.
			this.world.removeRenderable(this);
		}
		this.world = world;
		if (world != null && visible) {
			world.addRenderable(this);
		}
	}
	
	/**
	 * Return the value rounded up to the nearest power of two	
	 */
	int toPOT(int value) {
		// Negative values give 0 and zero gives 1. Example: 100 becomes 128, and 128 stays 128.
		if (value < 0) {
			return 0;
		}
		int power = 1;
		while (power < value) {
			power *= 2;
		}
		return power;
	}
	
	/**
	 * Get the bitmap used as the texture cache
	 */
	Bitmap getCache(boolean usePOT) {
		if (cache == null) {
            try {
                // Sized by cacheWidth and cacheHeight, not the widget size. Only OutOfMemoryError
                // is caught, and the caller gets null.
                cache = Bitmap.createBitmap(
                        cacheWidth, 
                        cacheHeight,
                        alphaEnabled ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                return null;
            }
			cacheCanvas = new Canvas(cache);
            // A new bitmap has no content yet, so it is always drawn.
            cacheIsStale = true;
        }
        
		if (cacheIsStale) {
			// save and restore keep canvas state set in onDraw from carrying over into the next
			// redraw.
			cacheCanvas.save();
			if (alphaEnabled) {
				// Only the alpha config is cleared to transparent first; the RGB_565 cache is
				// drawn over its old content.
				cache.eraseColor(Color.TRANSPARENT);
			}
			onDraw(cacheCanvas);
			cacheCanvas.restore();
			cacheIsStale = false;
		}
		return cache;
	}
	
	/**
	 * Get the bitmap used as the back face cache
	 */
	Bitmap getBackCache(boolean usePOT) {
		if (backCache == null) {
			
			// The back cache uses the widget size, rounded up to a power of two when usePOT is
			// set, not the cache dimensions.
			int w = usePOT ? toPOT(width) : width;
			int h = usePOT ? toPOT(height) : height;

            try {
                backCache = Bitmap.createBitmap(
                        w, 
                        h, 
                        alphaEnabled ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                return null;
            }
            backCacheCanvas = new Canvas(backCache);
			backCacheIsStale = true;
		}
        
		if (backCacheIsStale) {
			backCacheCanvas.save();
			if (alphaEnabled) {
				backCache.eraseColor(Color.TRANSPARENT);
			}
			onDrawBack(backCacheCanvas);
			backCacheCanvas.restore();
			backCacheIsStale = false;
		}		
		return backCache;
	}

	public void setDimensions(int w, int h) {
		
		if (w != width || h != height) {	
			// The old region is invalidated while width and height still describe it.
			invalidateWorld();			
			width = w;
			height = h;

			float[] v = new float[12];

			int i = 0;
			v[i++] = 0; // x bottom left
			v[i++] = -height;  // y
			v[i++] = 0; // z

			v[i++] = width;  // x bottom right
			v[i++] = -height;  // y 
			v[i++] = 0;  // z

			v[i++] = 0;  // x top left
			v[i++] = 0;  // y 
			v[i++] = 0;  // z

			v[i++] = width;  // x top right
			v[i++] = 0;  // y 
			v[i++] = 0;  // z

			// put() advances the position, so the reset makes GL reads and the next rewrite start
			// at the first vertex.
			coords.put(v);
			coords.position(0);
	
			// This replaces any size set by setCacheDimensions().
			cacheWidth = width;
			cacheHeight = height;
			// Caches are recreated at the new size the next time they are requested.
			destroyCaches();
			computeWorldRegion();
			invalidateWorld();
		}
	}
	
	/**
	 * Normally, the cache height and cache width are the same
	 * as the widget's width and height. If the widget is only
	 * being viewed at an enlarged scale, it may draw small, but
	 * still need a large underlying bitmap cache, if the resolution
	 * is to look good.
	 * This method sets the cache size used when the cache is
	 * next created.
	 */
	public void setCacheDimensions(int w, int h) {
		// Only records the size; an existing cache keeps its old size until destroyCaches().
		if (w != cacheWidth || h != cacheHeight) {
			cacheWidth = w;
			cacheHeight = h;
		}
	}

	public void destroyCaches() {
		if (cache != null) {
			cache.recycle();
		}
		// Nulled so that getCache() allocates a fresh bitmap instead of using a recycled one.
		cache = null;
		
		if (backCache != null) {
			backCache.recycle();
		}
		backCache = null;
	}
	
	public void destroyTexture() {
		if (world != null) {
			world.removeRenderable(this);
			// The texture is cleared between removal and re-adding. Without a world, nothing
			// changes.
			texture = null;
			world.addRenderable(this);
		}
	}
	
	public final int getWidth() {
		return width;
	}
	
	boolean handleTouchEvent(MotionEvent e) {
		boolean handled = touchListener != null ? touchListener.onTouch(this, e) : false;
		// The non-short-circuit | makes onTouchEvent run even when the listener has handled the
		// event.
		return handled | onTouchEvent(e);
	}
	
	/**
	 * Called when a touch event has been received by the viewer to which the widget is attached
	 */
	public boolean onTouchEvent(MotionEvent e) {
		return false;
	}
	
	/**
	 * Apply a location object to this widget. 
	 */
	public void setLocator(Locator locator) {
		if (locator != this.locator) {
			if (locator == null) {
				// this.locator cannot be null here, because a null-to-null call fails the
				// inequality check above.
				this.locator.myWidget = null;
				this.locator = null;
			} else {
				if (locator.myWidget != null) {
					// A locator drives only one widget at a time; detach it with setLocator(null)
					// on its owner first.
					throw new IllegalStateException("Locator object is already used for another widget");
				} else {
					if (this.locator != null) {
						this.locator.myWidget = null;
					}
					this.locator = locator;
					locator.myWidget = this;
					// Forces a transform update so the new locator's values take effect.
					notifyLocationChanged();
				}
			}
		}
	}
	
	public Locator getLocator() {
		return locator;
	}
	
	/**
	 * Returns the world's lock object, or this widget when not in a world
	 */
	public Object getWorldLock() {
		return world == null ? this : world.getLock();
	}
	
	
	/**
	 * Force a redraw of this object.
	 * If a bitmap cache is active for this object, then
	 * the cache will be re-rendered
	 */
	public void invalidate() {
		cacheIsStale = true;
		invalidateWorld();
	}
	
	/**
	 * Notify viewer that an area of the world isn't valid
	 */
	void invalidateWorld() {
		if (world != null) {
			// Uses the region from the last computeWorldRegion(), not the current transform.
			world.invalidateRegion(parentRegion);	
		}
	}
	
	/**
	 * If the widget has set a {@link com.motorola.cxd.ui3D.Locator Locator}, animate is called
	 * on the locator
	 * @param currTimeMs milliseconds
	 */
	protected void animate(long currTimeMs) {
		if (locator != null) {
			locator.animate(currTimeMs);
		}
	}
		
	boolean quickHitTest(int x, int y) {
		// Tests the axis-aligned bounding box only; hitTest() does the exact local check.
		return parentRegion.contains(x,y);
	}
	
	/**
	 * Check that the point is inside this objects coordinate system
	 * and update the the point to be in local coordinates
	 * @param pt input points in parents coordinate system, returns in local coordinates
	 */
	public boolean hitTest(float pt[]) {
		// pt is rewritten to local coordinates whenever mapPoint() runs, even if the final bounds
		// test fails.
		if(parentRegionF.contains(pt[0], pt[1])) {
			if(mapPoint(pt))
				return pt[0] >=0 && pt[0] < width && pt[1] >= 0 && pt[1] < height;
		}
		return false;
	}
	
	/**
	 * Map the point through the inverse transform into local
	 * coordinates; returns false if the transform can't be inverted
	 */
	boolean mapPoint(float[] pt) {
		if (inverseTransformStale) {
			// A non-invertible matrix, such as one with scale 0, leaves the flag set, so inversion
			// is retried on every call.
			if (!transform.invert(inverseTransform)) {
				return false;
			} else {
				inverseTransformStale = false;
			}
		}
		inverseTransform.mapPoints(pt);
		return true;
	}
}
