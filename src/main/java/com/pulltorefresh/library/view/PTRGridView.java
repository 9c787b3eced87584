/*
 * Supplies a plain GridView, built from the same attributes and given the list id, as the
 * refreshable view. Adapter forwarding and pull readiness come from PullToRefreshAdapterViewBase.
 */
package com.pulltorefresh.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A pull-to-refresh GridView. */
public class PTRGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PTRGridView(Context context) {
        this(context, null);
    }

    public PTRGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView grid = new GridView(context, attrs);
        grid.setId(android.R.id.list);
        return grid;
    }
}
