package com.motorola.gallery;

/**
 * Interface to supply the widgets to be rendered by a 3-D list view.
 *
 */
public interface UI3DListAdapter {
    /**
     * Returns the number of cells in the list.
     * @return the number of cells in the list.
     */
    int getCount();

    /**
     * Returns the widget to be rendered in a given position.
     *
     * @param position - requested position of the widget to be returned.
     * @param widget - A recycled widget.
     * @return the widget that will be rendered in position *position*.
     */
    PhotoWidget getWidget(int position, PhotoWidget widget);
}
