package com.motorola.cxd.ui3D;

/**
 * Listener for locator events
 */
public interface LocatorListener {
    /**
     * Called from Locator.animate() after the final values are copied and animationActive is
     * cleared.
     */
    void animationEnded(Locator locator);
}
