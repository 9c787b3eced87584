package com.views.view.swipelayout;

import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps which rows of a swipe adapter are open, so a recycled row shows its own row's state, and
 * only one row is open at a time: opening one closes the others.
 */
public class SwipeItemManager {

    /** Every live manager, so a row's listeners can find the manager holding their layout. */
    private static final Set<SwipeItemManager> MANAGERS =
            Collections.newSetFromMap(new WeakHashMap<SwipeItemManager, Boolean>());

    protected final BaseAdapter swipeAdapter;
    protected final Set<SwipeLayout> swipeLayouts = new HashSet<SwipeLayout>();
    private final Set<Integer> openPositions = new HashSet<Integer>();

    public SwipeItemManager(BaseAdapter adapter) {
        this.swipeAdapter = adapter;
        synchronized (MANAGERS) {
            MANAGERS.add(this);
        }
    }

    static SwipeItemManager of(SwipeLayout layout) {
        synchronized (MANAGERS) {
            for (SwipeItemManager manager : MANAGERS) {
                if (manager.swipeLayouts.contains(layout)) {
                    return manager;
                }
            }
        }
        return null;
    }

    /** The id of the SwipeLayout in the row at this position, as the adapter names it. */
    public int getSwipeLayoutId(int position) {
        return ((SwipeHost) swipeAdapter).getSwipeViewId(position);
    }

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    public boolean hasOpenItems() {
        return !openPositions.isEmpty();
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : swipeLayouts) {
            layout.close();
        }
    }

    /** A row starts opening: the other rows close. */
    void onStartOpen(SwipeLayout opening) {
        for (SwipeLayout layout : swipeLayouts) {
            if (layout != opening) {
                layout.close();
            }
        }
    }

    void onOpen(int position) {
        openPositions.clear();
        openPositions.add(position);
    }

    void onClose(int position) {
        openPositions.remove(position);
    }
}
