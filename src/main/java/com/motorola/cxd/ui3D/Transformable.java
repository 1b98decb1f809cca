package com.motorola.cxd.ui3D;

/**
 * Common target of Locator.applyTransforms, implemented over a Camera and over GL10.
 */
public interface Transformable {
	/**
	 * Apply a translation operation
	 */
	public void translate(float x, float y, float z);
	
	/**
	 * Rotate
	 */
	public void rotateX(float degrees);
	/**
	 * Rotate
	 */
	public void rotateY(float degrees);
	/**
	 * Rotate
	 */
	public void rotateZ(float degrees);
	/**
	 * Scale
	 */
	public void scale(float sx, float sy, float sz);
}
