package com.galsaza.adapter;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list's scroll listener that loads the pictures of the rows in view once the list comes to
 * rest: on SCROLL_STATE_IDLE it calls {@link #loadItemImage} for each visible row's data position
 * (header rows left out). Each hook goes by several names; override whichever one, they chain.
 */
public abstract class AbsScrollListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        handleScrollStateChanged(view, scrollState);
        if (scrollState == SCROLL_STATE_IDLE) {
            int headers = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0;
            int count = view.getAdapter() == null ? 0 : view.getAdapter().getCount()
                    - (view instanceof ListView ? ((ListView) view).getFooterViewsCount() : 0);
            for (int p = view.getFirstVisiblePosition(); p <= view.getLastVisiblePosition() && p < count; p++) {
                if (p - headers >= 0) {
                    loadItemImage(view, p - headers);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        handleScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /** The scroll state changed (the state is passed on). */
    public void handleScrollStateChanged(AbsListView view, int scrollState) { onStateChanged(view, scrollState); }
    public void onStateChanged(AbsListView view, int scrollState) { onScrollStopped(view, scrollState); }
    public void onScrollStopped(AbsListView view, int scrollState) { onScrollBegin(view, scrollState); }
    public void onScrollBegin(AbsListView view, int scrollState) { onScrollStart(view, scrollState); }
    public void onScrollStart(AbsListView view, int scrollState) { onScrollBusy(view, scrollState); }
    public void onScrollBusy(AbsListView view, int scrollState) { }

    /** The list scrolled. */
    public void handleScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { onScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount); }
    public void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { onScrolling(view, firstVisibleItem, visibleItemCount, totalItemCount); }
    public void onScrolling(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

    /** Load the picture of the row at this data position (the list is at rest). */
    public void loadItemImage(AbsListView view, int position) { onLoadImage(view, position); }
    public void onLoadImage(AbsListView view, int position) { onLoadIcon(view, position); }
    public void onLoadIcon(AbsListView view, int position) { onScrollIdle(view, position); }
    public void onScrollIdle(AbsListView view, int position) { }
}
