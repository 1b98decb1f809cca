/*
 * Doubly linked list node holding an index and its PhotoWidget.
 */
package com.motorola.gallery;

class ListItem {       
    int index;
    PhotoWidget widget;

    ListItem next;
    ListItem prev;
}
