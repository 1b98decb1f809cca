package com.motorola.cxd.ui3D;

import android.graphics.Canvas;

/**
 * A Widget grouping class that acts as a common parent for Widgets.
 * This class by default does not draw anything to the screen, and only serves to
 * group Widgets into one heirarchy.
 */
public class WidgetGroup extends Widget {

   /**
    * List containing the collection of elements added to this WidgetGroup
    */
   private Widget[] widgetList = new Widget[10];

   /**
    * Number of elements currently in the widgetList
    */
   private int widgetListCount = 0;
    
   /**
    * Base constructor
    */
    
    
    public WidgetGroup() {
	
    }
    
   /**
    * Get the total number of elements in the WidgetGroup.
    * 
    * @return returns the count of elements in the WidgetGroup
    */
    public synchronized int getCount() {
	   return widgetListCount;
    }
    
    /**
     * @return returns a list of all the widgets in this widget. The returned list is not
     * guaranteed to be the same size as the getCount method's value. You should only
     * iterate over the first getCount() items of the returned array.
     */
    public synchronized Widget[] getWidgetList(){
       return widgetList;
    }
 
   /**
    * Get a Widget element at the index specified in the parameter passed into the method
    * 
    * @param index the place where the Widget to return is located within the WidgetGroup
    * @return returns a Widget at index position within the group
    */
    public synchronized Widget getWidget(int index) {
    	// Only the first getCount() slots are filled; later slots are null.
    	if(index < 0 || index >= widgetListCount) {
	       throw new IndexOutOfBoundsException("Invalid widget index");
    	}

    	return widgetList[index];
    }


   /**
    * add the specified widget to the end of the collection of widgets within the WidgetGroup
    * 
    * @param w the widget to add to the widget group
    */
   public synchronized void addWidget(Widget w) {
      // A widget with any parent is refused, even if that parent is this group; a null widget
      // throws NullPointerException here.
      if(w.parent !=null) {
         throw new IllegalStateException("Cannot add a widget more than once");
      }
      //first lengthen the widgetList if need be
      if (widgetListCount == widgetList.length) {
         Widget[] oldList = widgetList;
         // Grows by five slots at a time, e.g. 10 -> 15 -> 20; the count is unchanged.
         widgetList = new Widget[oldList.length + 5];
         System.arraycopy(oldList, 0, widgetList, 0, oldList.length);
      }
      widgetList[widgetListCount++] = w;
      w.parent = this;
      // A child added before the group has a world receives it later through setWorld.
      if (world != null) {
         w.setWorld(world);
      }
      // Runs after the parent link is set, so the child's transform is recomputed from this group.
      w.invalidateTransform();
      notifyLocationChanged();
   }

   /**
    * Overriden draw method. A WidgetGroup draws nothing itself.
    * 
    * @param canvas The canvas to which the WidgetGroup would be drawn.
    */
   @Override
   public final void onDraw(Canvas canvas){
      return;
   }

   /**
    * Sets the world on all child widgets, then on this group.
    */
   @Override
   synchronized void setWorld(WorldView world) {
	   // Children get the world before this group does.
	   for(int n = widgetListCount-1; n>=0; n--) {
		  widgetList[n].setWorld(world);
	   }
	   this.world = world;
	}

   @Override
   public synchronized void destroyTexture() {
       // Goes through getWidget, so each index is bounds-checked.
       for (int ii = 0; ii < getCount(); ii++)
           getWidget(ii).destroyTexture();
   }

   @Override
   synchronized void invalidateTransform() {
      transformStale = true;
      for (int n = widgetListCount-1; n >= 0; n--) {
	      widgetList[n].invalidateTransform();
      }
   }
   
   @Override
   synchronized void updateAlpha(int alpha){
	   super.updateAlpha(alpha);
	   for (int n = widgetListCount-1; n >= 0; n--) {
		      // Children get this.alpha, the value after super.updateAlpha, not the raw argument.
		      widgetList[n].updateAlpha(this.alpha);
	   }   
   }
   
   @Override
   public synchronized void invalidate() {
	  cacheIsStale = true;
      for (int n = widgetListCount-1; n >= 0; n--) {
	      widgetList[n].invalidate();
      }
   }   

   @Override
   synchronized void invalidateWorld() { 
      for (int n = widgetListCount-1; n >= 0; n--) {
	      widgetList[n].invalidateWorld();
      }
   }

   @Override
   synchronized void updateTransform(CameraTransformable cam) {
	  // The locator's transforms are applied first, so children are updated on top of them.
	  if(locator!=null){
   		locator.applyTransforms(cam);
      }
         
      for (int n = widgetListCount-1; n >= 0; n--) {
         Widget w = widgetList[n];
	      // Only stale children are recomputed; each runs inside save/restore so its transforms do
	      // not leak to later siblings.
	      if (w.transformStale) {
	         cam.save();
	         w.updateTransform(cam);
	         cam.restore();
	      }
      }
         
      transformStale = false;
   }

   @Override
   protected synchronized void animate(long time) {
      for (int n = widgetListCount-1; n >= 0; n--) {
	      widgetList[n].animate(time);
	   }
	   if (locator != null) {
	      locator.animate(time);
	   }
   }
   
}
