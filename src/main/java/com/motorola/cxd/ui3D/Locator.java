package com.motorola.cxd.ui3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class represents the 3D position, orientation, and transparency
 * level of a widget.  Changing these properties of the locator effects
 * the widget the locator is applied to.  Changes can be animated by
 * setting a duration.
 */
public class Locator {
    /** Widget that we are applied to */
    Widget myWidget;

    /** Start time of the current animation */
    long startTime = 0;

    /** Desired length of a future animation */
    long animationDuration = 0;
    
    /** Delay before starting animation */
    long animationDelay = 0;

    /** Length of the current animation */
    long currentAnimationDuration = 0;
    
    /** true if animation is active */
    boolean animationActive = false;
    
    /** true if the animation is changing locations */
    boolean animationChangesLocation = false;
    
    /** Constants for the position locator values */
    static final int 
        X = 0, Y = 1,  Z = 2,
        AX = 3, AY = 4, AZ = 5,
        TZ = 6, A = 7,
        SX = 8, SY = 9, SZ = 10;

    /** Currently active transform values */
    final int[] currentValues = new int[11];
    
    /** Transform values we are animating towards */ 
    final int[] targetValues = new int[11];
        
    /** Difference in transform values between current and target */
    final int[] deltaValues = new int[11];

    /** Locator Listener */
    private LocatorListener locListener;

    /** Current interpolation mode */
    private int interpolationMode = 0;

    /**
     * Create a Locator instance
     */
    public Locator() {
        // With duration 0 and no widget yet, these apply at once without notifying: alpha 255 and
        // scale 100 percent.
        setAlpha(255);
        setScaling(100);
    }

    /**
     * Interpolation method used by the animate() method to calculate
     * animated values
     * 
     * @param   t   normalized timestamp, varies from
     *              0.0 to 1.0 throughout the animation op
     */
    protected float interpolate(float t) {
        
        // Every mode maps 0 to 0 and 1 to 1, so an animation starts at its start values and ends
        // on its targets. Mode 4 can dip below 0 partway, for example t 0.5 gives about -0.33.
        switch (interpolationMode) {

            case 0:
                return t;
    
            case 2:
                return t * t * t;
    
            case 1:
                float tr = 1.0f - t;
                return 1.0f - tr * tr * tr;
    
            case 4:
                tr = 1.0f - t;
                return t * t * t - (float) Math.sin(tr * tr * 8.0f) * t;
    
            case 5:
                tr = 1.0f - t;
                return (float) Math.abs(Math.cos(tr * tr * 10.0f))
                        * t;
    
            case 3:
                // Both halves give 0.5 at t 0.5, so the curve has no jump.
                return t < 0.5 ? 4.0f * t * t * t : 1.0f - 4.0f * (1.0f - t)
                        * (1.0f - t) * (1.0f - t);
    
            default:
                // unknown interpolator, value is left unchanged
                return t;
        }
    }
    
    /**
     * Set the current interpolation mode
     * 
     * @param   mode    the new interpolation mode, from 0 to 5:
     *                  <ul>
     *                  <li>0: linear
     *                  <li>1: decelerate cubic
     *                  <li>2: accelerate cubic
     *                  <li>3: accelerate then decelerate cubic
     *                  <li>4: sine
     *                  <li>5: zigzag
     *                  </ul>
     */
    
    public void setInterpolationMode(int mode) {
        
        // Only modes 0 to 5 are accepted, so the default branch of interpolate() is not reached
        // through this setter.
        if (mode < 0 || mode > 5) {
            throw new IllegalArgumentException("Invalid Interpolation Mode");
        } else {
            interpolationMode = mode;
        }
    }
    
    /**
     * get the current x position
     * 
     * @return  current x position in the locator
     */
    public int getX() {
        return currentValues[X];
    }

    /**
     * get the current y position
     * 
     * @return  current y position in the locator
     */
    public int getY() {
        return currentValues[Y];
    }

    /**
     * get the current z position
     * 
     * @return  current z position in the locator
     */
    public int getZ() {
        return currentValues[Z];
    }

    /**
     * get the current alpha value
     * 
     * @return  current alpha value from 0-255 in the locator
     */
    public int getAlpha() {
        return currentValues[A];
    }

    /**
     * set the location of the locator, along with notify any listeners of 
     * the change in position.
     * 
     * @param   p1  Position in the first position component
     * @param   p2  Position in the second position component
     * @param   p3  Position in the third posiiton component
     * @param   t1  index into the target values array for the first position component
     * @param   t2  index into the target values array for the second position component
     * @param   t3  index into the target values array for the third position component
     */       
    private void setValues(int p1, int p2, int p3, int t1, int t2, int t3) {
        //
        // Set target values
        //
        targetValues[t1] = p1;
        targetValues[t2] = p2;
        targetValues[t3] = p3;
        
        // With duration 0 the new value takes effect now and no animation starts.
        if (animationDuration == 0) {
            //
            // If animation is not requested, then the update should be applied immediately.
            //
            currentValues[t1] = p1;
            currentValues[t2] = p2;
            currentValues[t3] = p3;
            
            deltaValues[t1] = 0;
            deltaValues[t2] = 0;
            deltaValues[t3] = 0;
            
            //
            // Notify of the location change.
            //
            notifyLocationChanged();            
        } else {
            // Deltas for all eleven values are recomputed from the current values, so a change
            // made mid-animation continues from wherever the values are now.
            startAnimation();
        }            
    }

    /**
     * Sets a value in the value portions of the locator and handles any animation
     * if it has been set.
     * 
     * @param   pos     Position and value in the locator to set
     * @param   target  index in the targetValues array to set
     */
    private void setValue(int pos, int target) {
        //
        // Set the target value.
        //
        targetValues[target] = pos;
        
        //
        // Handle non-animation case
        //
        if (animationDuration == 0) {
            //
            // If animation is not requested, then the update should be applied immediately.
            //
            currentValues[target] = pos;            

            // A zero delta keeps a later animate() pass from moving this value back.
            deltaValues[target] = 0;            
        
            //
            // Only notify of a location change if the alpha channel is not changing.
            //
            if (target != A) {
                notifyLocationChanged();
            } else {
                notifyAlphaChanged();
            }
        } else {
            startAnimation();
        }
    }
    
    /**
     * Set the alpha value of the locator.
     * 
     * @param   a   alpha value from 0-255.
     */
    public void setAlpha(int a) {
        setValue(a, A);
    }

    /**
     * Set the x posiiton of the locator.
     * 
     * @param   x   x posiiton in the locator
     */
    public void setX(int x) {
        setValue(x, X);
    }

    /**
     * Set the y posiiton of the locator.
     * 
     * @param   y   y posiiton in the locator
     */ 
    public void setY(int y) {
        setValue(y, Y);
    }

    /**
     * Set the z posiiton of the locator.
     * 
     * @param   z   z posiiton in the locator
     */
    public void setZ(int z) {
        setValue(z, Z);
    }

    /**
     * Set the Y axis orientation of the locator.
     * 
     * @param   y   y orientation in the locator
     */
    public void setAngleY(int y) {
        setValue(y, AY);
    }
    
    /**
     * Notify the widget applied to us that the location has changed
     */
    protected void notifyLocationChanged() {
        if (myWidget != null) {
            myWidget.notifyLocationChanged();
        }
    }

    /**
     * Notify the widget applied to us that the alpha value has changed
     * (without any change in position)
     */
    protected void notifyAlphaChanged() {
        if (myWidget != null) {
            myWidget.invalidateWorld();
        }
    }
    
    
    /**
     * length of the locator transformation animation
     * 
     * @param   d   length of the transformation in milliseconds
     * @throws  IllegalArgumentException if d < 0
     */
    public void setDuration(int d) {
        if (d < 0) {
            throw new IllegalArgumentException("Duration must be 0 or greater");
        }
        // Affects only later set calls; a running animation keeps the length copied when it
        // started.
        animationDuration = d;
    }
    
    /**
     * Set the x, y and z scale of the locator.
     * 
     * @param   s   scale factor in percent for all three axes
     */
    public void setScaling(int s) {
        setValues(s, s, s, SX, SY, SZ);
    }

    /**
     * Set the radius, a translation along the z axis that is
     * applied after the rotations.
     */
    public void setRadius(int r) {
        setValue(r, TZ);
    }

    /**
     * start the animation of the locator
     */
    private void startAnimation() {
        animationChangesLocation = false;
        // Walks all eleven indices from SZ down to X.
        for (int i = SZ; i >= 0; i--) {
            deltaValues[i] = targetValues[i] - currentValues[i];
            //
            // If we only have alpha changing for this animation then we don't need
            // to call the notifyLocationChanged method
            //
            if (deltaValues[i] != 0 && i != A) {
                // A change to any value other than alpha counts as a location change.
                animationChangesLocation |= true;
            }
        }
        // A positive delay puts startTime in the future, and animate() leaves the values alone
        // until it passes.
        startTime = System.currentTimeMillis() + animationDelay;
        currentAnimationDuration = animationDuration;
        animationActive = true;
        //
        // Notify if the location or alpha channel has changed
        //
        if (animationChangesLocation) {
            notifyLocationChanged();
        } else {
            notifyAlphaChanged();
        }                    
    }
    
    /**
     * Called when the animation is completed
     */
    protected void animationEnded() {
        if (locListener != null) {
            locListener.animationEnded(this);
        }
    }
    
    /**
     * Apply animation to our position.  Called from 
     * Widget.animate(long).
     * 
     * @param   time    current system time
     */
    protected void animate(long time) {
        if (animationActive) {            
            long elapsedTime = time - startTime;
            if (elapsedTime > 0) {
                // Past the end the targets are copied exactly, so rounding in the per-frame math
                // leaves no error behind.
                if (elapsedTime > currentAnimationDuration) {
                    //
                    // Animation is done!
                    //
                    System.arraycopy(targetValues, 0, currentValues, 0, SZ + 1);
                    animationActive = false;                    
                    // animationActive is cleared first, so the listener may start another
                    // animation from inside the callback.
                    animationEnded();
                } else {
                    //
                    // Still animating
                    //
                    int remainingTime = (int) (currentAnimationDuration - elapsedTime);
                    // The elapsed fraction is eased, and t is what remains of it, running from 1
                    // at the start down to 0 at the end; duration is at least 1 here, so the
                    // division is safe.
                    float normalizedTime = 1.0f - interpolate(1.0f - (float) remainingTime / currentAnimationDuration);
                    
                    for (int i = SZ; i >= 0; i--) {
                        // Linear example: from 0 to 100 over 1000 ms, elapsed 250 gives t 0.75 and
                        // a value of 100 - 75 = 25. The cast truncates toward zero.
                        currentValues[i] = targetValues[i] - (int) (deltaValues[i] * normalizedTime);
                    }
                }
            }
            
            //
            // Notify if the location or alpha channel has changed
            //
            if (animationChangesLocation) {
                // This fires on every frame while the animation is active, including frames during
                // the delay.
                notifyLocationChanged();
            } else {
                notifyAlphaChanged();
            }
        }
    }
    
    /**
     * Apply the translation, rotation, radius and scale of this
     * locator to the given transformable
     */
    protected void applyTransforms(Transformable c) {
        //
        // Apply everything other than scale and radius,
        // i.e. translate and rotate
        //
        if (currentValues[X] != 0 || currentValues[Y] != 0 || currentValues[Z] != 0) {
            // Translation comes first, so the rotations and radius that follow happen around the
            // translated origin.
            c.translate(currentValues[X], currentValues[Y], currentValues[Z]);
        }

        if (currentValues[AX] != 0) {
            c.rotateX(currentValues[AX]);
        }

        if (currentValues[AY] != 0) {
            c.rotateY(currentValues[AY]);
        }

        if (currentValues[AZ] != 0) {
            c.rotateZ(currentValues[AZ]);
        }
        if (currentValues[TZ] != 0) {
            // Radius moves along the already rotated negative z axis, so it must follow the
            // rotations.
            c.translate(0, 0, -1 * currentValues[TZ]);
        }

        //
        // Apply scale AFTER radius so it doesn't affect it
        //
        if (currentValues[SX] != 100 || currentValues[SY] != 100
                || currentValues[SZ] != 100) {
            // Scale is stored in percent, so 150 becomes 1.5. Steps at their identity values are
            // skipped.
            c.scale(currentValues[SX] / 100.0f,
                    currentValues[SY] / 100.0f,
                    currentValues[SZ] / 100.0f);
        }

    }
    
    /**
     * Apply the translation, rotation, radius and scale of this
     * locator to the current GL matrix
     */

    protected void applyTransforms(GL10 gl) {
        //
        // Apply everything other than scale and radius,
        // i.e. translate and rotate
        //
        if (currentValues[X] != 0 || currentValues[Y] != 0 || currentValues[Z] != 0) {
            
            gl.glTranslatef(currentValues[X], currentValues[Y], currentValues[Z]);
            
        }

        if (currentValues[AX] != 0) {
            
            gl.glRotatef(currentValues[AX], 1.0f, 0.0f, 0.0f);

        }

        if (currentValues[AY] != 0) {
            
            // The Y angle is negated here, the same as in GLTransformable.rotateY.
            gl.glRotatef(-currentValues[AY], 0.0f, 1.0f, 0.0f);
        }

        if (currentValues[AZ] != 0) {
            
            gl.glRotatef(currentValues[AZ], 0.0f, 0.0f, 1.0f);
        
        }
        if (currentValues[TZ] != 0) {
            
            gl.glTranslatef(0, 0, -1 * currentValues[TZ]);

        }

        //
        // Apply scale AFTER radius so it doesn't affect it
        //
        if (currentValues[SX] != 100 || currentValues[SY] != 100
                || currentValues[SZ] != 100) {
            
            gl.glScalef(currentValues[SX] / 100.0f,
                    currentValues[SY] / 100.0f,
                    currentValues[SZ] / 100.0f);            
        }

    }
    
    @Override
    public String toString() {        
        // Shows only the position and the X and Y angles.
        return
            "X: " + currentValues[X] +
            " Y: " + currentValues[Y] +
            " Z: " + currentValues[Z] +
            " Angle X: " + currentValues[AX] +
            " Angle Y: " + currentValues[AY];
    }
}
