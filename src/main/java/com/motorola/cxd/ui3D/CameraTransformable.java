package com.motorola.cxd.ui3D;

import android.graphics.Camera;
import android.graphics.Matrix;

/*
 * Wrapper for Camera transform operations, adds scaling
 * capability
 */
class CameraTransformable extends Camera implements Transformable {
    float scaleX = 1;
    float scaleY = 1;
    float scaleZ = 1;
    int saveCount = 0;
    /**
     * Room for 50 nested save() levels of three scale values each; save() throws once 50 are held.
     */
    float[] savedValues = new float[50 * 3];

    @Override
    public void translate(float x, float y, float z) {
        // Moves are multiplied by the accumulated scale, so with scaleX 0.5 a translate of x 10
        // moves the camera by 5.
        super.translate(x * scaleX, y * scaleY, z * scaleZ);
    }

    /**
     * Push scale values
     */
    @Override
    public void save() {
        if (saveCount == 50) {
            throw new Error("CameraTransformable save depth exceeded");
        }

        int saveIndex = saveCount++ * 3;
        savedValues[saveIndex++] = scaleX;
        savedValues[saveIndex++] = scaleY;
        savedValues[saveIndex++] = scaleZ;
        
        // Scale is pushed along with the Camera's own state, so one restore() pops both together.
        super.save();
    }
    
    /**
     * Pop scale values
     */
    @Override
    public void restore() {
        if (saveCount == 0)
            throw new IllegalStateException("WTF? Inappropriate call to restore() (nothing saved)");

        int saveIndex = --saveCount * 3;
        scaleX = savedValues[saveIndex++];
        scaleY = savedValues[saveIndex++];
        scaleZ = savedValues[saveIndex++];
        
        super.restore();
    }

    /**
     * @see com.motorola.cxd.ui3D.Transformable#scale(float, float, float)
     */
    @Override
    public void scale(float sx, float sy, float sz) {
        // Scale factors multiply, and they reach the output only through translate() and
        // getMatrix().
        scaleX *= sx;
        scaleY *= sy;
        scaleZ *= sz;
    }
    
    /**
     * Get a matrix representing the position, orientation,
     * and scale of the object being transformed
     */
    @Override
    public void getMatrix(Matrix matrix) {
        super.getMatrix(matrix);
        //
        // Scaling is skipped when both x and y scale are one
        //
        if (scaleX != 1 || scaleY != 1)
            matrix.preScale(scaleX, scaleY);
    }
}
