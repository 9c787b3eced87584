/*
 * Lists an anchor's albums in the shared XmlyRow layout, in the same way as the album list: title,
 * play-count label and count, intro, no more button, and the cover unless image loading is paused.
 * A tapped row reports its position and the full list to the anchor-click listener.
 */
package com.galsaza.adapter.ximalaya;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.api.ximalaya.XmlyItem;

import java.util.List;

/**
 * The albums an anchor published (the two AnchorDetailFragments of the anchor pages).
 */
public class AnchorListAdapter extends ItemListAdapter<XmlyItem> {

    public interface OnAnchorClickListener {
        void onAnchorClick(int position, List<XmlyItem> items);
    }

    private final String playCountLabel;
    private OnAnchorClickListener listener;

    public AnchorListAdapter(Context context) {
        super(context);
        playCountLabel = context.getResources().getString(R.string.txt_xmly_play_count);
    }

    public void setOnAnchorClickListener(OnAnchorClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list without notifying, so notifyDataSetChanged must follow for the list to
     * redraw.
     */
    public void setItems(List<XmlyItem> items) {
        this.items = items;
    }

    public int getDefaultImageRes() {
        return R.drawable.global_images;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        XmlyItem item = items.get(position);
        // The second line joins the label, resolved once in the constructor, to the count with a
        // space; a count of 1200 gives the label, a space and 1200.
        XmlyRow row = XmlyRow.of(context, convertView).bind(position, item.title, playCountLabel + " " + item.playCount, item.intro, false);
        row.loadCover(context, item.coverUrl, getDefaultImageRes(), isImageLoadingPaused());
        row.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAnchorClick(position, items);
                }
            }
        });
        return row.root;
    }
}
