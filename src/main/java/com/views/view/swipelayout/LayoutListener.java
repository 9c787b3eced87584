package com.views.view.swipelayout;

/** On each layout of a (maybe recycled) row, shows it open or closed as its position is. */
public class LayoutListener implements SwipeLayout.OnLayout {

    private int position;

    public LayoutListener(int position) {
        this.position = position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onLayout(SwipeLayout layout) {
        SwipeItemManager manager = SwipeItemManager.of(layout);
        if (manager == null) {
            return;
        }
        boolean open = manager.isOpen(position);
        if (open && layout.getOpenStatus() != SwipeLayout.Status.Open) {
            layout.open(false);
        } else if (!open && layout.getOpenStatus() == SwipeLayout.Status.Open) {
            layout.close(false);
        }
    }
}
