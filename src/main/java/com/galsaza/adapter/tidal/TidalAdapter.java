package com.galsaza.adapter.tidal;

import android.content.Context;

/** A grid of an artist's albums (of the filter given, e.g. ALBUMS) or of a genre's items; at most limit show. */
public class TidalAdapter extends TidalItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final String type;
    private OnItemClickListener listener;

    public TidalAdapter(Context context, String type, int limit) {
        super(context, limit, true);
        this.type = type;
        this.showMore = false;
    }

    public String getType() {
        return type;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}
