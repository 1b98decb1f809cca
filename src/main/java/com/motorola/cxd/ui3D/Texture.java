package com.motorola.cxd.ui3D;

/*
 * Texture record: openGL name, size and state flags
 */

class Texture {
    /*
     * Integer name, for the openGL API
     */
    int name;
    /*
     * True iff the texture is flagged for deletion
     */
    boolean garbage = false;
    /** True if scaled */
    boolean scaled = false;
    /** Actual width of texture.  May be rounded to power of two */
    int width;
    /** Actual height of texture.  May be rounded to power of two */
    int height;
}
