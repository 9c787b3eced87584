package com.galsaza.adapter.ximalaya;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.Creative.R;
import com.galsaza.adapter.WABaseAdapter;
import com.galsaza.api.ximalaya.AnchorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Ximalaya categories (XimalayaFragment); the page's list handles the taps.
 */
public class XmlyListAdapter extends WABaseAdapter {
    private final Context context;
    private List<AnchorInfo> items = new ArrayList<AnchorInfo>();

    public XmlyListAdapter(Context context) {
        this.context = context;
    }

    public List<AnchorInfo> getItems() {
        return items;
    }

    public void setItems(List<AnchorInfo> items) {
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        AnchorInfo item = items.get(position);
        XmlyRow row = XmlyRow.of(context, convertView).bind(position, item.title, "", "", false);
        row.loadCover(context, item.coverUrl, R.drawable.global_images, isImageLoadingPaused());
        return row.root;
    }
}
