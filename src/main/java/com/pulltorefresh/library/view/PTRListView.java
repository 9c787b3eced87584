package com.pulltorefresh.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView. As in the library it stands for, the list's first row is the
 * refresh indicator's frame (a header view), so item positions are one ahead of the adapter's.
 */
public class PTRListView extends PullToRefreshAdapterViewBase<ListView> {

    public PTRListView(Context context) {
        this(context, null);
    }

    public PTRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        list.addHeaderView(new FrameLayout(context), null, false);
        return list;
    }
}
