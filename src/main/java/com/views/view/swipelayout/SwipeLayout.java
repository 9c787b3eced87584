/*
 * Lays out two children, the surface (child 0) and the bottom view (child 1), and slides them
 * sideways with a ViewDragHelper. Touches pass through onInterceptTouchEvent and onTouchEvent to
 * the helper, whose callback clamps each drag and moves the partner view to match. On release the
 * row snaps via open or close, which both go through moveSurfaceTo, and computeScroll drives any
 * settle animation. Every position change runs dispatchSwipe, which compares getOpenStatus with
 * lastStatus to fire the listener callbacks. onLayout keeps the surface's current offset, so a
 * relayout does not snap an open row shut.
 */
package com.views.view.swipelayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that slides sideways to show what lies under it. The first child is the surface (the
 * row), the second the bottom view it uncovers (for example a delete button); the surface is drawn
 * over the bottom view. Dragging the surface away from its
 * drag edge reveals the bottom view; let go past half its width, the row opens, else it closes.
 * In LayDown mode the bottom view stays put under the surface; in PullOut mode it slides in with it.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left, Right }

    public enum ShowMode { LayDown, PullOut }

    public enum Status { Open, Close, Middle }

    /** Told of the row opening and closing. */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    /** Told each time the row is laid out. */
    public interface OnLayout {
        void onLayout(SwipeLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private DragEdge dragEdge = DragEdge.Right;
    private ShowMode showMode = ShowMode.PullOut;
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final List<OnLayout> layoutListeners = new ArrayList<OnLayout>();
    /**
     * Status seen by the previous dispatchSwipe; a callback fires only when the new status differs
     * from it.
     */
    private Status lastStatus = Status.Close;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Either child can start a drag; a drag on the bottom view is turned into a
                // surface move in onViewPositionChanged.
                return child == getSurfaceView() || child == getBottomView();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getDragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int distance = getDragDistance();
                if (child == getSurfaceView()) {
                    // With dragEdge Right and a distance of 120, the surface's left stays in
                    // -120..0, so a proposed -150 becomes -120; with Left it stays in 0..120.
                    return dragEdge == DragEdge.Right ? Math.max(-distance, Math.min(0, left))
                            : Math.max(0, Math.min(distance, left));
                }
                View surface = getSurfaceView();
                if (showMode == ShowMode.LayDown && surface != null) {
                    // In LayDown the bottom view must not move, so its proposed left is turned
                    // into the matching surface position and clamped with the surface's rule.
                    // Example: bottom left 200, surface left 0, proposed 190 gives surface target
                    // -10, and 200 + (-10) - 0 returns 190.
                    int target = clampViewPositionHorizontal(surface, surface.getLeft() + left - child.getLeft(), dx);
                    return child.getLeft() + target - surface.getLeft();
                }
                int closed = closedBottomLeft();
                // In PullOut the bottom view is held within one drag distance of its closed spot,
                // on the side the surface moves away from.
                return dragEdge == DragEdge.Right ? Math.max(closed - distance, Math.min(closed, left))
                        : Math.max(closed, Math.min(closed + distance, left));
            }

            @Override
            public void onViewPositionChanged(View changed, int left, int top, int dx, int dy) {
                View surface = getSurfaceView();
                View bottom = getBottomView();
                if (changed == bottom && surface != null) {
                    // dragging the bottom view moves the surface with it
                    if (showMode == ShowMode.LayDown) {
                        // The helper has already moved the bottom view by dx, so in LayDown it is
                        // moved back by -dx, leaving it in place while the surface takes the move.
                        bottom.offsetLeftAndRight(-dx);
                    }
                    surface.offsetLeftAndRight(dx);
                } else if (changed == surface && bottom != null && showMode == ShowMode.PullOut) {
                    // In PullOut the bottom view follows the surface by the same dx, so the two
                    // stay joined.
                    bottom.offsetLeftAndRight(dx);
                }
                dispatchSwipe();
                invalidate();
            }

            @Override
            public void onViewReleased(View released, float xvel, float yvel) {
                // Callbacks iterate over a copy, so a listener may remove itself from
                // swipeListeners without breaking the loop.
                for (SwipeListener l : new ArrayList<SwipeListener>(swipeListeners)) {
                    l.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                int offset = Math.abs(surfaceOffset());
                // Uses integer halving: with a distance of 120, an offset of 61 opens and 60
                // closes.
                if (offset > getDragDistance() / 2) {
                    open(true);
                } else {
                    close(true);
                }
            }
        });
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(0);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(1);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // the surface (child 0) last, so it lies over the bottom view
        return childCount - 1 - i;
    }

    public void setDragEdge(DragEdge edge) {
        dragEdge = edge;
        // The bottom view's closed spot depends on the edge, so onLayout must place it again.
        requestLayout();
    }

    public DragEdge getDragEdge() {
        return dragEdge;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    public void addOnLayoutListener(OnLayout listener) {
        layoutListeners.add(listener);
    }

    public void removeOnLayoutListener(OnLayout listener) {
        layoutListeners.remove(listener);
    }

    /** How far the surface slides: the width of the bottom view. */
    public int getDragDistance() {
        View bottom = getBottomView();
        // With no bottom view the distance is 0, so the surface cannot slide and open() lands on
        // the closed position.
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    /**
     * Offset is measured from the left padding, which is the surface's closed position.
     */
    private int surfaceOffset() {
        View surface = getSurfaceView();
        return surface == null ? 0 : surface.getLeft() - getPaddingLeft();
    }

    /**
     * Left of the bottom view when the row is closed. With width 400, no padding and distance 120:
     * LayDown Right gives 280, under the surface's right end; PullOut Right gives 400, just past
     * the right edge; PullOut Left gives -120.
     */
    private int closedBottomLeft() {
        int distance = getDragDistance();
        if (showMode == ShowMode.LayDown) {
            return dragEdge == DragEdge.Right ? getMeasuredWidth() - getPaddingRight() - distance : getPaddingLeft();
        }
        return dragEdge == DragEdge.Right ? getMeasuredWidth() - getPaddingRight() : getPaddingLeft() - distance;
    }

    public Status getOpenStatus() {
        int offset = Math.abs(surfaceOffset());
        // A row without a bottom view always reports Close.
        if (offset == 0 || getDragDistance() == 0) {
            return Status.Close;
        }
        // Anything between 0 and the full distance counts as Middle, e.g. an offset of 60 out of
        // 120.
        return offset >= getDragDistance() ? Status.Open : Status.Middle;
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        // Right edge moves the surface left by the distance, Left edge moves it right by the
        // distance.
        int target = getPaddingLeft() + (dragEdge == DragEdge.Right ? -getDragDistance() : getDragDistance());
        moveSurfaceTo(target, smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        moveSurfaceTo(getPaddingLeft(), smooth);
    }

    public void toggle() {
        // A row in Middle opens rather than closes.
        if (getOpenStatus() == Status.Open) {
            close(true);
        } else {
            open(true);
        }
    }

    private void moveSurfaceTo(int left, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        // smoothSlideViewTo returns true when a settle is needed; the helper then moves the view
        // frame by frame from computeScroll, and each step reaches onViewPositionChanged, which
        // moves the bottom view and dispatches.
        if (smooth && dragHelper.smoothSlideViewTo(surface, left, getPaddingTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // The jump path moves the views itself, so it does the partner move and dispatch that
            // the drag callback would otherwise do.
            int dx = left - surface.getLeft();
            surface.offsetLeftAndRight(dx);
            View bottom = getBottomView();
            if (bottom != null && showMode == ShowMode.PullOut) {
                bottom.offsetLeftAndRight(dx);
            }
            dispatchSwipe();
            invalidate();
        }
    }

    private void dispatchSwipe() {
        Status status = getOpenStatus();
        List<SwipeListener> listeners = new ArrayList<SwipeListener>(swipeListeners);
        View surface = getSurfaceView();
        for (SwipeListener l : listeners) {
            // onUpdate fires on every move, before any status change is reported.
            l.onUpdate(this, surface == null ? 0 : surface.getLeft() - getPaddingLeft(), 0);
        }
        if (status == lastStatus) {
            return;
        }
        for (SwipeListener l : listeners) {
            // The leaving status picks the start callback and the reached status picks the end
            // one: a jump from Close straight to Open fires onStartOpen then onOpen, while Middle
            // to Open fires only onOpen.
            if (lastStatus == Status.Close) {
                l.onStartOpen(this);
            } else if (lastStatus == Status.Open) {
                l.onStartClose(this);
            }
            if (status == Status.Open) {
                l.onOpen(this);
            } else if (status == Status.Close) {
                l.onClose(this);
            }
        }
        // Updated after all listeners are told, so each listener sees the same transition.
        lastStatus = status;
    }

    @Override
    public void computeScroll() {
        // Keeps posting animation frames while the helper is still settling.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View surface = getSurfaceView();
        View bottomView = getBottomView();
        // A surface with zero width has not been laid out yet, so it starts closed; otherwise its
        // current offset is kept.
        int offset = surface == null || surface.getWidth() == 0 ? 0 : surfaceOffset();
        int l = getPaddingLeft();
        int t = getPaddingTop();
        if (surface != null) {
            surface.layout(l + offset, t, l + offset + surface.getMeasuredWidth(), t + surface.getMeasuredHeight());
        }
        if (bottomView != null) {
            // In PullOut the bottom view carries the surface's offset so it stays attached; in
            // LayDown it stays at its closed spot.
            int bl = closedBottomLeft() + (showMode == ShowMode.PullOut ? offset : 0);
            bottomView.layout(bl, t, bl + bottomView.getMeasuredWidth(), t + bottomView.getMeasuredHeight());
        }
        for (OnLayout listener : new ArrayList<OnLayout>(layoutListeners)) {
            listener.onLayout(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        boolean intercept = dragHelper.shouldInterceptTouchEvent(event);
        if (intercept && getParent() != null) {
            // Once the drag is taken, the parent is asked not to intercept, so it cannot grab a
            // sideways swipe as a scroll.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
