package com.views.view.dslv;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch handling of a DragSortListView: a single tap on a row goes to the click listener, and
 * a long press (drag start mode 2) or a drag (mode 1) or a touch (mode 0) on a row picks it up.
 * It also makes the float view: by default a picture of the row.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    /** Taps on rows: onClick(position) for a single tap, onLongPress(position) for a long press. */
    public interface RowClickListener {
        void onClick(int position);

        void onLongPress(int position);
    }

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    private final DragSortListView dslv;
    private final GestureDetector detector;
    private int dragHandleId, flingHandleId, clickRemoveId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode;
    private int backgroundColor;
    private RowClickListener clickListener;
    private int downPos = -1;
    private int downDeltaX, downDeltaY;

    public DragSortController(DragSortListView dslv) {
        this.dslv = dslv;
        detector = new GestureDetector(dslv.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                downPos = dslv.pointToPosition((int) e.getX(), (int) e.getY());
                View row = downPos == DragSortListView.INVALID_POSITION ? null
                        : dslv.getChildAt(downPos - dslv.getFirstVisiblePosition());
                downDeltaX = (int) e.getX() - (row != null ? row.getLeft() : 0);
                downDeltaY = (int) e.getY() - (row != null ? row.getTop() : 0);
                if (dragInitMode == ON_DOWN) {
                    tryDrag();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (dragInitMode == ON_DRAG) {
                    tryDrag();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (downPos != DragSortListView.INVALID_POSITION && clickListener != null) {
                    clickListener.onLongPress(downPos);
                }
                if (dragInitMode == ON_LONG_PRESS) {
                    tryDrag();
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (downPos != DragSortListView.INVALID_POSITION && clickListener != null) {
                    clickListener.onClick(downPos);
                }
                return false;
            }
        });
    }

    private void tryDrag() {
        if (sortEnabled && downPos != DragSortListView.INVALID_POSITION && dslv.getmFloatView() == null) {
            startDrag(downPos - dslv.getHeaderViewsCount(), downDeltaX, downDeltaY);
        }
    }

    public boolean startDrag(int position, int deltaX, int deltaY) {
        return dslv.startDrag(position + dslv.getHeaderViewsCount(), deltaX, deltaY);
    }

    /** Id of the view in a row that flings the row away. */
    public void setFlingHandleId(int id) {
        flingHandleId = id;
    }

    /** Id of the drag handle in a row. */
    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /** Id of the view that removes its row on a click. */
    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /** ON_DOWN, ON_DRAG or ON_LONG_PRESS. */
    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setRowClickListener(RowClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (dslv.isDragEnabled()) {
            detector.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public View onCreateFloatView(int position) {
        View row = dslv.getChildAt(position + dslv.getHeaderViewsCount() - dslv.getFirstVisiblePosition());
        if (row == null) {
            return null;
        }
        row.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(row.getDrawingCache());
        row.setDrawingCacheEnabled(false);
        ImageView image = new ImageView(dslv.getContext());
        image.setBackgroundColor(backgroundColor);
        image.setImageBitmap(bitmap);
        return image;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            ((ImageView) floatView).setImageDrawable(null);
        }
    }
}
