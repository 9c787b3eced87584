package com.views.view.swipelayout;

/** An adapter whose rows hold a SwipeLayout: names the id of the row's SwipeLayout. */
public interface SwipeHost {

    int getSwipeViewId(int position);
}
