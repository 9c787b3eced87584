/*
 * Reports one row's open and close to the SwipeItemManager that SwipeItemManager.of returns for
 * the layout, skipping the call when that gives null. Open and close pass the stored position,
 * start-open passes the layout itself, and the other callbacks do nothing. setPosition lets the
 * same listener follow a row that is reused for another position.
 */
package com.views.view.swipelayout;

/** A row's swipe listener from SwipeItemHelper: tells the manager the row at its position opened or closed. */
public class SwipeListener implements SwipeLayout.SwipeListener {

    private int position;

    public SwipeListener(int position) {
        this.position = position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
        SwipeItemManager manager = SwipeItemManager.of(layout);
        if (manager != null) {
            manager.onStartOpen(layout);
        }
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        SwipeItemManager manager = SwipeItemManager.of(layout);
        if (manager != null) {
            manager.onOpen(position);
        }
    }

    @Override
    public void onClose(SwipeLayout layout) {
        SwipeItemManager manager = SwipeItemManager.of(layout);
        if (manager != null) {
            manager.onClose(position);
        }
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
    }
}
