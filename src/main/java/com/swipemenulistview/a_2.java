package com.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Adapter of a swipe-menu list: a(position) tells whether that row may be swiped open.
 */
public abstract class a_2 extends BaseAdapter {

    public boolean a(int position) {
        return true;
    }
}
