package com.views.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be picked up and dropped on another row. A drag starts through
 * startDrag (DragSortController starts it on a long press); while the picked-up row (the float
 * view) moves, the DragListener hears each row it is over, and on release the DropListener hears
 * where it was dropped.
 */
public class DragSortListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private OnTouchListener touchListener;
    private DragListener dragListener;
    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;
    private boolean switchItemNow = true;

    private View mFloatView;
    private final Point mFloatLoc = new Point();
    private int srcPos = -1;
    private int floatPos = -1;
    private int touchOffsetY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each row of the adapter is shown inside an item view of the list's own, the list's child:
     * callers find the adapter's row as the first child of a list child.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HeaderViewListAdapter(null, null, adapter) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout item = convertView != null ? (FrameLayout) convertView : new FrameLayout(getContext());
                View old = item.getChildAt(0);
                View row = super.getView(position, old, parent);
                if (row != old) {
                    item.removeAllViews();
                    item.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                return item;
            }
        });
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    /**
     * The listener (a DragSortController) sees every touch on the list, also the ones a row takes
     * for itself, through onInterceptTouchEvent and onTouchEvent.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return mFloatView != null || super.onInterceptTouchEvent(ev);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /** Whether the other rows move aside while dragging; this list keeps them in place. */
    public void setSwitchItemNow(boolean now) {
        switchItemNow = now;
    }

    public View getmFloatView() {
        return mFloatView;
    }

    /** Where the float view is, in window coordinates. */
    public Point getmFloatLoc() {
        return mFloatLoc;
    }

    public int getmFloatViewHeight() {
        return mFloatView == null ? 0 : mFloatView.getMeasuredHeight();
    }

    /**
     * Picks up the row at position; deltaY is where in the row it was touched. False when
     * dragging is off, a drag is on already, or no float view is made.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!dragEnabled || mFloatView != null || floatViewManager == null) {
            return false;
        }
        View floatView = floatViewManager.onCreateFloatView(position);
        if (floatView == null) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        int width = row != null ? row.getWidth() : getWidth();
        int height = row != null ? row.getHeight() : 0;
        floatView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
        mFloatView = floatView;
        srcPos = floatPos = position;
        touchOffsetY = deltaY;
        moveFloat(row != null ? row.getTop() : 0);
        return true;
    }

    /** Puts the float view down without a drop. */
    public void cancelDrag() {
        if (mFloatView != null) {
            View v = mFloatView;
            mFloatView = null;
            srcPos = floatPos = -1;
            floatViewManager.onDestroyFloatView(v);
            invalidate();
        }
    }

    private void moveFloat(int top) {
        int[] loc = new int[2];
        getLocationInWindow(loc);
        mFloatLoc.set(loc[0], loc[1] + top);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFloatView == null) {
            // The down was already shown to the listener by onInterceptTouchEvent.
            if (touchListener != null && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
                touchListener.onTouch(this, ev);
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                int y = (int) ev.getY();
                moveFloat(y - touchOffsetY);
                int pos = pointToPosition((int) ev.getX(), y);
                if (pos != INVALID_POSITION && pos != floatPos) {
                    floatPos = pos;
                    if (dragListener != null) {
                        dragListener.drag(srcPos, pos);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The drop is told before the float view goes, while the drag's state still holds.
                if (dropListener != null) {
                    dropListener.drop(srcPos, floatPos);
                }
                cancelDrag();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatView != null) {
            int[] loc = new int[2];
            getLocationInWindow(loc);
            canvas.save();
            canvas.translate(0, mFloatLoc.y - loc[1]);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }
}
