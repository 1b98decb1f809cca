/*
 * Builds the image list for the gallery from an ImageProperty, using one shared
 * ImageManager.Albums that is created on first use with the context stored at that time. allImages
 * chooses the album query from the property type, overriding the inclusion value for some types.
 * getAlbums and buildAllByCaptures push the current inclusion into the albums object before each
 * build. The list built last is kept in mAllImages.
 */
package com.motorola.gallery;

import android.content.Context;

/**
 * Singleton that builds the image lists shown by the gallery.
 */
public class ImageGalleryModel {
    private static ImageGalleryModel sInstance = null;
    
    private ImageManager mImgMgr = ImageManager.instance();
    ImageManager.IImageList mAllImages;
    ImageManager.Albums mAlbums;
    private Context mContext;
    
    int mInclusion;
    
    public static ImageGalleryModel instance() {
	if (sInstance == null) {
	    sInstance = new ImageGalleryModel();
	}
	
	return sInstance;
    }
    
    private ImageGalleryModel() {
	
    }
    
    /**
     * Type 0 forces inclusion 1. Type 3, and type 2 with tag id -10002, force inclusion 4; other
     * types keep the property's inclusion. Type 2 with tag id -1, or an unknown type, builds
     * nothing and returns the list built before, which is null before any build. Without storage,
     * an empty list is returned and mAllImages is left as it was.
     */
    synchronized ImageManager.IImageList allImages(Context context,boolean storageAvailable,ImageProperty properties) {
	mContext = context;
	mInclusion = properties.mInclusion;
	int type = properties.mType;
	
	if (!storageAvailable) {
	    GLog.d("ImageGalleryModel","Storage is unavailable,empty list.");
	    return mImgMgr.emptyImageList();
	}
	
	GLog.d("ImageGalleryModel","Type="+String.valueOf(type) +",Inclusion="+mInclusion);
	
	switch (type) {
	case 0:
	    mInclusion = 1;
	    mAllImages = getAlbums().buildAllMedia();
	    break;
	case 1:
	    buildAllByCaptures();
	    break;
	case 2:
	    if (properties.mTagId == -1) {
		// no tag set
		break;
	    } else if (properties.mTagId == -10002){
		mInclusion = 4;
		mAllImages = getAlbums().buildAllMedia();
		break;
	    }else {
		TagManager.Tag tag = new TagManager.Tag(properties.mTagId, properties.mTagName);
		mAllImages = getAlbums().buildAlbumByTag(tag);
		break;
	    }
	case 3:    
	    mInclusion = 4;
	    mAllImages = getAlbums().buildAllMedia();
	    break;
	case 4:
	    mAllImages = getAlbums().buildAlbumByBucketId(properties.mBucketId);
	    break;
	default:
	    break;
	}
	
	return mAllImages;
    }
    
    /**
     * Creates the albums once, but sets the inclusion again on every call so that each build uses
     * the value allImages just chose.
     */
    private ImageManager.Albums getAlbums() {
	if (mAlbums == null) {
	    mAlbums = mImgMgr.new Albums(mContext);
	}
	mAlbums.setInclusion(this.mInclusion);
	
	return mAlbums;
    }
    
    private void buildAllByCaptures() {
	if (mAlbums == null) {
	    mAlbums = mImgMgr.new Albums(mContext);
	}
	mAlbums.setInclusion(this.mInclusion);
	
	mAllImages = mAlbums.buildAlbumsByMyCapture();
    }
}
