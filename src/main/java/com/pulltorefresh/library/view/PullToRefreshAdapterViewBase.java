/*
 * Forwards the adapter, item listeners, selection and empty view to the wrapped list or grid, and
 * decides pull readiness from which rows are visible. The base registers itself as the list's
 * scroll listener. It relays each event to a separately stored listener and reports scrolls to
 * onViewScrolled.
 */
package com.pulltorefresh.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** Pull-to-refresh over a list or grid; passes the adapter and listeners on to it. */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements AbsListView.OnScrollListener {

    private AbsListView.OnScrollListener onScrollListener;

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is set once here. A listener given through setOnScrollListener is only relayed, so
        // this registration stays in place.
        refreshableView.setOnScrollListener(this);
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return refreshableView.getAdapter();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        refreshableView.setOnItemLongClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setSelection(int position) {
        refreshableView.setSelection(position);
    }

    public void setEmptyView(View view) {
        refreshableView.setEmptyView(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Scroll callbacks on an empty list are not reported, so just-scrolling never starts a
        // refresh with nothing shown.
        if (totalItemCount > 0) {
            onViewScrolled();
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        // An empty adapter, or a list with no rows laid out, is ready at both ends. Otherwise the
        // first position must be visible with its top at or below the top padding, so not partly
        // scrolled away.
        if (refreshableView.getCount() == 0 || refreshableView.getChildCount() == 0) {
            return true;
        }
        return refreshableView.getFirstVisiblePosition() == 0
                && refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        int count = refreshableView.getCount();
        int children = refreshableView.getChildCount();
        if (count == 0 || children == 0) {
            return true;
        }
        // The last position must be visible, with its bottom inside the height minus the bottom
        // padding.
        return refreshableView.getLastVisiblePosition() == count - 1
                && refreshableView.getChildAt(children - 1).getBottom()
                <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
    }
}
