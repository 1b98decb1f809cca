package com.motorola.gallery;

/**
 * Encapsulate all about properties of image.
 *
 */
class ImageProperty {
    int mInclusion;
    int mType; //all, capture, tag, video only or folder.
    String mBucketId;//for FOLDER type
    /**
     * -1 means no tag is set. allImages then returns the previous list.
     */
    int mTagId = -1;//for TAG type
    String mTagName;
}
