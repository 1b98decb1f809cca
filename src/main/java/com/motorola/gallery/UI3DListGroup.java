/*
 * Lays out a horizontal strip of photo widgets in 3D and lets the user drag, fling, tap and select
 * them, keeping only a window of adapter items alive in a circular doubly linked ring of ListItem
 * nodes. As the strip moves, adjustWidgetIndices reuses nodes from one end of the ring at the
 * other. Child touches arrive in onTouch and go through a GestureDetector to onDown, onScroll,
 * onFling and onSingleTapUp. Those callbacks shift each widget's Locator X in pixels, and
 * calculateZ and calculateAngleY derive its depth and turn from that X. Flings and flicks continue
 * frame by frame in animate until checkAndAdjustListBounds picks centerIndex and updateLayout
 * snaps every item to a 281-pixel slot. Selection lives in isItemSelected by list position and is
 * copied back onto widgets when they are reused.
 */
package com.motorola.gallery;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.motorola.cxd.ui3D.Locator;
import com.motorola.cxd.ui3D.TouchListener;
import com.motorola.cxd.ui3D.Widget;
import com.motorola.cxd.ui3D.WidgetGroup;

public class UI3DListGroup extends WidgetGroup implements 
										GestureDetector.OnGestureListener,
										TouchListener {
	
    boolean mOnClick = false;
	private Context mContext;
	private GestureDetector mGestureDetector;
    private ImageFlowView mFlowView;
	/**
	 * Adapter index that updateLayout places at X 0; every other item is laid out at (index -
	 * centerIndex) slots from it.
	 */
	private int centerIndex = 0;
	/**
	 * minOffset and maxOffset give the window size (maxOffset - minOffset + 1, capped at the item
	 * count), and minOffset is the slot threshold that triggers node reuse.
	 */
	private int minOffset = 0;
	private int maxOffset = 0;
    /**
     * flingActive marks momentum driven by remainingVel through flingToOffset, and flickActive
     * marks a settle driven by vel through scrollToOffset; animate advances whichever is set each
     * frame.
     */
    private boolean flingActive = false;
    private boolean flickActive = false;
    /**
     * Set by animate when the finger has rested during a fling, so onScroll drags widgets through
     * flingToOffset instead of only feeding remainingVel.
     */
    private boolean scrollInFlingActive = false;
    /**
     * Raised by scrollToOffset when an end item passes 140 px beyond center; updateLayout clears
     * it.
     */
    private boolean scrollLimitReached = false;
    private int mCurrentCenterIndex = -1;
    private int mFrameCount = -1;
    
	/**
	 * Depth-corrected finger X from the last handled event; vel is lastScrollX minus the new X, so
	 * a positive vel moves widgets left.
	 */
	private int lastScrollX = 0;
    private int lastVelX = 0;
    private int vel = 0;
    
    /**
     * Widget that received the latest touch; its Z is used to correct raw finger X for depth.
     */
    private Widget touchSource;
    
    private ImageFlowView.OnFrameClickListener mOnItemClickListener = null;
    /**
     * Adapter index of the touched widget, or -1 when that widget is not in the ring.
     */
    int mClickedImagePos = -1;
    /**
     * Created in the constructor, so listener callbacks are posted to the constructing thread's
     * looper.
     */
    private Handler mUiThreadHandler;
 
    private ImageFlowView.OnFrameOnTopListener mOnItemOnTopListener = null;

    private UI3DListAdapter adapter;
    /**
     * head holds the lowest index in the window and tail is always head.prev; reusing a node just
     * moves these two pointers.
     */
    private ListItem head;
    private ListItem tail;
    
    /**
     * Per-frame pixel step during a fling, held within ±120; during a flick it is instead the
     * pixel budget left before vel starts to decay.
     */
    private int remainingVel;
    private long flingStartTime;
    
    /**
     * Pixels dragged or flung since the last updateLayout reset it to 0; adjustWidgetIndices adds
     * distance/281 to centerIndex to find the slot reached.
     */
    private float distance;
    /**
     * Touched widget's X at finger down; onSingleTapUp uses its sign as the direction for node
     * reuse.
     */
    private int locator_downX;
    
	private boolean touchDownInFling = false;
	private long touchDownInFlingTime = 0;
	
	/**
	 * One flag per adapter item, indexed by listPosition, so selection survives widget reuse;
	 * sized once from the count at construction.
	 */
	boolean[] isItemSelected;

    public UI3DListGroup(UI3DListAdapter adapter, Context context, int minOffset, int maxOffset, int centerIndex,
    		ImageFlowView.OnFrameOnTopListener onFrameOnTopListener,
    		ImageFlowView.OnFrameClickListener onFrameClickListener) {
    	this.adapter = adapter;
    	this.minOffset = minOffset;
    	this.maxOffset = maxOffset;
    	this.centerIndex = centerIndex;
        mFlowView = (ImageFlowView) adapter;
        mOnItemClickListener = onFrameClickListener;
        mOnItemOnTopListener = onFrameOnTopListener;
        mContext = context;
        mGestureDetector = new GestureDetector(mContext, this);
        mGestureDetector.setIsLongpressEnabled(true);
        int maxVisibleCount;
        // Window size: minOffset -3 and maxOffset 3 give 7 nodes, or 5 if the adapter holds only 5
        // items.
        if (adapter.getCount() < maxOffset - minOffset + 1) {
            maxVisibleCount = adapter.getCount(); 
        } else {
            maxVisibleCount = maxOffset - minOffset + 1;
        }
        
        mUiThreadHandler = new Handler();
        isItemSelected = new boolean[adapter.getCount()];
        
        // Build a circular list of the visible items.
    	head = new ListItem();
    	// The loop adds maxVisibleCount - 1 nodes after head, then the ring is closed so tail.next
    	// is head.
    	ListItem cur = head;
    	int i = maxVisibleCount;
    	--i;
    	while(i-- > 0) {
    		ListItem next = new ListItem();
    		next.prev = cur;
    		cur.next = next;
    		cur = cur.next;
    	}
    	cur.next = head;
    	head.prev = cur;
    	tail = cur;
    	
    	cur = head;
        
        int fetchIndex;
        
        // Picks the first index so the window holds centerIndex without running past the end, e.g.
        // count 20, window 7, minOffset -3: center 10 gives 7, center 18 gives 13, center 1 gives
        // 0.
        if(maxVisibleCount == adapter.getCount()) {
        	fetchIndex = 0;
        } else {
	        if (centerIndex > adapter.getCount() - maxVisibleCount) {
	            fetchIndex = adapter.getCount() - maxVisibleCount;
	        } else if (centerIndex >= Math.abs(minOffset)) {
	            fetchIndex = centerIndex - Math.abs(minOffset);
	        } else {
	        	fetchIndex = 0;
	        }
        }
        
        // Hands consecutive adapter indices to the nodes from head around the ring, adds each
        // widget as a child and routes its touches to onTouch.
        do {
        	cur.index = fetchIndex;
	        cur.widget = adapter.getWidget(cur.index, null);
	        
	        isItemSelected[cur.index] = cur.widget.selected;
	        ++fetchIndex;
	        addWidget(cur.widget);
	        cur.widget.setTouchListener(this);
	        cur = cur.next;
        } while(cur != head);
        
        updateLayout(false);
    }

    public void setOnFrameClickListener (ImageFlowView.OnFrameClickListener listener) {
        mOnItemClickListener = listener;
    }
    
    public void setOnFrameOnTopListener (ImageFlowView.OnFrameOnTopListener listener) {
        mOnItemOnTopListener = listener;
    }
    
    /**
     * Posting defers the listener until after the layout pass that runs under the world lock.
     */
    private void notifyOnFrameOnTopListener(final int index) {
        if (mOnItemOnTopListener != null)
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                	mOnItemOnTopListener.onFrameOnTop(index);
                }
            });
    }
    
    /**
     * Linear walk of the ring; -1 means the widget is not in the window.
     */
    private int getWidgetIndex(Widget widget) {
    	ListItem cur = head;
    	do {
    		if(widget == cur.widget) {
    			return cur.index;
    		}
    		cur = cur.next;
    	} while(cur != head);
    	return -1;
    }
    
    /**
     * Falls back to head's widget when the index is not in the window (such as -1), so callers
     * never get null.
     */
    private PhotoWidget getWidgetAtIndex(int index) {
    	ListItem cur = head;
    	PhotoWidget headWidget = cur.widget;
    	do {
    		if(cur.index == index) {
    			return cur.widget;
    		}
    		cur = cur.next;
    	} while(cur != head);
    	return headWidget;
    }

    /**
     * Zero within 50 px of center, then a parabola: offset 150 gives 25, offset 350 peaks at 45,
     * and near 650, where Z reaches its 360 cap, it falls back to about 0.
     */
    private double calculateAngleY(int offset) {
	double angle = 0.0;
	offset = Math.abs(offset);
	if(offset > 50) {
	angle = (-0.0005*(Math.pow((offset-50), 2)))+(0.3*(offset-50));
	}
	return angle;
    }
    
    /**
     * Zero within 50 px, then 0.6 per pixel: 281 gives 138.6, 562 gives 307.2, and 843 gives
     * 475.8, which callers cap at 360.
     */
    private double calculateZ(int offset) {
	double z = 0.0;
	offset = Math.abs(offset);
	if(offset > 50) {
	    z = 0.6*(offset-50);
	}
	return z;
    }
    
    /**
     * offset is in slots and is scaled by the 281 px spacing, e.g. offset 1 gives X 281, Z 138 and
     * angle 42, and offset -1 mirrors it to angle -42.
     */
    protected void updateLayout(PhotoWidget child, float offset, boolean animate) {
    	int offsetInt = (int) offset;
		Locator l = child.getLocator();
		l.setDuration(animate ? 350 : 0);
		l.setInterpolationMode(2);
		l.setY(0);
		l.setRadius(0);
		
	int temx = offsetInt * 281;
	double tempz = calculateZ(temx);
	// Items far enough out to reach the 360 depth cap are drawn flat at that depth.
	if (tempz < 360) {
	    double tempAngleY = calculateAngleY(temx);
	    if (temx > 0) {
		l.setAngleY((int)tempAngleY);
		} else {
		    l.setAngleY(-(int)tempAngleY);
	        }
	    l.setZ((int)tempz);
	} else {
	    l.setAngleY(0);
	    l.setZ(360);
	}

		// The widget at slot 0 is flagged as center, and the on-top listener is told its index on
		// every layout pass.
		int childPos = (int)offset;
		if(childPos == 0) {
			child.centerWidget = true;
            if (mOnItemOnTopListener != null) {
                notifyOnFrameOnTopListener(getWidgetIndex(child));
            }
		} else {
			child.centerWidget = false;
		}
		l.setX(temx); 
        
    }

    /**
     * Snaps every node to its slot and resets distance and scrollLimitReached, so each drag starts
     * accumulating from zero after a snap.
     */
    private void updateLayout(boolean animate) {
    	// Update the children.    
    	ListItem cur = head;
    	
    	float longPosition = (cur.index - centerIndex);
    	distance = 0;
    	scrollLimitReached = false;
    	// Same lock as animate, so a frame never sees a half-updated strip.
    	synchronized (getWorldLock()) {
    	    do {
                    updateLayout(cur.widget, longPosition, animate);
    	    	cur = cur.next;
    	    	longPosition = (cur.index - centerIndex);
    	    } while(cur != head);
    	}
    }

    /**
     * Reuses nodes across the ring ends. The right-moving case, e.g. minOffset -3, centerIndex 10,
     * head 7, distance 600, gives slot 12, so deltaIndexLong -5 < -3.5; head becomes index 14
     * after tail 13, then 15, then deltaIndexLong reaches -3 and stops.
     */
    private void adjustWidgetIndices(int vel, float distance) {
   	float deltaIndex = (distance/281) + centerIndex;
	if(((int)(deltaIndex) > 0 && vel > 0)) {
        float deltaIndexLong = head.index - (int)deltaIndex;
	// head.prev is tail, so new indices continue after the current tail.
	int headIndex = head.prev.index;
	while(deltaIndexLong < minOffset - 0.5 && headIndex < adapter.getCount()-1) {
	    head.index = ++headIndex;
            head.widget = adapter.getWidget(headIndex,head.widget);
            head.widget.setContentStat(0);
            
            head.widget.centerWidget = false;
            
            Locator l = head.widget.getLocator();
            l.setDuration(0);
            // Placed one spacing past tail with no animation, so the reused widget joins the end
            // without sliding across the screen.
            l.setX(tail.widget.getLocator().getX()+281);
            tail = head;
            head = head.next;
            ++deltaIndexLong;
            // Reused widgets carry stale flags, so selection is reloaded from isItemSelected.
            head.widget.selected = isItemSelected[head.widget.listPosition];
            tail.widget.selected = isItemSelected[tail.widget.listPosition];
	}
    } else {
        // Also taken for vel <= 0 or slot <= 0, e.g. from scrollOneLeft; here tail nodes become
        // new heads while head sits more than half a slot right of minOffset and index 0 is not
        // yet loaded.
        float deltaIndexLong = head.index - (int)deltaIndex;
    	    int tailIndex = head.index;
        while(deltaIndexLong > minOffset + 0.5 && tailIndex > 0) {
            tail.index = --tailIndex;
            tail.widget = adapter.getWidget(tailIndex,tail.widget);
            tail.widget.setContentStat(0);
            
            tail.widget.centerWidget = false;
            
            Locator l = tail.widget.getLocator();
            l.setDuration(0);
            l.setX(head.widget.getLocator().getX()-281);
            head = tail;
            tail = tail.prev;
            --deltaIndexLong;
            head.widget.selected = isItemSelected[head.widget.listPosition];
            tail.widget.selected = isItemSelected[tail.widget.listPosition];
        }
    }
    }

    /**
     * Shifts widgets by -totalOffset px; the walk stops at the first end limit, and a flick that
     * hits one ends with an animated snap.
     */
    private void scrollToOffset(float totalOffset, boolean animate) {
    	ListItem cur = head;
    	
    	synchronized (getWorldLock()) {
    	    do {
                    scrollToOffset(cur.widget, totalOffset, animate);
    	    	cur = cur.next;
    	    } while ((cur != head) && !scrollLimitReached);
    	}
    	
    	if (scrollLimitReached && flickActive) {
    		flickActive = false;
    		updateLayout(true);
    	}
    }
    
    /**
     * The limit test uses the widget's new X; when it fires, this widget stays put and centerIndex
     * is pinned to the end item, though widgets earlier in the pass have already moved.
     */
    private void scrollToOffset(PhotoWidget child, float offset, boolean animate) {
	Locator l = child.getLocator();
	
        int tempx = (int)(l.getX() - offset);
	double tempz = calculateZ(tempx);
        
	int scrollDuration = 350;

	l.setDuration(animate ? scrollDuration : 0);
	
	
	if (child == head.widget && head.index == 0 && tempx > 140) { 
	    // Constraining the scroll limit for the first photo
        centerIndex = head.index;
	    scrollLimitReached = true;
	} else if (child == tail.widget && tail.index == adapter.getCount() -1 && tempx < -140) {
	    centerIndex = tail.index;
	    scrollLimitReached = true;
	} 
	// Recomputes depth and turn from the new X with the same curve as updateLayout.
	if (!scrollLimitReached) {
	    if (tempz < 360) {
	       double tempAngleY = calculateAngleY(tempx);
	       if (tempx > 0) {
	           l.setAngleY((int)tempAngleY);
	          } else {
	              l.setAngleY(-(int)tempAngleY);
	             }
               l.setZ((int)tempz);
	    } else {
	            	   l.setAngleY(0);
	            	   l.setZ(360);
	           }
	    l.setX(tempx); 
	}
    }

    /**
     * Steps one item with an instant snap; if a fling or flick is running it only stops that
     * motion instead.
     */
    public void scrollOneLeft() {
        synchronized (getWorldLock()) {
            if(!flickActive && !flingActive) {
                centerIndex = centerIndex > 0 ? centerIndex - 1 : centerIndex;
                // With distance 0 the slot reached is centerIndex itself, so reuse depends only on
                // head.index against the new center.
                adjustWidgetIndices(-281, 0);
                updateLayout(false);
            } else {
                stopFlickOrFling();
            }
        }
    }
    
    public void scrollOneRight() {
        synchronized (getWorldLock()) {
            if(!flickActive && !flingActive) {
                centerIndex = centerIndex < adapter.getCount()-1 ? centerIndex + 1 : centerIndex;
                adjustWidgetIndices(281, 0);
                updateLayout(false);
            } else {
                stopFlickOrFling();
            }
        }    
    }
    
    /**
     * Bounds are checked first so the snap targets the pinned end or the nearest item, not the
     * stale centerIndex.
     */
    private void stopFlickOrFling() {
        checkAndAdjustListBounds();
        updateLayout(true);
        flickActive = false;
        flingActive = false;
    }

    /**
     * An end limit hit inside the per-widget call clears flingActive, which also ends this walk.
     */
    private void flingToOffset(float totalOffset) {
    	
    	ListItem cur = head;
    	
    	synchronized (getWorldLock()) {
    		flingActive = true;

    		do {
                    flingToOffset(cur.widget, totalOffset);
    			cur = cur.next;
    		} while ((cur != head) && flingActive);
    	}
    
    }
    
    /**
     * While fast (|remainingVel| > 50) or dragging in a fling, widgets sink to Z 360 and flatten
     * over the first 350 ms, e.g. Z 138 at 175 ms becomes 249. Below 50 the blend uses
     * velocity/50, so the curve returns as the fling slows.
     */
    private void flingToOffset(PhotoWidget child, float offset) {
	Locator l = child.getLocator();
	int downDuration = 350;
        int tempx = (int)(l.getX() - offset);
	long timeDelta = System.currentTimeMillis() - flingStartTime;

        double tempz = calculateZ(tempx);
        l.setDuration(0);
        if (Math.abs(remainingVel) > 50 || scrollInFlingActive) {
            if (timeDelta < downDuration && tempz < 360) {
                double newZ = tempz+((360-tempz)*timeDelta/downDuration);
                double tempAngleY = calculateAngleY(tempx);
                double newAngleY = tempAngleY-(tempAngleY*timeDelta/downDuration);
                l.setZ((int)newZ);
                if (tempx > 0) {
                    l.setAngleY((int)newAngleY);
                } else {
                    l.setAngleY(-(int)newAngleY);
                }
           } else {
                    l.setZ(360);
                    l.setAngleY(0);
           }
        } else if (tempz < 360) {
                    double velocity = Math.abs(remainingVel);
                    double newZ = tempz+((360-tempz)*velocity/50);
                    double tempAngleY = calculateAngleY(tempx);
                    double newAngleY = tempAngleY-(tempAngleY*velocity/50);
                    l.setZ((int)newZ);
                    if (tempx > 0) {
                        l.setAngleY((int)newAngleY);
                    } else {
                        l.setAngleY(-(int)newAngleY);
                    }
               } else {
                         l.setZ(360);
                         l.setAngleY(0);
           }
    
	// Unlike scrollToOffset, this test uses the widget's X before the move.
	if (child == head.widget && head.index == 0 && head.widget.getLocator().getX() > 140) {
	    // Constraining the fling limit for the first photo
            centerIndex = head.index;
            remainingVel = 0;
	    flingActive = false;
        } else if (child == tail.widget && tail.index == adapter.getCount() -1 && tail.widget.getLocator().getX() < -140) {
            centerIndex = tail.index;
            remainingVel = 0;
            flingActive = false;
        } else {
                l.setX(tempx);
           }
	// Runs only after a limit cleared flingActive, snapping the strip back into slots.
	if(!flingActive) {
		updateLayout(true);
	}
    }
    
    /**
     * The posted runnable reads mClickedImagePos when it runs; the return value tells whether a
     * listener was set.
     */
    public boolean callClickListener(int pos) {
        mClickedImagePos = pos;
        if (mOnItemClickListener != null) {
            mUiThreadHandler.post(new Runnable() {
                public void run() {
                    mOnItemClickListener.onFrameClick(mClickedImagePos);
                }
            }); 
            return true;
        }
        return false;
    }

    /**
     * Handles every child touch: it records the source and its index and cancels a flick. The
     * detector handles down, move, and any up that onSingleTapUp or onFling claims, so only an
     * unclaimed up settles here.
     */
    public boolean onTouch(Widget source, MotionEvent event) {
        mOnClick = true;
	touchSource = (PhotoWidget) source;
	mClickedImagePos = getWidgetIndex(touchSource);
	flickActive = false;
	int action = event.getAction();
        if (mGestureDetector.onTouchEvent(event)) {
        	return true;
        }
        switch (action) {
        case MotionEvent.ACTION_UP:
	    touchDownInFling = false;
	    scrollInFlingActive = false;
	    if(!flingActive && !flickActive) {
	    	checkAndAdjustListBounds();
	    updateLayout(true);
	    }
            break;
        // Falls through to default after clearing the limit flag.
        case MotionEvent.ACTION_CANCEL:
	    scrollLimitReached = false;
        default:
            break;
    }
    return false;
   }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Long press goes to the flow view except in pick mode.
     */
    public void onLongPress(MotionEvent e) 
    {
        GLog.d("GalleryListGroup", "[enter] onLongPress");
        
        if(!mFlowView.isPickMode())
        {
            mFlowView.performLongClick();
        }
    }

    /**
     * Handler for short press: Performing touch animation
     */
    public boolean onDown(MotionEvent event) {
     // Raw X is mapped to the widget's depth: result = 427 - (427 - rawX) * (576 + z) / 576, e.g.
     // z 138 and raw 227 give 179; at z 0 it equals raw X.
     mOnClick = true;
     // mClickedImagePos was set by onTouch before the detector called here.
     PhotoWidget touchedWidget = getWidgetAtIndex(mClickedImagePos);
     Locator l = touchedWidget.getLocator();
     locator_downX = l.getX();
     float z = touchSource.getLocator().getZ();
     float focalLength = 576.0f;
     float offSet = focalLength + z;
     float xScroll = 427;
     float lastX = event.getRawX();
     float result = (xScroll - lastX)/(focalLength/offSet);
     result = xScroll - result;
     lastScrollX = (int) result;
     
	   // Outside a fling, the press animation runs only for a widget already at the origin; inside
	   // one, the time is kept so animate can switch to dragging after 150 ms.
	   if(!flingActive) {
	       if(l.getX() == 0 && l.getZ() == 0) {
		       performItemDownAnimation(touchedWidget);
	       }	
	   } else {
		touchDownInFling = true;
		touchDownInFlingTime = System.currentTimeMillis();
	   }
        return true;
    }
    
    /**
     * A tap counts as a click only within 14 px of center and under 14 px of drag; otherwise the
     * tapped side item becomes the center with an animated snap.
     */
    public boolean onSingleTapUp(MotionEvent e) 
    {
    	GLog.d("GalleryListGroup", "onSingleTapUp");
        
        PhotoWidget touchedWidget = getWidgetAtIndex(mClickedImagePos);
        Locator l = touchedWidget.getLocator();
        
        if((Math.abs(l.getX())) < 14 && distance < 14) {
        	
        	performItemClickAnimation(touchedWidget);
            callClickListener(mClickedImagePos);
        } else {
            remainingVel = 0;
            distance = 0;
            flingActive = false;
            touchDownInFling = false;
            flickActive = false;
            centerIndex = getWidgetIndex(touchedWidget);
            // A positive down X (item right of center) sends adjustWidgetIndices down its
            // right-moving branch.
            vel = locator_downX;
            adjustWidgetIndices(vel, distance);
            updateLayout(true);
        }
        return true;
    }

    /**
     * Toggles the center widget's selection and reports pos to the click listener.
     */
    public boolean onUp(int pos) 
    {
        PhotoWidget centerWidget = findCenterWidget();
        performItemClickAnimation(centerWidget);
        callClickListener(pos);
        return true;
    }

    /**
     * distanceX is ignored; the delta comes from depth-corrected raw X against lastScrollX, e.g.
     * 300 to 280 gives vel 20 and moves widgets 20 px left.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    
	int newScrollX = (int) e2.getRawX();
        // Adjusting newScrollX for the depth of the touched widget
	float z = touchSource.getLocator().getZ();
        float focalLength = 576.0f;
	float offSet = focalLength + z;
        float xScroll = 427;
        float lastX = newScrollX;
        float result = (xScroll - lastX)/(focalLength/offSet);
        result = xScroll - result;
        newScrollX = (int) result;
        
        vel = lastScrollX - newScrollX;
       	// During a plain fling a drag only adds to remainingVel, clamped at ±120, and lastScrollX
       	// stays put, so each delta is measured from the same point.
       	if (flingActive && !scrollInFlingActive) {
       		if(vel > 0) {
       			remainingVel = Math.min(120, (remainingVel+vel));
       		} else if(vel < 0){
       			remainingVel = Math.max(-120, (remainingVel+vel));
       		} 
       	} else {
	        distance += vel;
	        lastScrollX = newScrollX;
	        lastVelX = vel;
	        adjustWidgetIndices(vel, distance);
	        if (flingActive && scrollInFlingActive) {
	        		flingToOffset(vel);
	        } else { 
	        		scrollToOffset(vel, false);
	        }
       	}
        return true;
    }

    /**
     * Returns false when the last drag step was under 10 px, leaving onTouch to settle on the up
     * event.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	
	touchDownInFling = false;
	if(Math.abs(lastVelX) < 10) {
		return false;
	}

	if(!flingActive || scrollInFlingActive) {
	   checkAndAdjustListBounds();
	}
	// Magnitude from the detector, sign from the last drag step.
	float lastVelocityX = Math.abs(velocityX) * ((lastVelX > 0) ? 1 : -1 );
	Widget cw = findCenterWidget();
	int cwx = cw.getLocator().getX();
	// Continues unless the strip is already centered on the first item moving right or the last
	// item moving left; that case just snaps.
	if (cw != null && 
            (vel >= 0 || head.widget != cw)&&
            (vel <= 0 || tail.widget != cw)) {
		if(!flingActive || scrollInFlingActive) {
			float velTraveled = Math.abs(e1.getRawX()-e2.getRawX());
			// A swipe of at least 400 raw px with a step over 75, or a drag during a fling, starts
			// a fling at up to 120 px per frame.
			if((velTraveled >= 400 && Math.abs(vel) > 75) || scrollInFlingActive ) {
				flingStartTime = scrollInFlingActive ? flingStartTime : System.currentTimeMillis();
				remainingVel = (Math.min(120, Math.abs(vel))) * ((vel > 0) ? 1 : -1 );
				distance = remainingVel;
                                adjustWidgetIndices(remainingVel, distance);
				flingToOffset(remainingVel);
				scrollInFlingActive = false;
				flingActive = true;
			} else {
						// Otherwise a flick: remainingVel is a pixel budget and vel a step, e.g.
						// cwx 30 under 200 px gives budget 141 at step 20, and 200 to 300 px gives
						// 197.
						if(velTraveled < 200) {
							int deltaCxwx = Math.abs(cwx) + 110;

							remainingVel = (281 - deltaCxwx) * (vel >= 0 ? 1 : -1);
							
							vel = 20 * (vel >= 0 ? 1 : -1);
						} else if(velTraveled >= 200 && velTraveled < 300) {
							int deltaCxwx = (int)(281*1.2f - (Math.abs(cwx) + 110));
							remainingVel = deltaCxwx * (vel >= 0 ? 1 : -1);
							vel = 20 * (vel >= 0 ? 1 : -1);
						} else if(velTraveled >= 300 && velTraveled < 400 || velTraveled >= 400 && Math.abs(vel) <= 75) {
							// e.g. velocityX 2000 gives 40, newVel 30 + 20 * 21 = 450, and budget
							// (40/30 + 2) * 281 - 450 = 486 at step 40.
							float correctedLastVelocityX = Math.abs(lastVelocityX) / 4000 * 20 + 30;
							int newVel = (int)(Math.abs(cwx) + (correctedLastVelocityX/2)*((correctedLastVelocityX/2)+1));
							remainingVel = (int)((((correctedLastVelocityX/30) + 2)*281) - newVel);
							remainingVel = remainingVel * (vel >= 0 ? 1 : -1);
							
							vel = (int)correctedLastVelocityX * ( vel >= 0 ? 1 : -1 );
						} 
						distance = 0;
						
						adjustWidgetIndices(vel, distance);
						
						scrollToOffset(vel, false);
		
						flickActive = true;
				}
            mCurrentCenterIndex = findCenterWidgetIndex();
            mFrameCount = 0;
		}
	}
	else {
		updateLayout(true);
	}
	return true;
    }
    
    
    /**
     * Runs each frame under the world lock, advancing the active motion before the base class
     * animates.
     */
    @Override
    protected void animate(long dt) {
    	synchronized (getWorldLock()) {
    		// A finger held over 150 ms during a fling with a step under 25 stops the momentum and
    		// hands motion to onScroll.
    		if(touchDownInFling && (System.currentTimeMillis() - touchDownInFlingTime > 150) && (Math.abs(vel) < 25))    {
    			remainingVel = 0;
    			touchDownInFling = false;
    			scrollInFlingActive = true;
    		}
    		if(flingActive) {
    			// The step shrinks by 2 per frame, so 120 runs about 59 frames and covers 3540 px,
    			// about 12.6 items, before settling.
    			if (Math.abs(remainingVel) > 2) {
    				remainingVel = (Math.abs(remainingVel)-2) * ((remainingVel > 0) ? 1 : -1);
    				distance += remainingVel;
		            adjustWidgetIndices(remainingVel, distance);
	            	flingToOffset(remainingVel);
	            	} else {
	            		if(!scrollInFlingActive) {
	            			checkAndAdjustListBounds();
	            			updateLayout(true);
	            			flingActive = false;
	            		}
	            	}
	            } else if (flickActive) {
	            		// The flick moves at full step until the budget is smaller than one step,
	            		// then the step decays by 2 per frame and the strip settles once it is 2
	            		// or less.
	            		if (Math.abs(vel) > 2) {
		                if(Math.abs(remainingVel) > Math.abs(vel)) {
		                	remainingVel -= vel;
		                } else {
		                	if (Math.abs(vel) > 2) {
		                		vel -= ((vel > 0) ? 1 : -1) * 2;
		                	}
		                }
		                distance += vel;
			            adjustWidgetIndices(vel, distance);
		            	scrollToOffset(vel, false);
		            } else {
		            	checkAndAdjustListBounds();
		            	updateLayout(true);
		            	flickActive = false;
		            }
	            }
    		super.animate(dt);
    	}
    }

    /**
     * Returns the first item within 141 px of X 0; if none is, the walk ends at head and head is
     * returned.
     */
    private ListItem findCenterListItem() {
        ListItem cur = head;
        synchronized (getWorldLock()) {
            do {
                if (Math.abs(cur.widget.getLocator().getX()) <= 141) {
                    return cur;
                }
                cur = cur.next;
            } while (cur != head);
        }
        return cur;
    }

    PhotoWidget findCenterWidget() {
        return findCenterListItem().widget;
    }

    int findCenterWidgetIndex() {
        return findCenterListItem().index;
    }
    
    /**
     * Picks centerIndex before a snap: head's item if head's widget sits right of center, the last
     * item if it sits left of center, else the nearest item; an end case also ends any fling.
     */
    private void checkAndAdjustListBounds() {
	if (head.widget.getLocator().getX() > 0) {
		// while scrolling right - reached the limit for the first photo
        centerIndex = head.index;
		remainingVel = 0;
		if(flingActive) {
			flingActive = false;
			updateLayout(true);
		}
	} else if (tail.index == adapter.getCount() -1 && tail.widget.getLocator().getX() < 0) {
		// while scrolling left - reached the limit for the last photo
		centerIndex = tail.index;
		remainingVel = 0;
		if(flingActive) {
			flingActive = false;
			updateLayout(true);
		}
	} else {
		// while scrolling somewhere in between photos
		centerIndex = findCenterWidgetIndex();
	}
    }
	    /**
	     * Brings the pressed widget to the origin over 125 ms.
	     */
	    private void performItemDownAnimation(PhotoWidget concernedWidget) 
	    {
	    	Locator l = concernedWidget.getLocator();
	    	l.setDuration(125);
	    	l.setInterpolationMode(2);
	    	l.setX(0);
	    	l.setY(0);
	    	l.setZ(0);
	    } 
	    
	    /**
	     * Toggles selection in both the widget and isItemSelected, and redraws at once only in
	     * pick mode.
	     */
	    private void performItemClickAnimation(PhotoWidget concernedWidget) 
	    {
	    	Locator l = concernedWidget.getLocator();

                concernedWidget.pickerMode = mFlowView.isPickMode();
                if(isItemSelected[concernedWidget.listPosition] == false)
                {
                    isItemSelected[concernedWidget.listPosition] = true;
                    concernedWidget.selected = true;
                }
                else
                {
                    isItemSelected[concernedWidget.listPosition] = false;
                    concernedWidget.selected = false;
                }
                // paint screen, only if picker mode.
                if (concernedWidget.pickerMode)
                    concernedWidget.invalidate();
	    	
	    	l.setDuration(125);
	    	l.setInterpolationMode(2);
	    	l.setX(0);
	    	l.setY(0);
	    	l.setZ(0);
	    } 

	    /**
	     * Widgets outside the window pick up the new state from isItemSelected when they are
	     * reused.
	     */
	    public void setSelectedAll(boolean selectionAll)
	    {
	        ListItem cur = head;
	        boolean pickMode = mFlowView.isPickMode();
	        
	        for(int i=0;i<isItemSelected.length;i++)
	            isItemSelected[i] = selectionAll;

	    	do 
	    	{
	    	    cur.widget.pickerMode = pickMode;
	    	    cur.widget.selected = selectionAll;
	    	    cur.widget.invalidate();
	        	cur = cur.next;
	    	} while(cur != head);
	    }
    public void recycleWidgetBitmaps() {
    }

}
