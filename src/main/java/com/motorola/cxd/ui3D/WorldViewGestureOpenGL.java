/*
 * OpenGL world view that passes touch events to an optional gesture detector and, on every finger
 * lift, calls the listener's single-tap callback before the parent's touch handling.
 */
package com.motorola.cxd.ui3D;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

class WorldViewGestureOpenGL extends WorldViewOpenGL{
	
	/**
	 * Both fields stay null until assigned from outside the class; touch events then skip gesture
	 * handling.
	 */
	GestureDetector mGestureDetector;
	GestureDetector.OnGestureListener mListener;
	
	
    public WorldViewGestureOpenGL(Context context) {
		super(context);
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(mGestureDetector != null){
    		mGestureDetector.onTouchEvent(event);
    		// mListener must be non-null whenever mGestureDetector is set, since it is called here
    		// without a check.
    		if(event.getAction() == MotionEvent.ACTION_UP){
    			mListener.onSingleTapUp(event);
    		}
    	}
    	
    	return super.onTouchEvent(event);
    }
}
