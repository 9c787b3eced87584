/*
 * Shows category entries in the shared XmlyRow layout with only a title and a cover, no detail
 * lines and no more button; mode chooses which field fills the title. A tap reports the row's
 * position and the whole list to the item-click listener.
 */
package com.galsaza.adapter.ximalaya;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.api.ximalaya.AnchorInfo;

import java.util.List;

/**
 * A category's entries in GenreListFragment: its tags (mode 0) or its anchors (mode 1).
 */
public class ClassifyAdapter extends ItemListAdapter<AnchorInfo> {

    public interface OnItemClickListener {
        void onItemClick(int position, List<AnchorInfo> items);
    }

    /**
     * 1 shows each entry's name; 0 and any other value show its title.
     */
    private int mode = 0;
    private OnItemClickListener listener;

    public ClassifyAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only in later getView calls; nothing is redrawn here.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setItems(List<AnchorInfo> items) {
        this.items = items;
    }

    public int getPlaceholderResId() {
        return R.drawable.global_images;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AnchorInfo item = items.get(position);
        // The empty strings clear any detail lines that a recycled row may still show.
        XmlyRow row = XmlyRow.of(context, convertView).bind(position, mode == 1 ? item.name : item.title, "", "", false);
        row.loadCover(context, item.coverUrl, getPlaceholderResId(), isImageLoadingPaused());
        row.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, items);
                }
            }
        });
        return row.root;
    }
}
