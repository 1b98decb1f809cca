/*
 * Shows adapter images as a horizontal carousel laid out along a virtual ellipse, where each image
 * is scaled by its depth, and moves them with drags, flings and snap-to-center animations. Layout
 * derives the ellipse from the view size, creates the frame for the top image position at the
 * center, and then fills frames to the right and to the left until the virtual edges are reached
 * or the adapter runs out. Touch goes through GestureDetector callbacks. A scroll offsets every
 * frame, drops frames that turned invisible at the trailing side and refills the leading side.
 * FlingRunnable feeds the same trackMotionScroll on each animation step and snaps the nearest
 * frame to the center when the animation ends. The inner FrameManager owns the left-to-right frame
 * array, requests small and then large bitmaps through adapter callbacks, and sorts frames by
 * depth so that nearer frames paint last.
 */
package com.motorola.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

public class FlowView2D extends View implements GestureDetector.OnGestureListener {
    private static final String TAG = "FlowView2D";
    private static final String FRAMEMG = "FrameManager";

    /**
     * Fixed amount returned by getLimitedMotionScrollAmount once the extreme frame's center is
     * already at or past the ellipse center.
     */
    private static final int SCROLL_BUFFER = 10;
    private static int INVALID_POS = -1;

    // 3D parameters
    private int centerOfOval = 400; // X coordinate of ellipse center in
                                    // 0-coordinate system
    private int ovalXAxis = 400; // X axis of ellipse
    private int ovalZAxis = 500; // Z axis of ellipse
    /**
     * Equals ovalZAxis, and computeCoordinates keeps it that way. setScaleMatrix translates the
     * camera by observationDistance - Z, so a frame at the front of the ellipse (Z == ovalZAxis)
     * gets zero translation and keeps its source size.
     */
    private float observationDistance = (float) ovalZAxis; // distance of
                                                           // observer to the
                                                           // screen

    // parameters determining look-and-feel
    private int frameSize = 300; // size of a slot frame containing a bitmap
    /**
     * Horizontal gap between the centers of neighbouring frames that the fill methods use when
     * placing new frames.
     */
    private int mSpacing = 100; // space between elements
    private int mPadding = 20; // top and bottom padding of containing view
    /**
     * Added to half the view width to form the ellipse half-width, so frames are still placed and
     * kept a little beyond the visible edges.
     */
    private int mScreenBuffer = 200; // space between left edge (right edge)
                                     // bitmap of screen
    private int mDepthRatio = 4; // ratio of ovalZAxis to ovalXAxis

    private GestureDetector mGestureDetector;

    /**
     * Starts null. Layout, drawing and scrolling return early while it is null, and onStop sets it
     * back to null.
     */
    private FrameManager mFrameManager;

    // animation parameters
    private int mAnimationDuration = 200;

    // adapter viewing information
    private static final int LIMTED_VIEW_MODE = 0;
    private static final int UNLIMITED_VIEW_MODE = 1;

    /**
     * When true, the next and previous ids wrap around the adapter ends, and scroll limiting
     * applies only once every item fits in the window.
     */
    private boolean mRotative = false;

    /**
     * An int defaults to 0, which equals LIMTED_VIEW_MODE, so isPickMode is true unless another
     * value is assigned.
     */
    int mMode;

    /**
     * Adapter position of the last touched image. onDown sets it from the touched frame, and
     * scrollToPrevious and scrollToNext step it by one.
     */
    int mClickedImagePos = INVALID_POS;

    ImageFlowView.OnFrameClickListener mOnItemClickListener = null;
    ImageFlowView.OnFrameOnTopListener mOnItemOnTopListener = null;

    /**
     * Single animation driver that the drag, fling, snap and step paths all share.
     */
    private FlingRunnable mFlingRunnable = new FlingRunnable();

    /**
     * Created at construction, so posted runnables run on the looper of the thread that built the
     * view.
     */
    Handler mHandler = new Handler();

    /**
     * Set by onLayout, setSelectionToTopChild and scrollToChild. scrollToChild sets it before its
     * animation has moved anything.
     */
    private FrameManager.ImageFrame mTopFrame; // currently top frame

    boolean mOnClick = false;

    private Rect mTouchRegion;

    /**
     * Frame under the latest down event, or null when the press hit no frame. onSingleTapUp
     * decides between centering and clicking from it.
     */
    private FrameManager.ImageFrame mDownTouchFrame;

    private int mGravity;
    private int viewHeight;
    private int viewWidth;

    /**
     * Together with virtualRightEdge, the x range of the ellipse. calculateZ returns -1 outside
     * this range, and the fill loops stop at it.
     */
    private int virtualLeftEdge;
    private int virtualRightEdge;

    /**
     * Reset to false at every animation step. The step re-posts itself only while it stays false.
     */
    private boolean mShouldStopFling;

    /**
     * Set by a fling and cleared by the next scroll or by onFinishedMovement.
     */
    private boolean mSuppressSelectionChanged;

    /**
     * Indexed by adapter position when a frame is built, to set the frame's initial selection.
     */
    ArrayList<Boolean> mCheckStatus = null;

    public FlowView2D(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowView2D(final Context context) {
        this(context, null);
    }

    /**
     * Set the state of FlowView2D which represents whether the item is selected
     * or not
     * 
     * @param checkStatus of FlowView2D
     */
    public void setCheckStatus(final ArrayList<Boolean> checkStatus) {
        mCheckStatus = null;
        // Stored by reference, so frames built later read the caller's current list.
        mCheckStatus = checkStatus;
    }

    public boolean isPickMode() {
        // The two constants are 0 and 1, so pick mode holds for exactly those two values of mMode.
        return mMode == LIMTED_VIEW_MODE || mMode == UNLIMITED_VIEW_MODE;
    }

    public void setClickedImageIndex(int pos)
    {
        mClickedImagePos = pos;
        
        // Also relabels the touched frame with the new adapter position, so a later tap reports
        // pos. The frame's bitmap is not reloaded.
        if(mDownTouchFrame != null)
        {
            mDownTouchFrame.mResource = pos;
        }
    }

    public FlowView2D(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Gravity and duration override the defaults only when the attribute is present (the -1
        // fallback), and duration also has to be positive.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageFlow, defStyle, 0);
        final int gravity = a.getInt(R.styleable.ImageFlow_gravity, -1);
        if (gravity >= 0) {
            mGravity = gravity;
        }

        final int duration = a.getInt(R.styleable.ImageFlow_animationDuration, -1);
        if (duration > 0) {
            setAnimationDuration(duration);
        }

        mSpacing = a.getDimensionPixelSize(R.styleable.ImageFlow_spacing, mSpacing);
        // Padding is read by a raw styleable index instead of a named constant. As with the other
        // dimensions, the current field value is the fallback.
        mPadding = a.getDimensionPixelSize(13, mPadding);
        mScreenBuffer = a.getDimensionPixelSize(R.styleable.ImageFlow_screenBuffer, mScreenBuffer);
        mDepthRatio = a.getInt(R.styleable.ImageFlow_depthRatio, mDepthRatio);

        mRotative = a.getBoolean(R.styleable.ImageFlow_rotative, mRotative);

        // The TypedArray must not be read after recycle, so every attribute is read above this
        // line.
        a.recycle();

        mGestureDetector = new GestureDetector(context, this);
        // Long press has to be enabled for onLongPress to be delivered.
        mGestureDetector.setIsLongpressEnabled(true);

        mFrameManager = null;
    }

    public void setAnimationDuration(final int animationDurationMillis) {
        mAnimationDuration = animationDurationMillis;
    }

    /**
     * Acts only when no animation is running. It finds the top frame's index in the window and, if
     * a frame lies to its left, animates that frame to the center. For example, with the top frame
     * at index 3, frame 2 is centered. It returns false while animating, when the window is empty,
     * or when the top frame is leftmost or not in the window (indexOfChild gives -1).
     */
    public boolean scrollToPrevious() {
        if (mFrameManager == null) {
            return false;
        }
        if (mFlingRunnable.mScroller.isFinished()) {
            int topPos = mFrameManager.indexOfChild(mTopFrame);

            if (mFrameManager.mFrameCount <= 0) {
                return false;
            }
            if (topPos > 0) {
                mClickedImagePos--;
                return scrollToChild(mFrameManager.getFrameAt(topPos - 1));
            }
        }
        
        return false;
    }

    /**
     * Mirror of scrollToPrevious. With 5 frames and the top frame at index 4, there is no next
     * frame and it returns false without changing mClickedImagePos.
     */
    public boolean scrollToNext() {
        if (mFrameManager == null) {
            return false;
        }
        if (mFlingRunnable.mScroller.isFinished()) {
            int topPos = mFrameManager.indexOfChild(mTopFrame);

            if (mFrameManager.mFrameCount <= 0) {
                return false;
            }
            if (topPos < mFrameManager.mFrameCount - 1) {
                mClickedImagePos++;
                return scrollToChild(mFrameManager.getFrameAt(topPos + 1));
            }
        }
        return false;
    }

    /**
     * Cancels pending loads and recycles the bitmaps of every held frame, so layout can rebuild
     * the window from scratch.
     */
    private void clearWindow() {
        if (mFrameManager != null && mFrameManager.mFrameCount > 0) {
            mFrameManager.removeAllFromArray();
        }
    }

    /**
     * Register a callback to be invoked when an frame in this view has been
     * clicked.
     * 
     * @param listener The callback to be invoked.
     */
    public void setOnFrameClickListener(ImageFlowView.OnFrameClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Call the frame click listener callback for the given item.
     * 
     * @param position item id
     * @return true if the click listener was called
     */
    public boolean performItemClick(int position) {
        // Positions outside the adapter range are ignored. In unlimited mode the selection of the
        // frame showing that position is toggled, but only if that frame is currently in the
        // window. The listener is then notified.
        boolean result = false;
        if (mFrameManager != null) {
            if (mFrameManager.mAdapter != null) {
                if (position < 0 || position >= mFrameManager.mAdapter.getCount()) {
                    // do nothing
                } else {
                    // in unlimited mode, toggle the check state of the clicked image
                    if (mMode == UNLIMITED_VIEW_MODE) {
                        FrameManager.ImageFrame f = mFrameManager.findFrameWithRes(position);
                        if (f != null) {
                            f.setSelected(!f.mSelected);
                        }
                    }
                    result = callClickListener(position);
                }
            }
        }
        return result;
    }

    /**
     * The return value tells only whether a listener was registered.
     */
    private boolean callClickListener(int position) {
        boolean result;
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onFrameClick(position);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Register a callback to be invoked when a frame in this view comes
     * on top.
     * 
     * @param listener The callback to be invoked.
     */
    public void setOnFrameOnTopListener(ImageFlowView.OnFrameOnTopListener listener) {
        mOnItemOnTopListener = listener;
    }

    public void onPause() {
        if (mFrameManager != null) {
            mFrameManager.onPause();
        }
    }

    public void onResume() {
        if (mFrameManager != null) {
            mFrameManager.onResume();
        }
    }

    /**
     * Dropping the manager makes later layout, draw and scroll calls return early.
     */
    public void onStop() {
        if (mFrameManager != null) {
            mFrameManager.onStop();
            mFrameManager = null;
        }
    }

    public void onStart() {
        // do nothing
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        GLog.i(TAG, "[enter] onLayout!!");
        if (null == mFrameManager || null == mFrameManager.mAdapter || mFrameManager.mAdapter.isEmpty()) {
            return;
        }
        
        clearWindow();
        
        // Moves the view bounds up by 10 at the top and 56 at the bottom, so the height shrinks by
        // 46. computeCoordinates reads getWidth and getHeight, so it has to run after this call to
        // see the new size.
        setFrame(left, top - 10, right, bottom - 56);

        final boolean firstPosition = computeCoordinates();
        if (!firstPosition) {
            GLog.e(TAG, "Still in portrait mode !!!");
            return;
        }
        final int centerFrameX = centerOfOval;

        // Adapter position to place at the center. detachOffScreenChildren rewrites it when every
        // frame has scrolled away.
        final int topFrameResId = mFrameManager.mTopImagePosition;
        // Make this our current center frame
        mTopFrame = mFrameManager.makeAndAddFrame(topFrameResId, centerFrameX, true);

        mDownTouchFrame = mTopFrame;

        // Fill to the right
        fillToRight();
        // Fill to the left
        fillToLeft();

        // Among the frames just built, the center one has the largest Z, so it becomes the top
        // frame, and the on-top listener is posted.
        setSelectionToTopChild();

        // Requests full-size bitmaps for every frame now in the window.
        onFinishedMovement();
        GLog.d(TAG, "KPI Portrait to Landscape slider open time = " + (System.currentTimeMillis() - GlobalConfig.mSlideStartTime));
        GLog.i(TAG, "[leave] on Layout");
    }

    /**
     * Recomputes the ellipse from the view size. Example: width 800, height 480, mScreenBuffer
     * 200, mDepthRatio 4 and mPadding 20 give centerOfOval 400, ovalXAxis 600, ovalZAxis 2400,
     * edges -200 and 1000, and frameSize 440. It returns false and leaves the previous geometry
     * untouched when the height exceeds the width or either size is zero.
     */
    boolean computeCoordinates() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        GLog.d(TAG, "viewWidth=" + viewWidth + " viewHeight=" + viewHeight);

        boolean ret = true;
        if (viewHeight > viewWidth || viewHeight == 0 || viewWidth == 0) {
            ret = false;
        } else {
            centerOfOval = viewWidth / 2;
            ovalXAxis = viewWidth / 2 + mScreenBuffer;
            ovalZAxis = ovalXAxis * mDepthRatio;

            virtualLeftEdge = centerOfOval - ovalXAxis;
            virtualRightEdge = centerOfOval + ovalXAxis;

            observationDistance = (float) ovalZAxis;
            frameSize = viewHeight - mPadding - mPadding;
        }

        return ret;
    }

    /**
     * Appends frames one mSpacing beyond the last frame, each showing the next adapter id. It
     * stops when the next center reaches virtualRightEdge, the adapter has no next id, a frame
     * cannot be built, or the last frame's Z is negative. With the example geometry, mSpacing 100
     * and enough items, a top frame at 400 gains frames at 500, 600, 700, 800 and 900. The
     * resource of the last frame becomes mResOfRightEdge, even if nothing was added.
     */
    private void fillToRight() {
        if (mTopFrame == null) {
            return;
        }
        final int childCount = mFrameManager.mFrameCount;
        FrameManager.ImageFrame curBorder = mFrameManager.getFrameAt(childCount - 1);
        if (curBorder == null) {
            return;
        }
        
        int curFrameX = curBorder.midX + mSpacing;
        int curRes = curBorder.mResource;
        float zOrder = curBorder.Z;
        
        int resId;
        while ( curFrameX < virtualRightEdge && zOrder >= 0 ) {
            resId = mFrameManager.getNextImageIdFrom(curRes);

            if (resId < 0) {
                break;
            }

            curBorder = mFrameManager.makeAndAddFrame(resId, curFrameX, true);
            if (curBorder != null) {
                zOrder = curBorder.Z;
                curFrameX = curBorder.midX + mSpacing;
                curRes = resId;
            } else {
                break;
            }
        }
        mFrameManager.mResOfRightEdge = curRes;
    }

    /**
     * Mirror of fillToRight that prepends at index 0 and uses previous ids. With the same numbers
     * it adds frames at 300, 200, 100, 0 and -100, because -200 is not greater than
     * virtualLeftEdge. That gives 11 frames in total. The leftmost resource becomes
     * mResOfLeftEdge.
     */
    private void fillToLeft() {
        if(mTopFrame == null) {
            return;
        }
        FrameManager.ImageFrame curBorder = mFrameManager.getFrameAt(0);
        if (curBorder == null) {
            return;
        }

        int curFrameX = curBorder.midX - mSpacing;
        int curRes = curBorder.mResource;
        float zOrder = curBorder.Z;
        
        int resId;
        while (curFrameX > virtualLeftEdge && zOrder >= 0) {
            resId = mFrameManager.getPrevImageIdFrom(curRes);

            if (resId < 0)
                break;

            curBorder = mFrameManager.makeAndAddFrame(resId, curFrameX, false);
            if (curBorder != null) {
                zOrder = curBorder.Z;
                curFrameX = curBorder.midX - mSpacing;
                curRes = resId;
            } else {
                break;
            }
        }
        mFrameManager.mResOfLeftEdge = curRes;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Nothing is drawn while the last measured size is portrait-shaped.
        if (viewHeight > viewWidth) {
            return;
        }

        if (mFrameManager != null) {
            mFrameManager.drawFromTop(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        mOnClick = true;
        
        // Every event goes to the gesture detector first. Release and cancel are then also handled
        // here, so the carousel can snap even when no fling follows.
        boolean retValue = mGestureDetector.onTouchEvent(event);
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            // Helper method for lifted finger
            onUp();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            onCancel();
        }

        return retValue;
    }

    /**
     * Snaps only when no animation is running. A running fling snaps by itself when it ends,
     * through endFling(true).
     */
    void onUp() {
        if (mFlingRunnable.mScroller.isFinished() && mTopFrame!=null) {
            scrollIntoSlots();
        }
    }

    void onCancel() {
        onUp();
    }

    /**
     * A press during an animation stops it at once without snapping, and the release snaps it
     * instead. The press is hit-tested against the frames, and the touched frame and its adapter
     * position are recorded. Returning false when no frame is hit stops the detector from tracking
     * this gesture further.
     */
    public boolean onDown(final MotionEvent e) {
        if (!mFlingRunnable.mScroller.isFinished()) {
            mFlingRunnable.suppressStop(false);
        }
        
        mOnClick = true;
        
        final int xTouch = (int) e.getX();
        final int yTouch = (int) e.getY();
        
        int pos = pointToPosition(xTouch, yTouch);
        
        if ((pos >= 0) && (pos < mFrameManager.mFrameCount)) {
            mDownTouchFrame = mFrameManager.getFrameAt(pos);
            mClickedImagePos = mDownTouchFrame.mResource;
            return true;
        }
        
        mDownTouchFrame = null;
        return false;
    }

    /**
     * Runs only when idle. In modes other than unlimited, a tap on a side frame animates that
     * frame to the center. A tap on the top frame, or on any frame in unlimited mode, calls the
     * click listener with the frame's adapter position, and in unlimited mode also toggles its
     * selection. A tap that hit no frame does nothing: scrollToChild(null) returns false, or in
     * unlimited mode the null check skips it.
     */
    public boolean onSingleTapUp(final MotionEvent e) {
        if (mFlingRunnable.mScroller.isFinished()) {
            if (mDownTouchFrame != mTopFrame && mMode != UNLIMITED_VIEW_MODE) {
                scrollToChild(mDownTouchFrame);
                return false;
            }
            
            if (mDownTouchFrame != null) {
                if (mMode == UNLIMITED_VIEW_MODE) {
                    mDownTouchFrame.setSelected(!mDownTouchFrame.mSelected);
                }
                callClickListener(mDownTouchFrame.mResource);
                return false;
            }
            
        }
        
        return true;
    }

    /**
     * Ignored in pick mode. Otherwise the standard View long click fires only when the press lies
     * on a frame.
     */
    public void onLongPress(final MotionEvent e) {
        if (isPickMode()) {
            return;
        }
        final int xTouch = (int) e.getX();
        final int yTouch = (int) e.getY();
        final int pos = pointToPosition(xTouch, yTouch);
        if (pos != INVALID_POS) {
            performLongClick();
        }
    }

    public void onShowPress(final MotionEvent e) {
        // do nothing
    }

    /**
     * Ignored when the window already holds as many frames as the adapter has items. distanceX is
     * the previous x minus the current x, so a finger moving left gives a positive distance, which
     * becomes a negative delta that moves the frames left.
     */
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        if (mFrameManager == null) {
            return false;
        }
        if (mFrameManager.mFrameCount == mFrameManager.mAdapter.getCount()) {
            return false;
        }

        if (mSuppressSelectionChanged) {
            mSuppressSelectionChanged = false;
        }

        trackMotionScroll(((int) distanceX) * -1);

        return true;
    }

    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        mSuppressSelectionChanged = true;
        // The velocity is negated so that the scroller's x change has the same sign convention as
        // the drag delta in trackMotionScroll.
        mFlingRunnable.startUsingVelocity(-(int) velocityX);
        return true;
    }

    /**
     * Called at the end of layout, when a scroll hits its limit, and when a snap needs no
     * distance. Each of these ends by requesting full-size bitmaps for the held frames.
     */
    private void onFinishedMovement() {
        GLog.i(TAG,"onFinishedMovement");
        if (mSuppressSelectionChanged) {
            mSuppressSelectionChanged = false;
        }

        if (mFrameManager != null) {
            if(!mFrameManager.mAdapter.isEmpty()) {
                mFrameManager.loadBigmaps();
            }
        }
    }

    /**
     * Track Touch Event's motion scroll
     * 
     * @param delta how much it moved
     */
    void trackMotionScroll(int delta) {
        if (mFrameManager.mFrameCount == 0) {
            return;
        }
        if (delta == 0) {
            return;
        }

        final boolean toLeft = delta < 0;

        int limitedDelta = delta;

        if (!mRotative || mFrameManager.allItemsDisplayed()) {
            limitedDelta = getLimitedMotionScrollAmount(toLeft, delta);
        }

        if (limitedDelta != delta) {
            // The above call returned a limited amount, so stop any scrolls/flings
            mFlingRunnable.endFling(false);
            onFinishedMovement();
        } else {
            if (delta == 0) {
                return;
            }

            offsetAllChildren(limitedDelta);
            detachOffScreenChildren(toLeft);

            // all of children may be removed
            // because they are out of range
            // so reset them
            if (mFrameManager.mFrameCount == 0) {
                // When every frame has been dropped, layout rebuilds the window around the
                // mTopImagePosition that detachOffScreenChildren has just set.
                requestLayout();
                return;
            }

            if (toLeft) {
                fillToRight();
            } else {
                fillToLeft();
            }
            
            invalidate();

        }
    }

    /**
     * Offset all children of this frame manager
     * 
     * @param deltaX how much it offsets
     */
    private void offsetAllChildren(final int deltaX) {
        // The result of moveDeltaX is not needed here. A frame pushed outside the ellipse keeps
        // its old midX and is only flagged invisible, which is the flag detachOffScreenChildren
        // looks for.
        FrameManager.ImageFrame offsetFrame;
        // Offset all children
        for (int i = mFrameManager.mFrameCount - 1; i >= 0; i--) {
            offsetFrame = mFrameManager.getFrameAt(i);
            if (!offsetFrame.moveDeltaX(deltaX)) {
            }
        }
    }

    /**
     * Detach the frames which are out of current window
     * 
     * @param toLeft If it to left or not 
     */
    private void detachOffScreenChildren(final boolean toLeft) {
        // Counts consecutive invisible frames from the trailing end: from index 0 when moving
        // left, from the last index otherwise, where start ends at the first removed index.
        // Example: 11 frames moving right with the last two invisible gives start 9 and count 2.
        // If every frame is invisible, the top position becomes the resource at the opposite edge.
        FrameManager.ImageFrame child;
        final int childCount = mFrameManager.mFrameCount;
        int i;
        int start = 0;
        int count = 0;

        if (toLeft) {
            for (i = 0; i < childCount; i++) {
                child = mFrameManager.getFrameAt(i);
                if (child.mVisible) {
                    break;
                }

                count++;
            }
        } else {
            for (i = childCount - 1; i >= 0; i--) {
                child = mFrameManager.getFrameAt(i);
                if (child.mVisible) {
                    break;
                }
                start = i;
                count++;
            }
        }

        if (count == childCount) {
            if (toLeft) {
                mFrameManager.mTopImagePosition = mFrameManager.mResOfRightEdge;
            } else {
                mFrameManager.mTopImagePosition = mFrameManager.mResOfLeftEdge;
            }
        }

        if (count > 0) {
            mFrameManager.removeFromArray(start, count);
        }
    }

    /**
     * Set the frame now on top
     */
    private void setSelectionToTopChild() {
        // The top frame is the one with the largest Z. Frames with equal Z, for example centers at
        // 350 and 450 around a center of 400, resolve to the lower index, because insertion runs
        // from the last index down and equal keys go right. The listener is posted, and it reads
        // mTopFrame when it runs, which may be later than this call.
        if (mFrameManager != null) {
            int position = mFrameManager.getTopFrameIndex();
            if (position >= 0) {
                mTopFrame = mFrameManager.getFrameAt(position);
            }

            if (mOnItemOnTopListener != null && mTopFrame != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if(mOnItemOnTopListener != null) {
                            mOnItemOnTopListener.onFrameOnTop(mTopFrame.mResource);
                        }
                    }
                });
            }
        }
    }

    /**
     * Snap to appropriate slot
     */
    private void scrollIntoSlots() {
        // Recomputes the top frame and animates its center onto centerOfOval. Example: top at midX
        // 430 with a center of 400 gives a scrollAmount of -30. The scroller then runs x from 0 to
        // 30, each step's delta (last x minus new x) is negative, and the frames move left by 30
        // in total. A zero amount finishes the movement immediately.
        if (mFrameManager != null) {
            setSelectionToTopChild();
            if (mFrameManager.mFrameCount == 0 || mTopFrame == null) {
                return;
            }
            final int selectedCenter = mTopFrame.midX;
            final int targetCenter = centerOfOval;
            final int scrollAmount = targetCenter - selectedCenter;
            if (scrollAmount != 0) {
                mFlingRunnable.startUsingDistance(scrollAmount);
            } else {
                onFinishedMovement();
            }
        }
    }

    /**
     * Snap mTopFrame to an adjacent frame.
     * 
     * @param child child
     * @return true if scrolling to the child was started
     */
    private boolean scrollToChild(FrameManager.ImageFrame child) {
        // mTopFrame is switched to the target before the animation runs, so scrollToPrevious and
        // scrollToNext step from the new target on the next call.
        boolean succ = false;
        if(child != null) {
            final int distance = centerOfOval - child.midX;
            mFlingRunnable.startUsingDistance(distance);
            mTopFrame = child;
            succ = true;
        }
        return succ;
    }

    /**
     * Limits only when the extreme adapter item (the last one for left motion, the first one for
     * right motion) is the resource at that edge of the window. If that frame's center is at or
     * past the center, a fixed SCROLL_BUFFER is returned. Otherwise the delta is clamped so the
     * frame stops at the center. Example: last frame at midX 460, center 400, delta -100 gives
     * edgeOfView -60, and max(-60, -100) is -60. Any other case passes the delta through
     * unchanged.
     */
    int getLimitedMotionScrollAmount(final boolean motionToLeft, final int deltaX) {

        int extremeItemPosition = INVALID_POS;
        int extremeChildResId = INVALID_POS;
        FrameManager.ImageFrame extremeChild;

        final int numItems = mFrameManager.mAdapter.getCount();
        int viewBound = centerOfOval;
        int edgeOfView;
        int movingEdge;
        int overScroll = 0;

        if (motionToLeft) {
            extremeItemPosition = numItems - 1;
            extremeChildResId = mFrameManager.mResOfRightEdge;
            extremeChild = mFrameManager.getFrameAt(mFrameManager.mFrameCount - 1);
        } else {
            extremeItemPosition = 0;
            extremeChildResId = mFrameManager.mResOfLeftEdge;
            extremeChild = mFrameManager.getFrameAt(0);
        }

        if (extremeItemPosition == extremeChildResId) { // if extreme item is displayed
            // the current extreme will be the frame with maximum x (or mininum
            // if left motion)
            movingEdge = extremeChild.midX;

            // to exceed buffer
            if (motionToLeft) {
                if (movingEdge <= viewBound) {
                    return (-SCROLL_BUFFER);
                }
            } else {
                if (movingEdge >= viewBound) {
                    return (+SCROLL_BUFFER);
                }
            }

            edgeOfView = viewBound - movingEdge;
            if (motionToLeft) {
                overScroll = Math.max(edgeOfView, deltaX);
            } else {
                overScroll = Math.min(edgeOfView, deltaX);
            }
        } else {
            overScroll = deltaX;
        }

        return overScroll;
    }

    /**
     * Reuses one Rect for the hit tests. Right of the center, frames are scanned from index 0
     * upward, and left of the center from the last index downward. Either way, where frames
     * overlap, the one nearer the center, which has the larger Z and is drawn on top, is found
     * first. Returns -1 on a miss or when there is no manager.
     */
    private int pointToPosition(final int x, final int y) {
        if (mFrameManager != null) {
            Rect frameRect = mTouchRegion;
            if (frameRect == null) {
                mTouchRegion = new Rect();
                frameRect = mTouchRegion;
            }
            final int count = mFrameManager.mFrameCount;
            FrameManager.ImageFrame child;
            if (x > centerOfOval) {
                for (int i = 0; i < count; i++) {
                    child = mFrameManager.getFrameAt(i);
                    child.getHitRect(frameRect);
                    if (frameRect.contains(x, y)) {
                        return i;
                    }
                }
            } else {
                for (int i = count - 1; i >= 0; i--) {
                    child = mFrameManager.getFrameAt(i);
                    child.getHitRect(frameRect);
                    if (frameRect.contains(x, y)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Animation driver posted to the view's message queue. Each run turns the scroller's x change
     * since the last run into a delta for trackMotionScroll.
     */
    private class FlingRunnable implements Runnable {
        private int mLastFlingX;
        Scroller mScroller = new Scroller(getContext());
        boolean breaked = false;

        private void startCommon() {
            // Removing any queued step means a new start replaces the previous animation instead
            // of running alongside it.
            removeCallbacks(this);
        }

        /**
         * Velocity is clamped to ±1500. A negative velocity starts at Integer.MAX_VALUE, so x can
         * fall within the range 0 to Integer.MAX_VALUE, and a positive one starts at 0. Example: a
         * leftward fling with velocityX -2000 arrives here as 2000, is clamped to 1500, and x
         * rises from 0, which gives negative deltas and moves the frames left.
         */
        public void startUsingVelocity(final int initialVelocity) {
            if (initialVelocity == 0) {
                return;
            }

            startCommon();

            int initialX;
            int velocity;
            if (initialVelocity > 1500) {
                velocity = 1500;
            } else if (initialVelocity < -1500) {
                velocity = -1500;
            } else {
                velocity = initialVelocity;
            }

            if (initialVelocity < 0) {
                initialX = Integer.MAX_VALUE;
            } else {
                initialX = 0;
            }
            mLastFlingX = initialX;
            mScroller.fling(initialX, 0, velocity, 0, 0, Integer.MAX_VALUE, 0, 0);

            post(this);

        }

        /**
         * Scrolls x from 0 by -distance over mAnimationDuration. Since each delta is the last x
         * minus the new x, the frames move by +distance in total.
         */
        public void startUsingDistance(final int distance) {
            if (distance == 0) {
                return;
            }

            startCommon();
            mLastFlingX = 0;
            mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
            post(this);
        }

        /**
         * Cancels the queued step and forces the scroller to finish. It also sets breaked. onDown
         * passes false, so no snap happens until the release.
         */
        public void suppressStop(final boolean endFling) {
            removeCallbacks(this);
            breaked = true;
            endFling(endFling);
        }

        private void endFling(final boolean scrollIntoSlots) {
            mScroller.forceFinished(true);
            if (scrollIntoSlots) {
                scrollIntoSlots();
            }
        }

        /**
         * One animation step. An empty window ends the animation without snapping.
         */
        public void run() {

            if (mFrameManager == null) {
                return;
            }
            if (mFrameManager.mFrameCount == 0) {
                endFling(false);
                return;
            }

            mShouldStopFling = false;

            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();

            // Each step's delta is clamped to under one view width in each direction. For example,
            // with width 800, a delta of 2000 becomes 799.
            int delta = mLastFlingX - x;

            // pixels
            if (delta > 0) {
                delta = Math.min(viewWidth - 1, delta);
            } else {
                delta = Math.max(-(viewWidth - 1), delta);
            }

            trackMotionScroll(delta);

            // more comes from computeScrollOffset before this step's movement. When it is false,
            // the step snaps into slots, which can start one more distance animation.
            if (more && !mShouldStopFling) {
                mLastFlingX = x;
                post(this);
            } else {
                endFling(true);
            }
        }

    }

    /**
     * Holds the adapter and the frame window. mWindowFrames keeps the frames in left-to-right
     * order in slots 0 to mFrameCount - 1, and the edge resource ids mirror the two ends of that
     * range.
     */
    class FrameManager {

        FlowViewAdapter mAdapter;

        Drawable mChecker;

        /**
         * Adapter positions of the frames at the two ends of the window, set by the fill methods.
         * Scroll limiting reads them, and so does detachOffScreenChildren when the window empties.
         */
        int mResOfLeftEdge, mResOfRightEdge;
        int mTopImagePosition;

        int mFrameCount;

        private ImageFrame[] mWindowFrames;

        public void onPause() {
            if ((mAdapter != null)) {
                mAdapter.pause();
            }
        }

        /**
         * Called when FrameManager resume.
         * 
         */
        public void onResume() {
            if ((mAdapter != null)) {
                mAdapter.resume();
            }
        }

        /**
         * Called when FrameManager stop.
         * 
         */
        public void onStop() {
            if ((mAdapter != null)) {
                mAdapter.stop();
            }
        }

        /**
         * Building the frame computes its geometry and requests its first bitmap. The frame is
         * then appended (toRight) or put at index 0. If the constructor throws
         * IllegalStateException, the exception is printed, null is returned and nothing is added.
         */
        ImageFrame makeAndAddFrame(final int resource, final int centerX, final boolean toRight) {
            ImageFrame curBorder = null;
            try{
                curBorder = new ImageFrame(resource, centerX);
                if (curBorder != null) {
                    FlowView2D.this.mFrameManager.addInArray(curBorder, toRight ? -1 : 0);
                }
            }catch(IllegalStateException ise){
                ise.printStackTrace();
            }            
            return curBorder;
        }

        /**
         * Load the big bitmap for the currently held frames which do not have it yet
         * 
         */
        void loadBigmaps() {
            // A frame whose full-size request has not come back is requested again on each call,
            // because mContent changes only inside the callback.
            for (int index = 0; index < mFrameCount; index++) {
                ImageFrame frame = mWindowFrames[index];
                if (frame.mContent != ImageFrame.CONTENT_BIGMAP) {
                    GLog.i(FRAMEMG, "loadBigmaps");
                    frame.loadBigmap();
                }
            }

        }

        /**
         * Returns -1 when the window already holds at least as many frames as there are items.
         * With rotation on and 10 items, the next id after 9 is 0. Without rotation it is -1.
         */
        int getNextImageIdFrom(final int position) {
            final int imageCount = mAdapter.getCount();
            
            if ( imageCount <= mFrameCount ) {
                return -1;
            }

            if ( mRotative ) {
                return ((position == imageCount - 1) ? 0 : position + 1);
            }

            return ((position + 1) >= imageCount)? -1 : (position + 1);
        }

        /**
         * Get Image Id from previous slice.
         * 
         * @param position image id of current frame;
         * @return if the value is negative it means no previous image
         */
        int getPrevImageIdFrom(final int position) {
            // Same rules as getNextImageIdFrom. With rotation on and 10 items, the previous id
            // before 0 is 9.
            final int imageCount = mAdapter.getCount();
            if ( imageCount <= mFrameCount ) {
                return -1;
            }
            if ( mRotative ) {
                return ((position == 0) ? imageCount - 1 : position - 1);
            }
            return ((position - 1) < 0 ? -1 : position - 1);
        }

        boolean allItemsDisplayed() {
            return ((mAdapter.getCount()) <= mFrameCount);
        }

        /**
         * An index outside the array returns null. An index within the array but at or above
         * mFrameCount returns whatever that slot holds, which is null after removals.
         */
        ImageFrame getFrameAt(final int index) {
            ImageFrame frame = null;                
            try{
                frame = mWindowFrames[index];
            }catch(IndexOutOfBoundsException iooe){                
            }
            return frame;
        }

        /**
         * find the frame with given resource
         * 
         * @param pos resource id ( position in adapter )
         * @return frame found or null if not found
         */
        ImageFrame findFrameWithRes(int pos) {
            // Linear scan by adapter position that returns the first match in the window.
            for (int i = 0; i < mFrameCount; i++) {
                ImageFrame f = mWindowFrames[i];
                if (f.mResource == pos) {
                    return f;
                }
            }
            return null;
        }

        /**
         * calculate frame position within this ImageFlow
         * 
         * @param child frame
         * @return position index, -1 if not found.
         */
        int indexOfChild(ImageFrame child) {
            final int count = mFrameCount;
            final ImageFrame[] windows = mWindowFrames;
            for (int i = 0; i < count; i++) {
                if (windows[i] == child) {
                    return i;
                }
            }
            return -1;

        }

        void drawFromTop(Canvas canvas){      
            // Only visible frames go into the depth tree. Its in-order walk paints the smallest Z
            // first, so frames nearer the viewer are painted over farther ones.
            FrameTree sortTree = new FrameTree(canvas);
            for(int i = (FlowView2D.this.mFrameManager.mFrameCount - 1); i >= 0; i--){
                ImageFrame ib = getFrameAt(i);
                if(!ib.mVisible) continue;
                sortTree.insert(i);
            }
            sortTree.inorderDraw(sortTree.root);
        }
        /**
         * calculate top(on surface) frame index
         * 
         * @return top frame index
         */
        int getTopFrameIndex() {
            // Invisible frames are included here too. Returns the index with the largest Z, or -1
            // for an empty window.
            FrameTree sortTree = new FrameTree();
            for(int i = mFrameCount - 1; i >= 0; i--){
                sortTree.insert(i);
            }            
            return sortTree.getLastNode();
        }

        /**
         * A negative index means append. When the array is full it grows by 9 slots. An insert at
         * an index shifts the tail right. Example: count 3 in a 3-slot array with an insert at 0
         * gives a 12-slot array with the old frames in slots 1 to 3. An index past the count
         * throws.
         */
        void addInArray(ImageFrame child, int index) {

            if (index < 0) {
                index = mFrameCount;
            }

            ImageFrame[] children = mWindowFrames;
            int count = mFrameCount;
            int size = children.length;
            if (index == count) {
                if (size == count) {
                    mWindowFrames = new ImageFrame[size + 9];
                    System.arraycopy(children, 0, mWindowFrames, 0, size);
                    children = mWindowFrames;
                }

                children[mFrameCount++] = child;
            } else if (index < count) {
                if (size == count) {
                    mWindowFrames = new ImageFrame[size + 9];
                    // Copy the sublist
                    System.arraycopy(children, 0, mWindowFrames, 0, index);
                    System.arraycopy(children, index, mWindowFrames, index + 1, count - index);
                    children = mWindowFrames;
                } else {
                    System.arraycopy(children, index, children, index + 1, count - index);
                }

                children[index] = child;
                mFrameCount++;

            } else {
                throw new IndexOutOfBoundsException("index=" + index + " count=" + count);
            }
        }

        void removeFromArray(int index, int count) {

            final ImageFrame[] children = mWindowFrames;
            final int childrenCount = mFrameCount;

            // The range is clamped to the held frames. For example, (0, 2) with 11 frames gives
            // start 0 and end 2.
            int start = Math.max(0, index);
            int end = Math.min(childrenCount, start + count);

            if (start == end) {
                return;
            }

            ImageFrame child;
            for (int i = start; i < end; i++) {
                child = children[i];

                // Each removed frame cancels its pending adapter request and recycles its display
                // bitmap. Its source bitmap is recycled only after a callback has replaced the
                // first bitmap, that is, when mContent is not CONTENT_NONE.
                mAdapter.cancel(child.mResource);
                if (child.mContent != ImageFrame.CONTENT_NONE) {
                    BitmapUtil.recycleBitmap(child.mSource);
                }
                if (child.mDisplay != null) {
                    BitmapUtil.recycleBitmap(child.mDisplay);
                    child.mDisplay = null;
                }

                // When the range reaches the end, its slots are cleared here. Otherwise the shift
                // below moves the tail and clears the slots it vacates.
                if (end == childrenCount) {
                    children[i] = null;
                }
            }

            if (end != childrenCount) {
                // Continuing the example, 9 frames are copied from slot 2 to slot 0, slots 9 and
                // 10 are cleared, and the count drops to 9.
                System.arraycopy(children, end, children, start, childrenCount - end);

                for (int i = childrenCount - (end - start); i < childrenCount; i++) {
                    children[i] = null;
                }
            }
            mFrameCount -= (end - start);
        }

        void removeAllFromArray() {
            removeFromArray(0, mFrameCount);
        }

        Drawable getCheckerDrawable() {
            if (mChecker == null) {
                // Loaded once from a fixed resource id and cached for later draws.
                mChecker = FlowView2D.this.getResources().getDrawable(2130837525);
            }
            return mChecker;
        }

        /**
         * Binary search tree of window indexes keyed by the frame's Z, with equal keys going
         * right. The canvas is needed only for drawing, so the no-argument form serves the
         * top-frame lookup.
         */
        class FrameTree {
            private final String TAG = "SortTree";
            
            class Node {   
                int dataId;
                Node leftchild;
                Node rightchild;  
                
                Node (int data){
                    dataId = data;
                }           
            }
            
            Node root = null;
            Node leftLeaf = null;
            Node rightLeaf = null;
            Canvas mCanvas = null;
            
            public FrameTree(){            
            }
            
            public FrameTree(Canvas canvas){
                mCanvas = canvas;            
            }
            
            /**
             * The first index becomes the root and both leaves. Each later index walks down by
             * comparing its frame's Z with each node's frame and attaches at the first empty
             * child.
             */
            void insert(int data){
                Node newnode = new Node(data);
                if(root != null){
                    Node current = root;
                    Node parent;
                    while(true){
                        parent = current;
                        ImageFrame nib = getFrameAt(data);
                        ImageFrame cib = getFrameAt(current.dataId);
                        if(nib.Z < cib.Z){
                            current = current.leftchild;
                            if(current == null){
                                parent.leftchild = newnode;
                                //If the newnode is smaller than the left leaf's value
                                //we have to replace the left leaf with it to avoid add this node to right side during the inorderDraw progress
                                ImageFrame lib = getFrameAt(leftLeaf.dataId);
                                if(nib.Z < lib.Z)
                                    leftLeaf = newnode;                                                                
                                return;
                            }
                        }else{
                            current = current.rightchild;
                            if(current == null){
                                parent.rightchild = newnode;
                                //If the newnode is bigger than the right leaf's value
                                //we have to replace the right leaf with it to make sure we find it in the inorderDraw progress  
                                ImageFrame rib = getFrameAt(rightLeaf.dataId);
                                if(nib.Z >= rib.Z)
                                    rightLeaf = newnode;                               
                                return;
                            }
                        }
                    }
                }else {
                    root = newnode;
                    leftLeaf = newnode;
                    rightLeaf = newnode;
                }
            }
            
            /**
             * Left subtree (smaller Z), then the node, then the right subtree, so drawing runs
             * from back to front.
             */
            void inorderDraw(Node localroot){
                if(localroot != null){
                    inorderDraw(localroot.leftchild);
                    drawImage(getFrameAt(localroot.dataId),mCanvas);
                    inorderDraw(localroot.rightchild);
                }
            }
            
            /**
             * Draws the display bitmap at its computed top-left corner. In pick mode, a selected
             * frame also gets the checker 8 pixels in and 6 pixels down from its top outer corner:
             * the right corner for frames at or right of the center, the left corner otherwise. A
             * RuntimeException for one frame is logged and the walk continues.
             */
            void drawImage(ImageFrame ib, Canvas canvas) {
                Paint paint = ib.mPaint;
                try {
                    canvas.drawBitmap(ib.mDisplay, ib.leftX, ib.topY, paint);
                    if ( isPickMode() && ib.mSelected ) {
                        // draw selected mask
                        Drawable checker = getCheckerDrawable();
                        int cw = checker.getIntrinsicWidth();
                        int ch = checker.getIntrinsicHeight();
                        int xspc = 8;
                        int yspc = 6;
                        if ( ib.midX >= centerOfOval ){
                            // right
                            checker.setBounds(ib.rightX - cw - xspc, ib.topY + yspc, 
                                    ib.rightX - xspc, ib.topY + yspc + ch);
                        } else {
                            // left
                            checker.setBounds(ib.leftX + xspc, ib.topY + yspc, 
                                    ib.leftX + xspc + cw, ib.topY + yspc + ch);
                        }
                        checker.draw(canvas);
                    }
                } catch (RuntimeException exc) {
                    GLog.e(TAG, "draw bitmap exception " + exc);
                }
            }
            
            /**
             * The rightmost node holds the largest Z. Returns -1 when the tree is empty.
             */
            int getLastNode(){
                if (root == null){
                    GLog.e(TAG,"The sort tree is empty!!");
                    return -1;
                }                
                Node localroot = root;
                int toppestId = localroot.dataId;
                while(localroot.rightchild != null){
                    localroot = localroot.rightchild;                
                    toppestId = localroot.dataId;
                }
                return toppestId;
            }
        }

        /**
         * FrameManager Internal class ImageFrame, represent an image frame in 3D domain bitmap may/may not be recycled in this class
         */
        class ImageFrame {

            int midX; // Middle x-coordinate of bitmap
            int midY; // Middle y-coordinate of bitmap

            /**
             * Depth on the ellipse: ovalZAxis at the center, 0 at the virtual edges and -1 outside
             * them.
             */
            float Z; // Z-Index of mid point

            int mResource;
            Bitmap mSource;
            Bitmap mDisplay;

            boolean mSelected = false;

            boolean mBadThumb = false;

            int leftX, rightX;
            int topY, bottomY;
            int width, height;

            // data needed to draw the bitmap
            Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Matrix mMatrix = new Matrix();

            /**
             * False whenever Z <= 0. An invisible frame has no display bitmap.
             */
            boolean mVisible;
            
            static final int CONTENT_NONE = 0;
            static final int CONTENT_MINIMAP = 1;
            static final int CONTENT_BIGMAP = 2;

            /**
             * Moves from CONTENT_NONE (the bitmap returned directly) to CONTENT_MINIMAP (minimap
             * callback) or CONTENT_BIGMAP (full-size callback).
             */
            int mContent;

            /**
             * The geometry is computed before loading because the load passes mVisible. The
             * constructor throws when the adapter returns no immediate bitmap. It scales the
             * bitmap only when visible and sets the selection from mCheckStatus, which therefore
             * needs an entry for this adapter position.
             */
            ImageFrame(final int resource, final int centerX) throws IllegalStateException {
                // Calculate coordinate attributes
                midX = centerX;
                midY = calculateY(midX);
                Z = calculateZ(midX);
                if (Z <= 0) {
                    mVisible = false;
                } else {
                    mVisible = true;
                }
                // Prepare matrix for rendering
                setScaleMatrix();

                mResource = resource;
                mSource = loadMinimap();
                if (mSource == null) {
                    throw new IllegalStateException("Error, source bitmap is NULL!");
                }
                mContent = CONTENT_NONE;

                if (mVisible) {
                    scaleDisplay();
                } else {
                    mDisplay = null;
                }

                if (mCheckStatus != null) {
                    mSelected = mCheckStatus.get(mResource).booleanValue();
                }
            }

            /**
             * The old display bitmap is released before anything else. If the new center lies off
             * the ellipse, the frame turns invisible and keeps its old midX and Z. Returns false
             * for a zero shift or an off-ellipse move. Otherwise it returns the rescale result.
             */
            public boolean moveDeltaX(final int deltaInX) {
                final int newMidX = calculateX(deltaInX);
                if (newMidX == this.midX) {
                    return false;
                }
                final float zValue = calculateZ(newMidX);
                if (mDisplay != null) {
                    BitmapUtil.recycleBitmap(mDisplay);
                    mDisplay = null;
                }
                if (zValue <= 0) {
                    mVisible = false;
                    return false;
                }
                mVisible = true;
                midX = newMidX;
                Z = zValue;
                // Prepare matrix for rendering
                setScaleMatrix();
                return scaleDisplay();
            }

            /*
             * scaleDisplay
             */
            private boolean scaleDisplay() {
                // The camera matrix only changes size, because createBitmap uses the transformed
                // bounds, so the bounds are re-centered here. Example: a 300x200 result at midX
                // 500 and midY 240 gives leftX 350, rightX 650, topY 140 and bottomY 340.
                mDisplay = Bitmap.createBitmap(mSource, 0, 0, mSource.getWidth(), mSource.getHeight(),
                        mMatrix, false);
                width = mDisplay.getWidth();
                height = mDisplay.getHeight();
                leftX = midX - width / 2;
                rightX = leftX + width;
                topY = midY - height / 2;
                bottomY = topY + height;
                return true;
            }

            public void getHitRect(Rect outRect) {
                // Uses the bounds from the last scaling, which an invisible frame keeps from its
                // last visible position.
                outRect.set(leftX, topY, rightX, bottomY);
            }

            public void setSelected(boolean selected) {
                mSelected = selected;
                // Invalidates so the checker appears or disappears on the next draw.
                FlowView2D.this.invalidate();
            }

            /**
             * Calculates the absolute x-coordinate for this image relative to a x-coordinate passed in.
             * 
             * @param deltaInX - the relative x-coordinate
             * @return the absolute x-coordinate
             */
            private int calculateX(final int deltaInX) {
                return midX + deltaInX;
            }

            /*
             * calculateY
             */
            private int calculateY(final int dsX) {
                int dsY = 0; // Y-coordinate of image center
                // Every gravity value falls to the default, so the frame center is half the
                // current view height, for example 240 for a height of 480.
                switch (mGravity) {
                default:
                    dsY = viewHeight / 2;
                    break;
                }
                return dsY;
            }

            /**
             * Calculates the z-index for an image mid based on passed in x coordinate
             * 
             * @param dsX mid x
             * @return z index
             */
            private float calculateZ(final int dsX) {

                float zValue;
                // Example geometry: centerOfOval 400, ovalXAxis 600, ovalZAxis 2400. At dsX 700,
                // partA is 90000, partB 5760000, partC 360000 and partD 1440000, so Z =
                // sqrt(4320000), about 2078.5. At 400 Z is 2400, and at 1000 it is 0. The squares
                // are computed in int and then widened, so each one has to fit in an int.
                if ((dsX < virtualLeftEdge) || (dsX > virtualRightEdge)) {
                    zValue = -1;
                } else {
                    final long partA = (dsX - centerOfOval) * (dsX - centerOfOval);
                    final long partB = ovalZAxis * ovalZAxis;
                    final long partC = ovalXAxis * ovalXAxis;
                    final long partD = partB * partA / partC;
                    zValue = FloatMath.sqrt(partB - partD);
                }
                return zValue;
            }

            /**
             * This method sets the scale matrix for rendering an individual frame. The attribute "Z" is used to calculate the matrix values.
             * 
             */
            private void setScaleMatrix() {
                // The camera is translated along z by the gap between the front depth and this
                // frame's Z. Example: Z 2078.5 with observationDistance 2400 pushes the frame
                // about 321.5 back, so it renders smaller, while the center frame is not moved.
                final Camera camera = new Camera();
                camera.translate(0.0f, 0.0f, observationDistance - Z);
                camera.getMatrix(mMatrix);
            }

            Bitmap loadMinimap() {

                // The callback swaps in its bitmap only while the frame still shows its first
                // bitmap, so a late minimap cannot replace a full-size bitmap. It locks the frame
                // and uses postInvalidate so it can run off the UI thread.
                FlowViewAdapter.LoadedCallback mcb = new FlowViewAdapter.LoadedCallback() {
                    public void run(Bitmap bmap, boolean bad) {

                        if (bmap == null) {
                            GLog.e("ImageFrame", "CAN NOT GET BITMAP!!!");
                            return;
                        }

                        synchronized (ImageFrame.this) {
                            if (mContent == CONTENT_NONE) {
                                if (mDisplay != null) {
                                    BitmapUtil.recycleBitmap(mDisplay);
                                }
                                mDisplay = null;
                                mSource = bmap;
                                mBadThumb = bad;
                                mContent = CONTENT_MINIMAP;
                                if (mVisible) {
                                    scaleDisplay();
                                    FlowView2D.this.postInvalidate();
                                } else {
                                    mDisplay = null;
                                }
                            }
                        }

                    }
                };

                // Requests a square of frameSize. The bitmap returned directly becomes the frame's
                // first source, and the callback may replace it later.
                return mAdapter.getMiniBitmap(mResource, frameSize, frameSize, mcb, mVisible, true);
            }

            void loadBigmap() {

                // The callback always takes over. It releases the display bitmap and recycles the
                // old source unless that source is still the first bitmap (CONTENT_NONE), then
                // marks the frame CONTENT_BIGMAP and rescales if visible.
                FlowViewAdapter.LoadedCallback mcb = new FlowViewAdapter.LoadedCallback() {

                    public void run(Bitmap bmap, boolean bad) {

                        if (bmap == null) {
                            GLog.e("ImageFrame", "CAN NOT GET BITMAP!!!");
                            return;
                        }

                        synchronized (ImageFrame.this) {

                            if (mDisplay != null) {
                                BitmapUtil.recycleBitmap(mDisplay);
                                mDisplay = null;
                            }

                            mDisplay = null;

                            if ((mSource != null) && (mContent != CONTENT_NONE)) {
                                BitmapUtil.recycleBitmap(mSource);
                            }

                            mSource = bmap;
                            mBadThumb = bad;
                            mContent = CONTENT_BIGMAP;

                            if (mVisible) {
                                scaleDisplay();
                                FlowView2D.this.postInvalidate();
                            } else {
                                mDisplay = null;
                            }
                        }

                    }
                };

                mAdapter.getThumbBitmap(mResource, frameSize, frameSize, mcb, mVisible, true);
            }

            /**
             * Two frames are equal when they show the same adapter position, and hashCode returns
             * that position to match.
             */
            @Override
            public boolean equals(final Object object) {
                if (object.getClass() != ImageFrame.class) {
                    return false;
                }
                final ImageFrame entry = (ImageFrame) object;
                return (entry.mResource == mResource);
            }

            @Override
            public int hashCode() {
                return mResource;
            }

        }
    }

}
