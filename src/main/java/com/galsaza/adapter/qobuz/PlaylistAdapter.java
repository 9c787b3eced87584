/*
 * Routes playlist row taps by mode. In edit mode a row's selected flag chooses between the select
 * and refresh callbacks, and the button, shown only on a selected row, reports a delete. Outside
 * edit mode the tap goes to the first of the two click listeners that is set. The adapter reads
 * the selected flag but never writes it; the page's callbacks are what change it.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.galsaza.model.qobuz.QobuzItem;

/**
 * Playlist rows. Out of edit mode a tap opens the playlist (OnItemClickListener or
 * ItemClickListener). In edit mode a tap marks the row (onSelect) or, on the marked row, clears the
 * marks (onRefresh); the marked row's button deletes it (onDelete).
 */
public class PlaylistAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnSelectListener {
        void onSelect(int position);
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    public interface OnRefreshListener {
        void onRefresh(int position);
    }

    private OnItemClickListener itemListener;
    private ItemClickListener clickListener;
    private OnSelectListener selectListener;
    private OnDeleteListener deleteListener;
    private OnRefreshListener refreshListener;
    /**
     * Decides both how taps are routed and whether the delete button can show.
     */
    private boolean editMode = false;

    public PlaylistAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Rows keep taking taps in edit mode even without listeners. Leaving edit mode keeps them
        // only if a click listener is set; otherwise the list's own item click returns. The change
        // shows as rows are next bound.
        rowClicks = editMode || itemListener != null || clickListener != null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemListener = listener;
        rowClicks = true;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
        rowClicks = true;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    protected boolean isMoreShown(Object item) {
        // Example: in edit mode the selected row shows the button and the others do not; outside
        // edit mode no row shows it.
        return editMode && ((QobuzItem) item).selected;
    }

    @Override
    protected void onRowClick(int position) {
        if (editMode) {
            // A tap on the already-selected row asks for a refresh; a tap on any other row asks to
            // select it.
            if (((QobuzItem) items.get(position)).selected) {
                if (refreshListener != null) {
                    refreshListener.onRefresh(position);
                }
            } else if (selectListener != null) {
                selectListener.onSelect(position);
            }
        } else if (itemListener != null) {
            itemListener.onItemClick(position);
        } else if (clickListener != null) {
            clickListener.onItemClick(position);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (deleteListener != null) {
            deleteListener.onDelete(position);
        }
    }
}
