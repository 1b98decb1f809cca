package com.motorola.cxd.ui3D;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * This class is the central environment for managing rendered objects. It is used as
 * the base container for rendering all Widgets in the world.
 * The mainWidget represents the root Widget rendered on this world.
 * <ul>
 * <li> The {@link WorldViewOpenGL} renders with OpenGL.
 * <li> The {@link WorldViewSkia} renders with Skia 2D Graphics.
 * </ul>
 * Please use WorldView.createWorldView(Context c, boolean useOpenGL) to create the appropriate WorldView
 */
abstract public class WorldView extends SurfaceView {
	
	public static boolean defaultToOpenGL = false;
    private Object lock = new Object();
    private Widget mainWidget;
    Widget[] renderableList = new Widget[40];
    int renderableListCount = 0;
    boolean cameraPositionSet = false;
    int cameraX = 0;
    int cameraY = 0;
    
    WorldView(Context c) {
        super(c);
    }
    
    /**
     * @return Returns an OpenGL WorldView if useOpenGL is set, otherwise a Skia WorldView.
     */
    static public WorldView createWorldView(Context c, boolean useOpenGL) {
    	WorldView rv = null;
	        if (useOpenGL) rv = new WorldViewGestureOpenGL(c);
	        else rv = new WorldViewSkia(c);
        
        return rv;
    }

    /**
     * set the main widget for the view.
     */
    public void setMainWidget(Widget mainWidget) {
    	if (mainWidget == null) {
    		// Clearing detaches the old widget but leaves the renderable list as it is.
    		if (this.mainWidget != null) this.mainWidget.setWorld(null);
    		this.mainWidget = null;
    	} else {
            // A widget already in any world, including this one, is refused before the parent
            // check.
            if (mainWidget.world != null) {
               throw new IllegalStateException("Cannot add a widget to more than one world");
            } else if (mainWidget.parent != null) {
               throw new IllegalStateException("Main widget cannot have an existing parent widget");
            } else if (mainWidget != this.mainWidget) {
               if (this.mainWidget != null) {
            	   // The old widget is detached and the renderable list emptied before the new
            	   // widget's setWorld runs.
            	   this.mainWidget.setWorld(null);
                   removeAllRenderable();
               }
               this.mainWidget = mainWidget;
               mainWidget.setWorld(this);
               // Marks the transform stale so it is computed on the next update.
               mainWidget.transformStale = true;
            }
    	}

    }

    /**
     * @return the main widget for this world.
     */
    public Widget getMainWidget() {

        return mainWidget;
    }

    void addRenderable(Widget w) {
        //first lengthen the list if need be
        if (renderableListCount == renderableList.length) {
            Widget[] oldList = renderableList;
            // Grows by twenty slots at a time, e.g. 40 -> 60 -> 80.
            renderableList = new Widget[oldList.length + 20];
            System.arraycopy(oldList, 0, renderableList, 0, oldList.length);
        }
        renderableList[renderableListCount++] = w;
    }

    /**
     * clear all renderable objects from the list.
     */
    void removeAllRenderable() {
    	Log.v("WorldView", "removeAllRenderable " + renderableListCount);
    	for (int n = renderableListCount-1; n >= 0; n--) {
            // Slots are nulled so removed widgets are not kept referenced.
            renderableList[n] = null;
    	}
	    renderableListCount = 0;
    }

    void removeRenderable(Widget w) {
        for(int n = renderableListCount-1; n>=0; n--) {
            if (renderableList[n] == w) {
                // Number of entries after n, e.g. count 5 and n 1 shift 3. Scanning from the end
                // means shifting skips nothing, so every occurrence of w is removed.
                int numberToShift = renderableListCount-1-n;
                if (numberToShift > 0)
                    System.arraycopy(renderableList, n+1, renderableList, n, numberToShift);
                renderableList[--renderableListCount] = null;
            }
        }
    }
    
    void invalidateRegion(Rect dims) {
    	
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        // Camera by default is placed at the center of the view instead of (0,0)
        if(!cameraPositionSet){
            // Centers the camera, e.g. left 0 and right 480 give x 240; used only while
            // cameraPositionSet is false.
            setCamera2DPosition((left+right)>>1, (top+bottom)>>1);
        }
    }
    
    /**
     * Set the 2D camera position on the screen
     */
    public void setCamera2DPosition(int x, int y){
    	
    }
    
    /**
     * Enable the sticky touch mode. Subclasses can override it to implement it.
     */
    public void enableStickyTouchMode(boolean enabled){
    	
    }

    /**
     * Default onResume implementation
     * Subclass can override it to implment specific event
     */
    public void onResume() {
    }
    
    /**
     * Default onPause implementation
     * Subclass can override it to implment specific event
     */
    public void onPause() {
    }
    
    /**
     * Called when a touch event is dispatched to a view.
     * @param event The MotionEvent object containing full information about
     *        the event.
     * @return Always true, the event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
         return true;
    }

    public Object getLock(){
   	 // The same object for this view's whole life, because the field is never reassigned.
   	 return lock;
    }

}
