package com.views.view.swipelayout;

/** Kept on a row's SwipeLayout: its position and the listeners SwipeItemHelper gave it. */
public class ItemTag {

    public int position;
    public SwipeListener swipeListener;
    public LayoutListener layoutListener;

    public ItemTag(int position, SwipeListener swipeListener, LayoutListener layoutListener) {
        this.position = position;
        this.swipeListener = swipeListener;
        this.layoutListener = layoutListener;
    }
}
