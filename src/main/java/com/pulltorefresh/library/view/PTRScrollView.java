/*
 * Wraps a ScrollView that reports each scroll change to onViewScrolled, and judges pull readiness
 * from its scroll position.
 */
package com.pulltorefresh.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/** A pull-to-refresh ScrollView. */
public class PTRScrollView extends PullToRefreshBase<ScrollView> {

    public PTRScrollView(Context context) {
        this(context, null);
    }

    public PTRScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scroll = new ScrollView(context, attrs) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                onViewScrolled();
            }
        };
        scroll.setId(android.R.id.list);
        return scroll;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return refreshableView.getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        View child = refreshableView.getChildAt(0);
        // The end is ready once scrollY reaches the child's height minus the view's, so a 1500 px
        // child in a 1000 px view is ready from 500. With no child, or a child shorter than the
        // view, it is always ready.
        return child == null || refreshableView.getScrollY() >= child.getHeight() - refreshableView.getHeight();
    }
}
