/*
 * Implements Transformable by passing each translate, rotate and scale call straight to the given
 * GL10, so each one multiplies into whatever GL matrix is current when it is called.
 */
package com.motorola.cxd.ui3D;

import javax.microedition.khronos.opengles.GL10;

class GLTransformable implements Transformable {
	GL10 gl;
	public GLTransformable(GL10 gl) {
		this.gl = gl;
	}
	/**
	 * @see com.motorola.cxd.ui3D.Transformable#translate(float, float, float)
	 */
	public void translate(float x, float y, float z) {
		gl.glTranslatef(x, y, z);
	}

    /**
	 * @see com.motorola.cxd.ui3D.Transformable#rotateX(float)
	 */
	public void rotateX(float degrees) {
        gl.glRotatef(degrees, 1.0f, 0.0f, 0.0f);
    }

	/**
	 * @see com.motorola.cxd.ui3D.Transformable#rotateY(float)
	 */
	public void rotateY(float degrees) {
        // The angle is negated, just as Locator.applyTransforms(GL10) negates its Y rotation.
        gl.glRotatef(-degrees, 0.0f, 1.0f, 0.0f);
    }

	/**
	 * @see com.motorola.cxd.ui3D.Transformable#rotateZ(float)
	 */
	public void rotateZ(float degrees) {
        gl.glRotatef(degrees, 0.0f, 0.0f, 1.0f);
    }
	
	public void scale(float sx, float sy, float sz) {
		gl.glScalef(sx, sy, sz);
	}
}
