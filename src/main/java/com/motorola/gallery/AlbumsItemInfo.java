/*
 * Plain holder for an album's name, item count and first image.
 */
package com.motorola.gallery;

class AlbumsItemInfo {
    String name;
    int count;
    ImageManager.IImage firstImage;
}
