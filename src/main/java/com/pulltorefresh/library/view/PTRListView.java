package com.pulltorefresh.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A pull-to-refresh ListView. */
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
        return list;
    }
}
