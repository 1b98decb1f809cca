/*
 * A ViewGroup that shows an adapter's images as a 3D scrolling strip inside a child WorldView, and
 * passes selection, click, scroll and lifecycle calls on to a 3D list group or a 2D flow view,
 * whichever exists. The constructor reads the style attributes and creates the WorldView. onLayout
 * rebuilds a UI3DListGroup each pass from the adapter, the top position and an index window,
 * passing this view in as its UI3DListAdapter so that getCount and getWidget are available to it.
 * setAdapter and setStartPosition only store state and request a layout, so changes show after the
 * next layout pass. Queries read the list group first and fall back to the 2D view.
 */
package com.motorola.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.motorola.cxd.ui3D.Locator;
import com.motorola.cxd.ui3D.WorldView;

import java.util.ArrayList;

public class ImageFlowView extends ViewGroup implements
        UI3DListAdapter {
    /**
     * Source of the images; while null, getCount is 0 and the scroll and click calls return false.
     */
    FlowViewAdapter mAdapter = null;

    private boolean mRotative = false;
    private boolean mReflection = true;
    
    OnFrameClickListener mOnItemClickListener = null;
    OnFrameOnTopListener mOnItemOnTopListener = null;
    
    /**
     * Per-position selection flags, indexed by adapter position. getWidget and onLayout read them,
     * so the list must hold at least getCount entries.
     */
    ArrayList<Boolean> mCheckStatus = null;

    public interface OnFrameClickListener {
        public void onFrameClick(int pos);
    }

    public interface OnFrameOnTopListener {
        public void onFrameOnTop(int pos);
    }    
    
    WorldView mWorldView = null;
    UI3DListGroup mListGroup;
    /**
     * Window of widget offsets around the top image that is passed to the list group. setAdapter
     * resets it to -5..5 and onLayout narrows it for small adapters.
     */
    int minIndex = -5;
    int maxIndex = 5;
    FlowView2D m2DView = null;
    /**
     * Adapter position the list group is centred on when onLayout next builds it.
     */
    int mTopImagePosition = 0;
    Drawable mChecker = null;
    
    /**
     * Stays 0 until setMode is called, and isPickMode treats 0 as pick mode.
     */
    private int mMode;

    public ImageFlowView(Context context) {
        this(context, null);
    }
    
    public ImageFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes that are not set keep the field defaults: not rotative, reflection on.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageFlow, defStyle, 0);
        mRotative = a.getBoolean(R.styleable.ImageFlow_rotative, mRotative);
        mReflection = a.getBoolean(R.styleable.ImageFlow_reflection, mReflection);
        a.recycle();
        
        onCreate3D();
    }
    
    /**
     * Loads the drawable on first use and hands the same instance to every widget built
     * afterwards.
     */
    Drawable getCheckerDrawable(){
        if(mChecker == null){
            mChecker = getResources().getDrawable(2130837525);
        }
        return mChecker;
    }

    @Override
    public int getCount() {
        return (mAdapter != null) ? mAdapter.getCount() : 0;
    }

    @Override
    public PhotoWidget getWidget(int index, PhotoWidget recycle) {
        if (recycle != null) {
            if (mAdapter != null) {            
                recycle.loadImageAt(index);               
            }
            return recycle;
        } else {
            if (mAdapter != null) {
                PhotoWidget widget = new PhotoWidget(mAdapter, null);
                widget.loadImageAt(index);               
                widget.setLocator(new Locator());                
               
                widget.setDimensions(276, 276);
                widget.setAlignmentPoint(widget.getWidth() / 2, 138);  

                // Selection and mode flags are applied only here, on newly built widgets.
                if(mCheckStatus!=null){
                    widget.selected = mCheckStatus.get(index).booleanValue();
                 }

                widget.pickerMode = isPickMode();
                widget.mChecker = getCheckerDrawable();
                return widget;
            } else {
                return recycle;
            }
        }
    }
    
    /**
     * Has no effect until both an adapter and a list group exist, which means before the first
     * landscape layout.
     */
    public void setSelectedAll(boolean newValue) {
        if(mAdapter != null){
            if(mListGroup != null){
                mListGroup.setSelectedAll(newValue);
            }
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes are seen by
     * getWidget and the next layout.
     */
    public void setCheckStatus(ArrayList<Boolean> checkStatus) {
        mCheckStatus = null;
        mCheckStatus = checkStatus;
        if (m2DView != null) {
            m2DView.setCheckStatus(checkStatus);
        }        
    }   

    public void setMode(int mode){
        mMode = mode;
        if (m2DView != null) {
            m2DView.mMode = mMode;
        }        
    }
    
    /**
     * Only modes 0 and 1 count as pick mode, and 0 is also the value before any setMode call.
     */
    public boolean isPickMode(){
        return (mMode==0 || mMode==1);
    }

    public void setOnClicked(boolean isClicked) {
        if (m2DView != null) {
            m2DView.mOnClick = isClicked;
        }
        if (mListGroup != null) {
            mListGroup.mOnClick = isClicked;
        }
    }

    /**
     * Reads the list group's flag when the group exists, otherwise the 2D view's flag, and false
     * when neither exists.
     */
    public boolean isOnClicked() {
        if (mListGroup != null) {          
            return mListGroup.mOnClick;
        } else {
            if (m2DView != null) {                
                return m2DView.mOnClick;
            }
        }

        return false;
    }

    /**
     * Same preference order as isOnClicked, with -1 when neither view exists.
     */
    public final int getClickedImageIndex() {
        if (mListGroup != null) {                   
            return mListGroup.mClickedImagePos;
        } else {
            if (m2DView != null) {                
                return m2DView.mClickedImagePos;
            }
        }

        return -1;
    }

    public void setClickedImageIndex(int index) { 
        if (m2DView != null) {            
            m2DView.setClickedImageIndex(index);
        }
    }

    /**
     * Only the 3D list group can report a centre widget, so this is -1 before the first landscape
     * layout.
     */
    public final int getTopImageIndex() {
        int topImageIndex = -1;

        if (mListGroup != null) {           
            topImageIndex = mListGroup.findCenterWidgetIndex();
        }

        return topImageIndex;
    }
    
    /**
     * Stops the previous adapter, then clamps the start position. Negative values become 0 and
     * values past the end become the last index, e.g. start 12 with 10 items gives 9. With an
     * empty adapter the clamp is skipped, so start 5 stays 5. The method always returns true.
     */
    public boolean setAdapter(final FlowViewAdapter fva, int startPosition) {
        GLog.d(TAG,"setAdapter!! start pos is " + startPosition);
        boolean ret = true;
       
        if (mAdapter != null) {
            mAdapter.stop();
        }

        mAdapter = fva;

        mTopImagePosition = 0;
        if (mAdapter != null) {
            if (startPosition > 0) {
                mTopImagePosition = startPosition;
            }
           
            int count = mAdapter.getCount();
            if (startPosition >= count && count > 0) {
                mTopImagePosition = count - 1;
            }

            mAdapter.set3DEnabled(true);
        }
        
        // The reset matters because onLayout narrows the window for small adapters, and without it
        // the narrow window would carry over to a larger adapter.
        minIndex = -5;
        maxIndex = 5;

        requestLayout();
        if (mAdapter != null) {
            // requestLayout only schedules the layout, so this flag is cleared before onLayout
            // runs.
            mAdapter.mDataInvalid = false;
        }
       
        return ret;
    }

    /**
     * Accepts only positions from 0 to count-1. With no adapter or an out-of-range position it
     * returns false and leaves the top unchanged. The new top takes effect when onLayout rebuilds
     * the list group.
     */
    public boolean setStartPosition(int startPosition) {
        boolean ret = false;

        if (mAdapter == null) {
            ret = false;
        } else {            
            if ((startPosition >= 0) && (startPosition < mAdapter.getCount())) {
                mTopImagePosition = startPosition;               
                requestLayout();
                ret = true;
            }
        }

        return ret;
    }

    /**
     * When a list group exists, true is returned whether or not it moved. Otherwise the 2D view's
     * result is returned, and false when neither view exists.
     */
    public boolean scrollToPrevious() {
        boolean ret = false;

        if (mAdapter == null) {           
            ret = false;
        } else {                    
            if (mListGroup != null) {
                mListGroup.scrollOneLeft();
                ret = true;
            } else {
                if (m2DView != null) {
                    ret = m2DView.scrollToPrevious();
                }
            }
        }

        return ret;
    }

    public boolean scrollToNext() {
        boolean ret = false;

        if (mAdapter == null) {                   
            ret = false;
        } else {           
            if (mListGroup != null) {                
                mListGroup.scrollOneRight();
                ret = true;
            } else {
                if (m2DView != null) {
                    ret = m2DView.scrollToNext();
                }
            }
        }

        return ret;
    }


    /**
     * Stored here so that onLayout can hand the listener to each new list group, and passed to the
     * 2D view at once.
     */
    public void setOnFrameClickListener(OnFrameClickListener listener){
        mOnItemClickListener = listener;
        
        if(m2DView != null){
            m2DView.setOnFrameClickListener(mOnItemClickListener);
        }
    }
    
    public final OnFrameClickListener getOnFrameClickListener(){
        return mOnItemClickListener;
    }
  

    /**
     * A list group handles the click through onUp with the index. The 2D view uses its own
     * performItemClick, and false comes back when neither exists.
     */
    public boolean performItemClick(int index){
        if (mAdapter == null) {
            return false;
        } else {           
            if (mListGroup != null) {                
                return mListGroup.onUp(index);
            } else if (m2DView != null) {                
                return m2DView.performItemClick(index);               
            }     
            return false;
        }        
    }
    
    /**
     * Like the click listener: kept for later list groups and passed to the 2D view now.
     */
    public void setOnFrameOnTopListener(OnFrameOnTopListener listener){
         mOnItemOnTopListener = listener;
        
        if(m2DView != null){
            m2DView.setOnFrameOnTopListener(mOnItemOnTopListener);
        }
    }
    
    public final OnFrameOnTopListener getOnFrameOnTopListener(){
        return mOnItemOnTopListener;
    }
    
    /**
     * Set on key down and cleared on key up, so a held D-pad key, which repeats onKeyDown, scrolls
     * only one step per press.
     */
    private boolean dpadLeftPressed= false;
    private boolean dpadRightPressed = false;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
              
            switch (keyCode) {                           
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(!dpadLeftPressed){
                        scrollToPrevious();
                        dpadLeftPressed = true;
                    }                    
                    // Repeats are still reported as handled. Keys other than left and right return
                    // false without calling super.
                    result = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(!dpadRightPressed){
                        scrollToNext();
                        dpadRightPressed = true;
                    }                   
                    result = true;
                    break;
            }      
        
        return result;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        GLog.e(TAG,"onKeyUp onKeyUp onKeyUp onKeyUp onKeyUp");
        switch(keyCode){
        case KeyEvent.KEYCODE_DPAD_LEFT:
            dpadLeftPressed = false;           
            break;
                        
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            dpadRightPressed = false;                    
            break;
        }
        
        // Key-up always returns false, after clearing the matching press flag.
        return false;
    }

    static final String TAG = "ImageFlowView";   

    public void onPause() {
        if (m2DView != null) {
            m2DView.onPause();
        }
        
        if (mWorldView != null) {            
            mWorldView.onPause();
        }
    }

    public void onResume() {
        if (m2DView != null) {
            m2DView.onResume();
        }
        
        if (mWorldView != null) {                      
            mWorldView.onResume();
        }
    }

    public void onStart() {
        if (m2DView != null) {
            m2DView.onStart();
        }
    }

    /**
     * The adapter is stopped only when the world view exists.
     */
    public void onStop() {
        if (m2DView != null) {
            m2DView.onStop();
        }
       
        if (mWorldView != null) {
            if (mAdapter != null) {
                mAdapter.stop();
            }
        }
    }

    // Add/remove the 3D view
    void onCreate3D() {
        // Any existing world view is torn down first, so the null check below always passes. Each
        // call builds a fresh WorldView, adds it as a child and gives it focus.
        onDestroy3D();

        if (mWorldView == null) {
            mWorldView = WorldView.createWorldView(mContext, true);
            GLog.e(TAG,"create mWorldView @ "+mWorldView);
            addView(mWorldView);
  
            mWorldView.setFocusable(true);
            mWorldView.enableStickyTouchMode(true);
                 
            mWorldView.requestFocus();                       
        }
    }
    
    /**
     * Frees the list group's widget bitmaps before dropping the group, then detaches the world
     * view. Does nothing when no world view exists.
     */
    void onDestroy3D() {
        if (mWorldView != null) {           
            if (mListGroup != null) {
                mListGroup.recycleWidgetBitmaps();
                mListGroup = null;
            }
            removeView(mWorldView);
            mWorldView = null;                 
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        GLog.d(TAG,"[enter] onLayout!!");
        // For a missing or empty adapter nothing is built and the world view is not laid out.
        if (mAdapter == null || mAdapter.isEmpty()) {
            return;
        }

        // The list group is recreated on every layout.
        if (inLandscape()) {
            // A single item gives the window 0..0. Fewer items than the window width (maxIndex -
            // minIndex) give a symmetric window of count/2, e.g. 7 items with -5..5 (width 10)
            // give -3..3. Ten or more items keep the window.
            int count = mAdapter.getCount();
            if (0 == (count - 1)) {                
                minIndex = 0;
                maxIndex = 0;
            } else if (count < maxIndex - minIndex) {
                maxIndex = count / 2;
                minIndex = -maxIndex;
            }
         
            // This view is passed as the group's adapter, together with the stored top position
            // and both listeners.
            mListGroup = new UI3DListGroup(this, mContext, minIndex, maxIndex, mTopImagePosition, mOnItemOnTopListener, mOnItemClickListener);

            if (mListGroup != null) {
                mListGroup.setLocator(new Locator());
                mListGroup.getLocator().setY(35);
                mListGroup.getLocator().setZ(0);

                mListGroup.setOnFrameClickListener(mOnItemClickListener);
                mListGroup.setOnFrameOnTopListener(mOnItemOnTopListener);
               
                if (mWorldView != null) {                    
                    mWorldView.setMainWidget(mListGroup);
                }         
            }
            
            // Copies the flag of each adapter position into the new group, so mCheckStatus needs
            // at least count entries.
            if(mCheckStatus != null && mListGroup != null){
                for( int i=0;i<count;i++){
                    mListGroup.isItemSelected[i] = mCheckStatus.get(i).booleanValue();
                }
            }

            // The world view is sized to the bounds given to this layout call.
            mWorldView.layout(left, top, right, bottom);          

            GLog.d(TAG,"[leave] on Layout");
        } else {
            GLog.e(TAG,"Still in portrait mode !!!");
        }
    }
    
    /**
     * True when height is not greater than width and neither is zero. A square view counts as
     * landscape, and an unmeasured 0x0 view does not.
     */
    private boolean inLandscape() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        GLog.d(TAG,"viewWidth=" + viewWidth + " viewHeight=" + viewHeight);

        return (viewHeight <= viewWidth && viewHeight != 0 && viewWidth != 0);
    }    
}
