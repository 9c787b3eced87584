/*
 * Shows an album list in the shared XmlyRow layout: the title, the play-count label followed by
 * the count, and the intro, with no more button. The cover loads unless image loading is paused. A
 * tap on a row passes its position and the whole list to the item-click listener.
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
 * The albums of a category in XmlyGenreAlbumFragment (hot / recent / classic tab).
 */
public class AlbumListAdapter extends ItemListAdapter<XmlyItem> {

    public interface OnItemClickListener {
        void onItemClick(int position, List<XmlyItem> items);
    }

    private final String playCountLabel;
    private int tabIndex = 0;
    private OnItemClickListener listener;

    public AlbumListAdapter(Context context) {
        super(context);
        playCountLabel = context.getResources().getString(R.string.txt_xmly_play_count);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * Swaps the list without notifying, so the caller must call notifyDataSetChanged for the rows
     * to redraw.
     */
    public void setData(List<XmlyItem> items) {
        this.items = items;
    }

    public int getPlaceholderResId() {
        return R.drawable.global_images;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        XmlyItem item = items.get(position);
        XmlyRow row = XmlyRow.of(context, convertView).bind(position, item.title, playCountLabel + " " + item.playCount, item.intro, false);
        row.loadCover(context, item.coverUrl, getPlaceholderResId(), isImageLoadingPaused());
        // The listener is read when the row is tapped, so one set after the rows were bound still
        // receives the taps; with none set, a tap does nothing.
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
