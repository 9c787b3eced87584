package com.views.view.swipelayout;

/** What a swipe adapter can be asked about its open rows. */
public interface SwipeCallbacks {

    void closeAllItems();

    boolean hasOpenItems();
}
