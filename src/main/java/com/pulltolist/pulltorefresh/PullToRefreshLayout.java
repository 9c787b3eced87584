/*
 * Lays out a content view between two text bars and turns an over-pull at either end of the
 * content into a refresh or load-more request. A single offset shifts all three children in
 * onLayout, so moving the content means setting offset and requesting a new layout. Touches go
 * through detectDrag, which claims the gesture once it passes the touch slop toward an end the
 * content can no longer scroll to. onTouchEvent then tracks the pull and, on release, either pins
 * the bar, enters REFRESHING or LOADING and calls the listener, or springs back. While refreshing
 * or loading no new pull is taken until the matching completed method runs.
 */
package com.pulltolist.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;

/**
 * Holds one content view (its first child, a list or grid). Pulled down at the top of the
 * content past the refresh header's height and let go, it calls
 * {@link OnRefreshListener#onRefresh}; pulled up at the bottom, {@link OnRefreshListener#onLoadMore}.
 * The header/footer stay shown until {@link #refreshCompleted()} / {@link #loadmoreCompleted()}.
 */
public class PullToRefreshLayout extends ViewGroup {

    /**
     * The content moves half the finger distance, so a 100 px drag shifts it 50 px and triggering
     * takes a drag of twice loadingHeight.
     */
    private static final float FRICTION = 2.0f;
    /**
     * IDLE becomes PULLING once a drag is claimed. A release past the bar height then leads to
     * REFRESHING or LOADING, and anything else leads back to IDLE. Only the completed methods
     * leave REFRESHING and LOADING.
     */
    private static final int IDLE = 0, PULLING = 1, REFRESHING = 2, LOADING = 3;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private final TextView refreshView;
    private final TextView loadmoreView;
    /**
     * The height of each bar, 56 dp in pixels (112 px at density 2), and also the pull distance
     * that triggers.
     */
    private final int loadingHeight;
    private final int touchSlop;
    private OnRefreshListener listener;
    private int state = IDLE;
    /** How far the content is moved: above 0 shows the header, below 0 the footer. */
    private int offset;
    private float downY;
    private boolean dragging;
    /** Whether the current drag started as a pull down (true) or a pull up (false). */
    private boolean pullingDown;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        loadingHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                context.getResources().getDisplayMetrics()));
        refreshView = newStateView(context, R.string.pull_to_refresh_pull_label);
        loadmoreView = newStateView(context, R.string.pull_to_refresh_pull_up_label);
        // The bars are added before any inflated children, so they sit at indexes 0 and 1 and
        // content() skips them to find the content.
        addViewInLayout(refreshView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight), true);
        addViewInLayout(loadmoreView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight), true);
    }

    private static TextView newStateView(Context context, int text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void refreshCompleted() {
        // This is ignored unless a refresh is running, so it cannot end a load-more.
        if (state == REFRESHING) {
            finish();
        }
    }

    public void loadmoreCompleted() {
        if (state == LOADING) {
            finish();
        }
    }

    private void finish() {
        state = IDLE;
        refreshView.setText(R.string.pull_to_refresh_pull_label);
        loadmoreView.setText(R.string.pull_to_refresh_pull_up_label);
        moveTo(0);
    }

    public void setRefreshStateTextViewColor(int color) {
        refreshView.setTextColor(color);
    }

    public void setLoadStateTextViewColor(int color) {
        loadmoreView.setTextColor(color);
    }

    public void setRefreshingViewBackground(Drawable background) {
        refreshView.setBackground(background);
    }

    public void setLoadmoreViewBackground(Drawable background) {
        loadmoreView.setBackground(background);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != refreshView && child != loadmoreView) {
                return child;
            }
        }
        return null;
    }

    private void moveTo(int newOffset) {
        offset = newOffset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child except the two bars is measured to this layout's full height. The size
            // in each spec is used whatever its mode.
            int childHeight = child == refreshView || child == loadmoreView ? loadingHeight : height;
            child.measure(exactWidth, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // At offset 0 the header lies just above the top edge and the footer just below the bottom
        // edge. At offset 112 with a 112 px bar, the header fills 0..112 and the content is pushed
        // down by the same amount.
        refreshView.layout(0, offset - loadingHeight, width, offset);
        View content = content();
        if (content != null) {
            content.layout(0, offset, width, offset + height);
        }
        loadmoreView.layout(0, offset + height, width, offset + height + loadingHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return detectDrag(event);
    }

    /** Follows a touch until it turns into a pull down at the top or up at the bottom of the content. */
    private boolean detectDrag(MotionEvent event) {
        View content = content();
        // While busy nothing is intercepted, so the content keeps scrolling and taking taps.
        if (content == null || state == REFRESHING || state == LOADING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // A pull is claimed only once, and only toward an end the content can't scroll to:
                // down past the slop at the top, or up past it at the bottom. Its direction is
                // fixed from then on.
                if (!dragging && (dy > touchSlop && !content.canScrollVertically(-1)
                        || dy < -touchSlop && !content.canScrollVertically(1))) {
                    dragging = true;
                    pullingDown = dy > 0;
                    state = PULLING;
                }
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for a down the content left unhandled keeps the rest of the gesture
        // coming here, so a pull can still be detected.
        if (!dragging) {
            // a touch the content did not take: follow it here
            return detectDrag(event) || (state == IDLE && content() != null && event.getAction() != MotionEvent.ACTION_UP);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The distance counts from the down point, slop included, and is clamped so a pull
                // down never shows the footer and a pull up never shows the header. For example,
                // 230 px down gives 115, which passes a 112 px bar and shows the release text.
                int pulled = Math.round((event.getY() - downY) / FRICTION);
                pulled = pullingDown ? Math.max(0, pulled) : Math.min(0, pulled);
                if (pulled > 0) {
                    refreshView.setText(pulled >= loadingHeight ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
                } else {
                    loadmoreView.setText(-pulled >= loadingHeight ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_up_label);
                }
                moveTo(pulled);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                boolean up = event.getAction() == MotionEvent.ACTION_UP;
                // Only a real release past the bar triggers; a cancel always returns to IDLE at
                // offset 0. Without a listener the bar still stays pinned until the completed
                // method is called.
                if (up && offset >= loadingHeight) {
                    state = REFRESHING;
                    refreshView.setText(R.string.pull_to_refresh_refreshing_label);
                    moveTo(loadingHeight);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else if (up && offset <= -loadingHeight) {
                    state = LOADING;
                    loadmoreView.setText(R.string.pull_to_refresh_loading_label);
                    moveTo(-loadingHeight);
                    if (listener != null) {
                        listener.onLoadMore(this);
                    }
                } else {
                    state = IDLE;
                    moveTo(0);
                }
                return true;
        }
        return true;
    }
}
