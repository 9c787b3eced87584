package com.galsaza.adapter.ximalaya;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.Creative.R;
import com.galsaza.adapter.WABaseAdapter;
import com.galsaza.api.ximalaya.XmlyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums an anchor published (the two AnchorDetailFragments of the anchor pages).
 */
public class AnchorListAdapter extends WABaseAdapter {

    public interface OnAnchorClickListener {
        void onAnchorClick(int position, List<XmlyItem> items);
    }

    private final Context context;
    private final String playCountLabel;
    private List<XmlyItem> items = new ArrayList<XmlyItem>();
    private OnAnchorClickListener listener;

    public AnchorListAdapter(Context context) {
        this.context = context;
        playCountLabel = context.getResources().getString(R.string.txt_xmly_play_count);
    }

    public void setOnAnchorClickListener(OnAnchorClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<XmlyItem> items) {
        this.items = items;
    }

    public int getDefaultImageRes() {
        return R.drawable.global_images;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        XmlyItem item = items.get(position);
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
