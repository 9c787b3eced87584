package com.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Adapter of a swipe-menu list: getSwipEnableByPosition(position) tells whether that row may be swiped open.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
