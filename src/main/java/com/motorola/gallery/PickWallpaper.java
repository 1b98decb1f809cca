/*
 * An empty subclass that inherits all of its behavior from Wallpaper.
 */
package com.motorola.gallery;

public class PickWallpaper extends Wallpaper {

}
