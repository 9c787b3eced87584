/*
 * Builds a vertical stack of header, refreshable view and footer, then hides the header and footer
 * with negative padding so only the middle view shows. detectDrag finds a pull, and onTouchEvent
 * tracks it by scrolling this layout itself: a negative scrollY reveals the header, a positive one
 * the footer. On a release past the bar height, startRefresh pins the bar, sets refreshing and
 * calls whichever listeners are set. No new pull is taken while refreshing, and onRefreshComplete
 * clears that state and scrolls back. Subclasses supply the view and its readiness checks, and
 * call onViewScrolled so just-scrolling can start an end refresh.
 */
package com.pulltorefresh.library.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;

/**
 * A vertical layout that wraps a scrolling view (the refreshable view) between a header and a
 * footer. Pulled down at its start or up at its end (as the {@link Mode} allows) past the height
 * of the header/footer and let go, it shows "refreshing" and calls the refresh listener until
 * {@link #onRefreshComplete()}. With {@link #setJustScrolling(boolean) just scrolling} on, reaching
 * the end by scrolling alone starts the end refresh too.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The scroll moves half the finger distance, so a release must follow a drag of twice the bar
     * height.
     */
    private static final float FRICTION = 2.0f;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean showsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Text and look of the header and footer. */
    public interface ILoadingLayout {
        void setLoadingTextColor(ColorStateList color);

        void setLoadingTextSize(float sp);

        void setPullLabel(CharSequence label);

        void setReleaseLabel(CharSequence label);

        void setRefreshingLabel(CharSequence label);
    }

    protected final T refreshableView;
    private final LoadingLayout header;
    private final LoadingLayout footer;
    private Mode mode = Mode.PULL_FROM_START;
    /**
     * The end being pulled or refreshed; it decides which bar changes text and which listener
     * method is called.
     */
    private Mode currentPull;
    private boolean refreshing;
    private boolean justScrolling;
    private boolean beingDragged;
    /**
     * This stays false during construction, so header, view and footer go into this layout itself
     * and not into the view.
     */
    private boolean built;
    private float initialY;
    private float lastY;
    private final int touchSlop;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LoadingLayout(context);
        footer = new LoadingLayout(context);
        // This runs inside the superclass constructor, before the subclass's own fields are
        // initialized, so implementations may use only their arguments. Header and footer already
        // exist here, which the padding call below needs.
        refreshableView = createRefreshableView(context, attrs);
        int loadingHeight = header.height;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, loadingHeight));
        // header and footer sit just outside the visible area (see setPadding); pulling scrolls them in
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        built = true;
    }

    /** The padding asked for, with the header and footer kept outside the visible area. */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Each call moves top and bottom up by the bar height. With zero padding and a 112 px bar
        // both become -112, putting the header above the top edge and the footer below the bottom
        // edge. Calls made before the header exists pass through unshifted. Callers must pass the
        // padding they want seen, because values read back from getPadding* would be shifted a
        // second time.
        int hidden = header == null ? 0 : header.height;
        super.setPadding(left, top - hidden, right, bottom - hidden);
    }

    /** Views inflated into this layout go into the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // After construction, children inflated from XML go into a scrolling container such as a
        // ScrollView. Lists and grids are AdapterViews, which refuse addView, so their children
        // stay in this layout.
        if (built && refreshableView instanceof ViewGroup && !(refreshableView instanceof AdapterView)) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** The view may be pulled down: it shows its first row in full. */
    protected abstract boolean isReadyForPullStart();

    /** The view may be pulled up: it shows its last row in full. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setJustScrolling(boolean justScrolling) {
        this.justScrolling = justScrolling;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    /**
     * Start applies to the header and end to the footer. Colour and size change the label at once;
     * the three texts are only stored and appear at the bar's next show call.
     */
    public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            public void setLoadingTextColor(ColorStateList color) {
                if (includeStart) header.label.setTextColor(color);
                if (includeEnd) footer.label.setTextColor(color);
            }

            public void setLoadingTextSize(float sp) {
                if (includeStart) header.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
                if (includeEnd) footer.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            }

            public void setPullLabel(CharSequence label) {
                if (includeStart) header.pullLabel = label;
                if (includeEnd) footer.pullLabel = label;
            }

            public void setReleaseLabel(CharSequence label) {
                if (includeStart) header.releaseLabel = label;
                if (includeEnd) footer.releaseLabel = label;
            }

            public void setRefreshingLabel(CharSequence label) {
                if (includeStart) header.refreshingLabel = label;
                if (includeEnd) footer.refreshingLabel = label;
            }
        };
    }

    /** Ends the refresh and hides the header/footer again. */
    public void onRefreshComplete() {
        // Both bars get their pull text back, whichever end refreshed, so the next pull starts
        // from it.
        refreshing = false;
        currentPull = null;
        header.show(header.pullLabel);
        footer.show(footer.pullLabel);
        scrollTo(0, 0);
    }

    /** Called by the subclasses when the refreshable view scrolled; starts the end refresh when just scrolling. */
    protected void onViewScrolled() {
        // Requiring the start to be not ready keeps a view that shows all its rows, and so is
        // ready at both ends, from refreshing on every scroll callback.
        if (justScrolling && !refreshing && mode.showsEnd() && isReadyForPullEnd() && !isReadyForPullStart()) {
            startRefresh(Mode.PULL_FROM_END);
        }
    }

    private void startRefresh(Mode pull) {
        if (onRefreshListener == null && onRefreshListener2 == null) {
            // nobody would end this refresh
            scrollTo(0, 0);
            return;
        }
        // The refreshing flag and the pinned scroll are set before the listeners run, so a
        // listener that calls onRefreshComplete at once undoes both.
        refreshing = true;
        currentPull = pull;
        LoadingLayout layout = pull == Mode.PULL_FROM_START ? header : footer;
        layout.show(layout.refreshingLabel);
        // Scrolling to minus the header height shows exactly the header, and scrolling to plus the
        // footer height shows the footer.
        scrollTo(0, pull == Mode.PULL_FROM_START ? -header.height : footer.height);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
        if (onRefreshListener2 != null) {
            if (pull == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return detectDrag(event);
    }

    /** Follows a touch until it turns into a pull this layout takes over (as the mode allows). */
    private boolean detectDrag(MotionEvent event) {
        // While refreshing nothing is intercepted, so the child view keeps scrolling and taking
        // taps.
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                // dy is measured from the last anchor. Past the slop, a move down at a ready start
                // or up at a ready end starts the drag, if the mode allows that end.
                if (!beingDragged && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && mode.showsStart() && isReadyForPullStart()) {
                        currentPull = Mode.PULL_FROM_START;
                        beingDragged = true;
                    } else if (dy < 0 && mode.showsEnd() && isReadyForPullEnd()) {
                        currentPull = Mode.PULL_FROM_END;
                        beingDragged = true;
                    }
                    // The anchors move even when no drag starts. With a 16 px slop, a down at 100
                    // and a move to 120 while not ready leaves the next test comparing against
                    // 120. initialY takes the previous anchor, which the pull is measured from.
                    initialY = lastY;
                    lastY = event.getY();
                }
                break;
            default:
                beingDragged = false;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!beingDragged) {
            // a touch no child took: follow it here
            return detectDrag(event) || (mode != Mode.DISABLED && !refreshing && event.getAction() != MotionEvent.ACTION_UP);
        }
        int scroll;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                lastY = event.getY();
                if (currentPull == Mode.PULL_FROM_START) {
                    // The scroll is clamped to the pulled end. A finger 300 px below initialY
                    // gives scroll -150, which passes a 112 px header, so the release text shows.
                    scroll = Math.min(0, Math.round((initialY - lastY) / FRICTION));
                    header.show(-scroll >= header.height ? header.releaseLabel : header.pullLabel);
                } else {
                    scroll = Math.max(0, Math.round((initialY - lastY) / FRICTION));
                    footer.show(scroll >= footer.height ? footer.releaseLabel : footer.pullLabel);
                }
                scrollTo(0, scroll);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // The header's height is the threshold for both ends; the footer is built the same
                // way, so it matches. A cancel always springs back.
                if (Math.abs(getScrollY()) >= header.height && event.getAction() == MotionEvent.ACTION_UP) {
                    startRefresh(currentPull);
                } else {
                    scrollTo(0, 0);
                }
                return true;
        }
        return true;
    }

    /** The header or footer: one line of text telling the pull's state. */
    static class LoadingLayout extends LinearLayout {
        final TextView label;
        /**
         * 56 dp in pixels, used as the bar height, the hiding offset and the trigger distance.
         */
        final int height;
        /**
         * These default to resource strings, and getLoadingLayoutProxy may replace them.
         */
        CharSequence pullLabel;
        CharSequence releaseLabel;
        CharSequence refreshingLabel;

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                    context.getResources().getDisplayMetrics()));
            pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
            releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
            refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
            label = new TextView(context);
            addView(label);
            show(pullLabel);
        }

        void show(CharSequence text) {
            label.setText(text);
        }
    }
}
