package com.pulltolist.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list inside a PullToRefreshLayout that can be told not to let the layout pull it down
 * (refresh) or up (load more): the layout pulls only where the list reports it can't scroll.
 */
public class PullableListViewWithControl extends ListView {

    private boolean canPullDown = true;
    private boolean canPullUp = true;

    public PullableListViewWithControl(Context context) {
        super(context);
    }

    public PullableListViewWithControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0 && !canPullDown || direction > 0 && !canPullUp) {
            return true;
        }
        return super.canScrollVertically(direction);
    }
}
