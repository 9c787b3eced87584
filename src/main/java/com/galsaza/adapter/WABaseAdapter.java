package com.galsaza.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the list adapters that load row images: while the list is being scrolled
 * (setScrolling(true)) rows are bound without starting image loads, which the page's scroll
 * listener does once the list rests.
 */
public abstract class WABaseAdapter extends BaseAdapter {

    private boolean scrolling = false;

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isImageLoadingPaused() {
        return scrolling;
    }
}
