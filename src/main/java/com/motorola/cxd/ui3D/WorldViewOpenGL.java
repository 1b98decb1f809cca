/*
 * Runs a widget scene on the view's SurfaceHolder with its own GL thread and routes touch input
 * into that scene. Surface, focus, pause and resize callbacks go to GLThread, which owns an
 * EglHelper. The thread waits on its own monitor until it has a surface, focus and a non-zero
 * size. It then drives the Renderer through surfaceCreated, sizeChanged, deleteTextures and
 * drawFrame. Touch coordinates are scaled by viewPortScaleFactor, transforms and depth order are
 * rebuilt after invalidateRegion flags a change, and each event goes to the first widget from the
 * end of the depth-sorted list that accepts it. A static one-permit semaphore lets only one GL
 * thread hold EGL at a time.
 */
package com.motorola.cxd.ui3D;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * WorldViewOpenGL class encapsulates the GL renderer thread and implements
 * required X and Y transforms.
 *
 */
class WorldViewOpenGL extends WorldView implements SurfaceHolder.Callback {

    private static String TAG = "WorldViewOpenGL";
    /**
     * Gates the sort timing log and the per-event hit logs; when false, sortByDepth does no pass
     * counting or elapsed-time work.
     */
    private static boolean VERBOSE = false;
    private SurfaceHolder mHolder;
    private GLThread mGLThread;
    private GLWrapper mGLWrapper;
    /**
     * Renderer built in init; removeRenderable asks it to free a widget's texture even if
     * setRenderer later installs another renderer.
     */
    private Renderer defaultRenderer;
    /**
     * Set by the GLThread constructor rather than by setRenderer, so it always names the renderer
     * of the most recently built thread.
     */
    private Renderer mRenderer;

    /**
     * Widget that accepted the current gesture; cleared on ACTION_UP, ACTION_CANCEL or when no
     * widget accepts an event.
     */
    private Widget lastTouchTarget = null;
    /**
     * When true, a gesture is hit-tested only on ACTION_DOWN and later events go straight to the
     * widget that accepted the down.
     */
    private boolean stickyTouchMode = false;
    /**
     * Last event delivered to lastTouchTarget in default mode; it is re-sent as ACTION_CANCEL when
     * the gesture moves to another widget or to none.
     */
    private MotionEvent lastMotionEvent = null;
    float touchX = 0f;
    float touchY = 0f;

   /**
    * Camera passed down the widget tree when transforms are rebuilt; save and restore around the
    * rebuild leave its state unchanged afterwards.
    */
   private CameraTransformable worldCamera = new CameraTransformable();
   /**
    * Multiplies raw screen coordinates into the scene's design coordinates, set once in init from
    * the display width.
    */
   float viewPortScaleFactor = 1.0f ;
   /**
    * Set by invalidateRegion and cleared in onTouchEvent after the transforms and depth order are
    * rebuilt, so hit tests see the current layout.
    */
   private boolean worldInvalidated = false;
   /**
    * Starts true so the first render pass creates a window surface; read and cleared by the GL
    * thread while it holds the GLThread monitor.
    */
   private boolean mSizeChanged = true;

    /** Wrap the system GL object */
    interface GLWrapper {
        /**
         * Wraps a gl interface in another gl interface.
         * 
         * @param gl a GL interface that is to be wrapped.
         * @return either the input argument or another GL object that wraps the input argument.
         */
        GL wrap(GL gl);
    }

    /**
     * Sets up the holder callback, the default renderer with its paused GL thread, and the
     * viewport scale.
     */
    public WorldViewOpenGL(Context context) {
        super(context);
        init();
    }

    /**
     * Stores the camera position scaled by viewPortScaleFactor, then invalidates the main widget's
     * transform and re-posts the current size so the GL thread calls the renderer's sizeChanged
     * again on its next frame. Example: viewX 240 with factor 0.5 stores cameraX 120.
     */
    @Override
    public void setCamera2DPosition(int viewX, int viewY) {

        if ((cameraX != viewX) || (cameraY != viewY)) {
            cameraX = (int)(viewX * viewPortScaleFactor);
            cameraY =  (int)(viewY * viewPortScaleFactor);
            if (getMainWidget() != null) {
                getMainWidget().invalidateTransform();

                // onWindowResize synchronizes on the thread itself; holding the same monitor here
                // reads mWidth and mHeight consistently.
                synchronized (mGLThread) {
                    mGLThread.onWindowResize(mGLThread.mWidth, mGLThread.mHeight);
                }
            }

        }
        // Set even when the position is unchanged or no main widget exists.
        cameraPositionSet = true;
    }

    /**
     * Takes effect from the next touch event; a gesture already in progress keeps its
     * lastTouchTarget.
     */
    @Override
    public void enableStickyTouchMode(boolean enableStickyMode) {
        this.stickyTouchMode = enableStickyMode;
    }

    /**
     * Frees the widget's texture through the default renderer before the base class removes it
     * from the renderable list.
     */
    void removeRenderable(Widget widget) {
        defaultRenderer.freeTexture(widget);
        super.removeRenderable(widget);
    }

    /**
     * Sorts renderableList in place by depth with repeated adjacent swaps from the end toward
     * index 0, repeating passes until one makes no swap, so on return depths do not decrease with
     * the index. An empty list, or a count larger than the array, is only logged and the list is
     * left as it is.
     */
    void sortByDepth() {
        long s = System.currentTimeMillis();
        int passes = 0;
        boolean sorted = false;
        int n = this.renderableListCount;
        if(this.renderableListCount != 0 && this.renderableListCount <= this.renderableList.length) {
            do {
                sorted = true;
                // Carries the depth of the right-hand element of each compared pair, so each step
                // reads only one new depth from the array.
                float depth = this.renderableList[n - 1].depth;

                for(int j = n - 1; j > 0; --j) {
                    float prevDepth = this.renderableList[j - 1].depth;
                    if(depth < prevDepth) {
                        Widget widget = this.renderableList[j - 1];
                        this.renderableList[j - 1] = this.renderableList[j];
                        this.renderableList[j] = widget;
                        sorted = false;
                    }

                    depth = prevDepth;
                }

                if(VERBOSE) {
                    ++passes;
                }
            } while(!sorted);

            if(VERBOSE) {
                s = System.currentTimeMillis() - s;
                Log.v(TAG, "Sorted " + n + " widgets (" + passes + " passes) in " + s);
            }
        } else {
            // Reached when the list is empty as well, so an empty scene logs an error on every
            // rebuild.
            Log.e(TAG, "Invalid renderableListCount" + this.renderableListCount);
        }

    }

    /**
     * Scales the event into design coordinates, rebuilds transforms if flagged, and dispatches
     * under the WorldView lock so the widget list cannot change mid-dispatch. Always returns true,
     * so the view consumes every event whether or not a widget handled it.
     */
    public boolean onTouchEvent(MotionEvent event) {

        // Example: with factor 0.444, a raw x of 540 becomes 240 in scene coordinates.
        float currX = event.getX()*viewPortScaleFactor;
        float currY = event.getY()*viewPortScaleFactor;
        int action = event.getAction();
        float xy[] = new float[2];
        // A fresh event carrying the scaled point; its location is later overwritten with each
        // widget's local point before delivery.
        MotionEvent localMotionEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action, currX, currY, event.getMetaState());

        synchronized (getLock()) {
            // recompute the transform if widget tree is changed after last onDraw() or onTouchEvent() call
            if(worldInvalidated) {
                Widget mainWidget = getMainWidget();
                if(mainWidget == null) {
                    // Leaves worldInvalidated set, so the rebuild is retried on the next event
                    // once a main widget exists.
                    return true;
                }
                // Transforms must be updated before sorting, since updateTransform is what sets
                // the depths sortByDepth orders by.
                this.worldCamera.save();
                mainWidget.updateTransform(worldCamera);
                this.worldCamera.restore();
                sortByDepth();
                mainWidget.updateAlpha(255);
                worldInvalidated = false;
            }

            // dispatch touch event for sticky touch mode
            if(stickyTouchMode) {
                // Only a down starts a hit test in sticky mode; the first widget from the list's
                // end whose hitTest succeeds and whose handler returns true owns the gesture.
                if(action == MotionEvent.ACTION_DOWN) {
                    // Walks from the highest index, the largest depth after sorting, toward 0;
                    // hitTest rewrites xy into the child's local point, so xy is reset for every
                    // child.
                    for(int n = renderableListCount - 1; n >= 0; n--) {
                        Widget child = renderableList[n];
                        xy[0] = currX;
                        xy[1] = currY;
                        if(child.hitTest(xy)) {
                            localMotionEvent.setLocation(xy[0], xy[1]);
                            if(VERBOSE) {
                                Log.v(TAG, "hitTest: child=" + child + " rawX=" + currX + " rawY=" + currY +
                                        " pointX=" + xy[0] + " pointY=" + xy[1] + " depth=" + child.depth);
                            }
                            if (child.handleTouchEvent(localMotionEvent)) {
                                lastTouchTarget = child;
                                return true;
                            }
                        }
                    }
                    // A down that no widget accepts leaves no target, so the rest of that gesture
                    // is dropped.
                    lastTouchTarget = null;
                    return true;
                }

                // Later events skip hit testing: mapPoint converts the scaled point into the
                // owner's local space even if the finger has left its bounds.
                if(lastTouchTarget != null) {
                    // map raw point(x, y) to pointed object's local point
                    xy[0] = currX;
                    xy[1] = currY;
                    lastTouchTarget.mapPoint(xy);
                    localMotionEvent.setLocation(xy[0], xy[1]);

                    if(VERBOSE) {
                        Log.v(TAG, "onTouchEvent: lastTouchTarget=" + lastTouchTarget + " rawX=" + currX + " rawY=" + currY +
                                " pointX=" + xy[0] + " pointY=" + xy[1] + " depth=" + lastTouchTarget.depth);
                    }
                    lastTouchTarget.handleTouchEvent(localMotionEvent);
                    if (localMotionEvent.getAction() == MotionEvent.ACTION_UP || localMotionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        lastTouchTarget = null;
                    }
                    return true;
                }
            }
            // dispatch touch event for default mode
            else {
                // Each event is hit-tested again from the largest depth down; the first widget
                // that returns true takes the gesture.
                for(int n = renderableListCount - 1; n >= 0; n--) {
                    Widget child = renderableList[n];

                    xy[0] = currX;
                    xy[1] = currY;
                    if(child.hitTest(xy)) {
                        localMotionEvent.setLocation(xy[0], xy[1]);
                        // any failure while dispatching to this child is ignored and
                        // the search continues with the next renderable
                        try {
                            if (child.handleTouchEvent(localMotionEvent)) {
                                // When a different widget takes over, the previous owner gets its
                                // own last event re-sent as ACTION_CANCEL so it can end its
                                // gesture.
                                if (lastTouchTarget != child) {
                                    // send touch cancel to last handler
                                    if(lastTouchTarget != null) {
                                        lastMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                        lastTouchTarget.handleTouchEvent(lastMotionEvent);
                                    }
                                }
                                // The accepting widget stays the owner until it receives
                                // ACTION_UP, which ends the gesture and clears the stored event.
                                if (localMotionEvent.getAction() != MotionEvent.ACTION_UP) {
                                    lastMotionEvent = localMotionEvent;
                                    lastTouchTarget = child;
                                } else {
                                    lastMotionEvent = null;
                                    lastTouchTarget = null;
                                }
                                return true;
                            }
                        } catch (Throwable e) {
                        }
                    }
                }

                // No widget accepted the event: the current owner, if any, is cancelled with its
                // last event before both fields are cleared.
                if (lastTouchTarget != null) {
                    lastMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                    lastTouchTarget.handleTouchEvent(lastMotionEvent);
                }
            }
            // Reached when default mode finds no taker, or in sticky mode when a non-down event
            // arrives with no owner.
            lastMotionEvent = null;
            lastTouchTarget = null;
        }
        return true;
    }

    /**
     * Registers as the holder's callback, starts the default renderer's GL thread in a paused
     * state, and picks the scale factor from the display's orientation.
     */
    private void init() {
        this.mHolder = this.getHolder();
        this.mHolder.addCallback(this);
        this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        // create default renderer
        defaultRenderer = new WorldViewOpenGLRenderer(this, false);
        // Starts the GL thread here; it stays paused until onResume, and draws only once a
        // surface, focus and a non-zero size arrive.
        setRenderer(this.defaultRenderer);

        int screenHeightPx = getContext().getResources().getDisplayMetrics().heightPixels;
        int screenWidthPx = getContext().getResources().getDisplayMetrics().widthPixels;

        // scale the screen width to the design width of the current orientation
        if(screenWidthPx > screenHeightPx) {
            // Example: a 1708-pixel-wide landscape display gives 854 / 1708 = 0.5; a
            // 1080-pixel-wide portrait display gives 480 / 1080 ≈ 0.444.
            viewPortScaleFactor = 854.0f/getContext().getResources().getDisplayMetrics().widthPixels;
        } else {
            viewPortScaleFactor = 480.0f/getContext().getResources().getDisplayMetrics().widthPixels;
        }

        cameraX = (int)(getWidth()* viewPortScaleFactor)/2;
        cameraY = (int)(getHeight()* viewPortScaleFactor)/2;

    }

    /**
     * Builds and starts a new GLThread for the renderer; the thread constructor stores the
     * renderer in mRenderer.
     */
    public void setRenderer(Renderer renderer) {
        this.mGLThread = new GLThread(renderer);
        this.mGLThread.start();
        // The thread is started before it is paused, so its run loop may check mPaused before this
        // call lands and begin EGL setup.
        this.mGLThread.onPause(); // set initial paused state
    }

    /**
     * Each SurfaceHolder callback is forwarded to the GL thread, which changes its flags under its
     * monitor and wakes its loop.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        this.mGLThread.surfaceCreated();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        this.mGLThread.surfaceDestroyed();
    }

    /**
     * The new size marks mSizeChanged, so the GL thread recreates its window surface and reports
     * the size to the renderer before drawing.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged: format=" + format + " w=" + w + " h=" + h);
        this.mGLThread.onWindowResize(w, h);
    }

    /**
     * Prints the current renderer's statistics, pauses the GL thread, then destroys the main
     * widget's textures.
     */
    public void onPause() {
        this.mRenderer.printStat();
        this.mGLThread.onPause();

        if (getMainWidget() != null) {
            getMainWidget().destroyTexture();
        }
    }

    /**
     * Invalidates the main widget before the GL thread resumes, so the first frames after a pause
     * rebuild what onPause destroyed.
     */
    public void onResume() {
        if (getMainWidget() != null) {
            getMainWidget().invalidate();
        }
        this.mGLThread.onResume();
    }

    /**
     * Losing focus makes the GL thread wait before its next frame; gaining focus wakes it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.mGLThread.onWindowFocusChanged(hasFocus);
    }

    /**
     * Blocks until the GL thread has left its loop and released EGL.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.v(TAG, "onDetachedFromWindow end mGLThread");
        this.mGLThread.requestExitAndWait();
    }

    /**
     * Called by the GL thread before every frame; this class adds no work there.
     */
    protected void onUpdateTransform() {
    }

    /**
     * The rectangle is ignored; any invalidation only makes the next touch event rebuild
     * transforms and depth order.
     */
    void invalidateRegion(Rect rect) {
        worldInvalidated = true;
    }

      /**
       * Render loop thread. Its monitor guards every flag below; each setter changes flags and
       * calls notify, and run() waits in wait(). After a swap that reports a lost context, run()
       * tears EGL down and starts it again.
       */
      class GLThread extends Thread {
        private WorldViewOpenGL.EglHelper mEglHelper;
        /**
         * Queue of runnables that run() drains in FIFO order on the GL thread at the top of each
         * frame.
         */
        private ArrayList<Runnable> mEventQueue = new ArrayList();
        private boolean mDone;
        private boolean mPaused;
        private boolean mHasFocus;
        private boolean mHasSurface;
        private boolean mContextLost;
        private int mWidth = 0;
        private int mHeight = 0;
        /**
         * Set by the GL thread once it has given up the surface; surfaceDestroyed waits for this
         * flag before returning.
         */
        private boolean mWaitingForSurface;

        GLThread(Renderer renderer) {

            this.mDone = false;

            mRenderer = renderer;
            this.setName("GLThread");
            this.setPriority(Thread.NORM_PRIORITY);

            Log.v(TAG, "GLThread constructor");
        }

        /**
         * Outer loop: while unpaused it takes the EGL semaphore, starts EGL and draws frames until
         * paused, done or context loss; it then destroys the surface and context, releases the
         * semaphore and loops again. While paused it waits on its monitor. The finally block tears
         * EGL down again on exit or interruption.
         */
        public void run() {
            GL10 gl = null;
            // Read once per thread, so the EGL config stays fixed for the thread's life even
            // across restarts.
            int[] configSpec = WorldViewOpenGL.this.mRenderer.getConfigSpec();
            boolean tellRendererSurfaceCreated = false;
            boolean tellRendererSurfaceChanged = false;
            boolean eglHeld = false;
            this.mEglHelper = new EglHelper();

            try {
                while(!this.mDone) {
                    while(true) {
                        if(!this.mPaused || this.mDone) {
                            if(!this.mDone) {
                                // sEglSemaphore has a single permit, so this blocks while any
                                // other GLThread in the process holds EGL.
                                sEglSemaphore.acquire();
                                eglHeld = true;
                                this.mEglHelper.start(configSpec);
                                tellRendererSurfaceCreated = true;
                                // Forces createSurface on the first frame after each EGL start,
                                // since start() leaves no surface.
                                WorldViewOpenGL.this.mSizeChanged = true;
                            }

                            while(!this.mDone && !this.mPaused) {
                                boolean windowSizeChanged;
                                int width;
                                int height;
                                synchronized(this) {
                                    Runnable event;
                                    // Queued events run while the monitor is held, so setters on
                                    // other threads block until they finish.
                                    while((event = this.getEvent()) != null) {
                                        event.run();
                                    }

                                    while(this.needToWait()) {
                                        // A surface lost while running is let go here too, so
                                        // that surfaceDestroyed() can return.
                                        if(!this.mHasSurface && !this.mWaitingForSurface) {
                                            this.mEglHelper.destroySurface();
                                            this.mWaitingForSurface = true;
                                            this.notify();
                                        }
                                        this.wait();
                                    }

                                    // needToWait returns false when done or paused, which lands
                                    // here and ends the render loop.
                                    if(this.mDone || this.mPaused) {
                                        break;
                                    }

                                    // Size and flags are copied under the lock so the GL calls
                                    // below run without holding the monitor.
                                    windowSizeChanged = WorldViewOpenGL.this.mSizeChanged;
                                    width = mWidth;
                                    height = mHeight;
                                    WorldViewOpenGL.this.mSizeChanged = false;
                                    // A surface that came back after being given up needs a new
                                    // EGL surface even when the size did not change.
                                    if(this.mHasSurface && this.mWaitingForSurface) {
                                        windowSizeChanged = true;
                                        this.mWaitingForSurface = false;
                                    }
                                }

                                // createSurface replaces any existing surface and makes the
                                // context current; gl keeps the last one created.
                                if(windowSizeChanged) {
                                    gl = (GL10) this.mEglHelper.createSurface(WorldViewOpenGL.this.mHolder);
                                    tellRendererSurfaceChanged = true;
                                }

                                // surfaceCreated is sent once per EGL start and always after the
                                // surface exists, followed by sizeChanged with the copied size.
                                if(tellRendererSurfaceCreated) {
                                    WorldViewOpenGL.this.mRenderer.surfaceCreated(gl);
                                    tellRendererSurfaceCreated = false;
                                }

                                if(tellRendererSurfaceChanged) {
                                    WorldViewOpenGL.this.mRenderer.sizeChanged(gl, width, height);
                                    tellRendererSurfaceChanged = false;
                                }

                                // A zero dimension skips drawing, and the loop then waits in
                                // needToWait, which treats a zero size as not ready.
                                if(width > 0 && height > 0) {
                                    onUpdateTransform();
                                    // Pending texture deletions are done on the GL thread before
                                    // each frame is drawn.
                                    WorldViewOpenGL.this.mRenderer.deleteTextures(gl);
                                    WorldViewOpenGL.this.mRenderer.drawFrame(gl);
                                    // A lost context is let go, and EGL starts again with a
                                    // new one.
                                    if(!this.mEglHelper.swap()) {
                                        break;
                                    }
                                }
                            }

                            // Teardown runs on every exit from the render loop (pause, done or
                            // context loss) so the next pass starts EGL from scratch.
                            this.mEglHelper.destroySurface();
                            this.mEglHelper.finish();
                            if(eglHeld) {
                                sEglSemaphore.release();
                                eglHeld = false;
                            }
                            break;
                        }

                        // Reached only while paused and not done; tells a waiting surfaceDestroyed
                        // it may return if the surface is gone, then sleeps until a setter
                        // notifies.
                        synchronized(this) {
                            if(!this.mHasSurface && !this.mWaitingForSurface) {
                                this.mWaitingForSurface = true;
                                this.notify();
                            }

                            this.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Got InterruptedException in GLThread");
            } finally {
                // destroySurface and finish are no-ops when already done, so repeating them after
                // the loop's own teardown is harmless.
                this.mEglHelper.destroySurface();
                this.mEglHelper.finish();
                if(eglHeld) {
                    sEglSemaphore.release();
                }
            }

        }

        /**
         * True only while running and not ready to draw: no focus, no surface, a zero dimension,
         * or mContextLost set. Done or paused returns false so the caller can break out.
         */
        private boolean needToWait() {
            if(!this.mDone && !this.mPaused) {
                if(this.mContextLost) {
                    return true;
                } else if(!this.mHasFocus) {
                    return true;
                } else {
                    return !this.mHasSurface || this.mWidth == 0 || this.mHeight == 0;
                }
            } else {
                return false;
            }
        }

        /**
         * Clears mContextLost so a new surface lets drawing resume.
         */
        public void surfaceCreated() {
            synchronized(this) {
                this.mHasSurface = true;
                this.mContextLost = false;
                this.notify();
            }
        }

        /**
         * Runs on the callback thread; the wait releases the monitor so the GL thread can set
         * mWaitingForSurface and notify.
         */
        public void surfaceDestroyed() {
            synchronized(this) {
                this.mHasSurface = false;
                this.notify();

                // Blocks the surface callback until the GL thread has set mWaitingForSurface, or
                // has ended. This keeps the callback from returning while the thread
                // may still be drawing to the surface.
                while(!this.mWaitingForSurface && this.isAlive()) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and keeps waiting, so the callback still
                        // does not return while the GL thread may draw.
                        Thread.currentThread().interrupt();
                    }
                }

            }
        }

        /**
         * The render loop sees mPaused after its current frame and tears down EGL, releasing the
         * semaphore for other views.
         */
        public void onPause() {
            synchronized(this) {
                this.mPaused = true;
                this.notify();
            }
        }

        public void onResume() {
            synchronized(this) {
                this.mPaused = false;
                this.notify();
            }
        }

        /**
         * Only gaining focus notifies; a loss is seen at the next needToWait check.
         */
        public void onWindowFocusChanged(boolean hasFocus) {
            synchronized(this) {
                this.mHasFocus = hasFocus;
                if(this.mHasFocus) {
                    this.notify();
                }

            }
        }

        /**
         * Also sets the outer mSizeChanged, so the next frame recreates the surface and calls
         * sizeChanged even if w and h match the old size.
         */
        public void onWindowResize(int w, int h) {
            synchronized(this) {
                this.mWidth = w;
                this.mHeight = h;
                WorldViewOpenGL.this.mSizeChanged = true;
                this.notify();
            }
        }

        /**
         * Sets mDone and joins; the run loop exits at its next check and releases EGL in its
         * finally block before join returns.
         */
        public void requestExitAndWait() {
            synchronized(this) {
                this.mDone = true;
                this.notify();
            }

            try {
                // Must not be called from the GL thread itself, since a thread joining itself
                // never returns.
                this.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

        }

        /**
         * Returns the oldest queued runnable, or null when the queue is empty, which ends the
         * drain loop in run().
         */
        private Runnable getEvent() {
            synchronized(this) {
                return this.mEventQueue.size() > 0?this.mEventQueue.remove(0):null;
            }
        }
    }

    /**
     * Holds the EGL display, config, context and window surface for one GLThread; used only on
     * that thread, in the order start, createSurface, swap, destroySurface, finish.
     */
    private class EglHelper {
        EGL10 mEgl;
        EGLDisplay mEglDisplay;
        EGLSurface mEglSurface;
        EGLConfig mEglConfig;
        EGLContext mEglContext;
        private Map<Integer, String> eglErrors = new HashMap();

        /**
         * Maps EGL error codes to their names for exception and log text; a code not listed maps
         * to null.
         */
        public EglHelper() {
            this.eglErrors.put(EGL10.EGL_SUCCESS, "EGL_SUCCESS");
            this.eglErrors.put(EGL10.EGL_NOT_INITIALIZED, "EGL_NOT_INITIALIZED");
            this.eglErrors.put(EGL10.EGL_BAD_ACCESS, "EGL_BAD_ACCESS");
            this.eglErrors.put(EGL10.EGL_BAD_ALLOC, "EGL_BAD_ALLOC");
            this.eglErrors.put(EGL10.EGL_BAD_ATTRIBUTE, "EGL_BAD_ATTRIBUTE");
            this.eglErrors.put(EGL10.EGL_BAD_CONTEXT, "EGL_BAD_CONTEXT");
            this.eglErrors.put(EGL10.EGL_BAD_CONFIG, "EGL_BAD_CONFIG");
            this.eglErrors.put(EGL10.EGL_BAD_CURRENT_SURFACE, "EGL_BAD_CURRENT_SURFACE");
            this.eglErrors.put(EGL10.EGL_BAD_DISPLAY, "EGL_BAD_DISPLAY");
            this.eglErrors.put(EGL10.EGL_BAD_SURFACE, "EGL_BAD_SURFACE");
            this.eglErrors.put(EGL10.EGL_BAD_MATCH, "EGL_BAD_MATCH");
            this.eglErrors.put(EGL10.EGL_BAD_PARAMETER, "EGL_BAD_PARAMETER");
            this.eglErrors.put(EGL10.EGL_BAD_NATIVE_PIXMAP, "EGL_BAD_NATIVE_PIXMAP");
            this.eglErrors.put(EGL10.EGL_BAD_NATIVE_WINDOW, "EGL_BAD_NATIVE_WINDOW");
        }

        /**
         * Initializes the default display, takes the first config matching configSpec, and creates
         * a context that shares with no other; the surface is created later by createSurface. Any
         * pending EGL error after these calls throws IllegalStateException.
         */
        public void start(int[] configSpec) {
            this.mEgl = (EGL10) EGLContext.getEGL();
            this.mEglDisplay = this.mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            this.mEgl.eglInitialize(this.mEglDisplay, version);
            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            this.mEgl.eglChooseConfig(this.mEglDisplay, configSpec, configs, 1, num_config);
            this.mEglConfig = configs[0];
            this.mEglContext = this.mEgl.eglCreateContext(this.mEglDisplay, this.mEglConfig, EGL10.EGL_NO_CONTEXT, null);
            this.mEglSurface = null;
            this.checkEglErrorAndThrow();
        }

        /**
         * Destroys any current surface first, so at most one window surface exists, then makes the
         * new one current and returns the context's GL, passed through mGLWrapper when one is set.
         */
        public GL createSurface(SurfaceHolder holder) {
            this.destroySurface();
            this.mEglSurface = this.mEgl.eglCreateWindowSurface(this.mEglDisplay, this.mEglConfig, holder, null);
            this.mEgl.eglMakeCurrent(this.mEglDisplay, this.mEglSurface, this.mEglSurface, this.mEglContext);
            GL gl = this.mEglContext.getGL();
            if(WorldViewOpenGL.this.mGLWrapper != null) {
               gl = WorldViewOpenGL.this.mGLWrapper.wrap(gl);
            }

            this.checkEglErrorAndThrow();
            return gl;
        }

        /**
         * Returns false only for EGL_CONTEXT_LOST, which makes run() restart EGL;
         * EGL_BAD_NATIVE_WINDOW is logged and treated as success, and any other failure throws
         * IllegalStateException.
         */
        public boolean swap() {
            if(!this.mEgl.eglSwapBuffers(this.mEglDisplay, this.mEglSurface)) {
                int error = this.mEgl.eglGetError();
                switch(error) {
                    case EGL10.EGL_BAD_NATIVE_WINDOW:
                        Log.e(WorldViewOpenGL.TAG, "eglSwapBuffers returned EGL_BAD_NATIVE_WINDOW. tid=" + Thread.currentThread().getId());
                        break;
                    case EGL11.EGL_CONTEXT_LOST:
                        Log.e(WorldViewOpenGL.TAG, "eglSwapBuffers returned EGL_CONTEXT_LOST");
                        return false;
                    default:
                        throw new IllegalStateException("EGL error = " + this.eglErrors.get(Integer.valueOf(error)));
                }
            }

            return true;
        }

        /**
         * Unbinds the context before destroying the surface; the null check makes repeated calls
         * safe to stack, as run() does on its exit paths.
         */
        public void destroySurface() {
            if(this.mEglSurface != null && this.mEglSurface != EGL10.EGL_NO_SURFACE) {
                this.mEgl.eglMakeCurrent(this.mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.mEgl.eglDestroySurface(this.mEglDisplay, this.mEglSurface);
                this.mEglSurface = null;
            }

        }

        /**
         * Destroys the context, then terminates the display; fields are nulled so a second call
         * does nothing.
         */
        public void finish() {
            if(this.mEglContext != null) {
                this.mEgl.eglDestroyContext(this.mEglDisplay, this.mEglContext);
                this.mEglContext = null;
            }

            if(this.mEglDisplay != null) {
                this.mEgl.eglTerminate(this.mEglDisplay);
                this.mEglDisplay = null;
            }

        }

        /**
         * Reads and clears EGL's pending error.
         */
        private void checkEglErrorAndThrow() {
            int error = this.mEgl.eglGetError();
            // Any pending error other than EGL_SUCCESS throws IllegalStateException.
            if(error != EGL10.EGL_SUCCESS) {
                throw new IllegalStateException("EGL error=" + this.eglErrors.get(Integer.valueOf(error)));
            }
        }
    }

    /**
     * Callbacks the GL thread drives in order: surfaceCreated once per EGL start, sizeChanged
     * after each new surface, then deleteTextures and drawFrame every frame. All are called on the
     * GL thread except freeTexture and printStat, which come from the view's own methods.
     */
    interface Renderer {
        void surfaceCreated(GL10 gl);

        void sizeChanged(GL10 gl, int width, int height);

        void drawFrame(GL10 gl);

        /**
         * Attribute list given to eglChooseConfig; read once when the GL thread starts.
         */
        int[] getConfigSpec();

        /**
         * Called from removeRenderable on the caller's thread, not the GL thread; deleteTextures
         * later runs on the GL thread before each frame.
         */
        void freeTexture(Widget widget);

        void deleteTextures(GL10 gl);

        void printStat();
    }

    /*----------------------------------------------------------------------------
     G L O B A L   V A R I A B L E   D E F S
     ----------------------------------------------------------------------------*/
    private static final Semaphore sEglSemaphore = new Semaphore(1);

}
