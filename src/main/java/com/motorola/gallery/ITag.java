/*
 * Read-only tag: an integer id and a display name.
 */
package com.motorola.gallery;

public interface ITag{
    int getId();
    String getName();
}
