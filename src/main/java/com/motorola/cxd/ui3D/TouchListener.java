/*
 * Callback that Widget.handleTouchEvent invokes; its result is OR-ed with onTouchEvent's.
 */
package com.motorola.cxd.ui3D;

import android.view.MotionEvent;

/**
 * TouchListener interface definition.
 * 
 */
public interface TouchListener {
    boolean onTouch(Widget source, MotionEvent event);
}
