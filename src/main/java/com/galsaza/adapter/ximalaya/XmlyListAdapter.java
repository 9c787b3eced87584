/*
 * Shows categories in the shared XmlyRow layout with only a title and a cover; it sets no click
 * handler on the rows, and getItems hands out the list it holds.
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
 * The Ximalaya categories (XimalayaFragment); the page's list handles the taps.
 */
public class XmlyListAdapter extends ItemListAdapter<AnchorInfo> {

    public XmlyListAdapter(Context context) {
        super(context);
    }

    public List<AnchorInfo> getItems() {
        return items;
    }

    public void setItems(List<AnchorInfo> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnchorInfo item = items.get(position);
        // The empty detail strings and false clear any text and more button left over from a
        // recycled row.
        XmlyRow row = XmlyRow.of(context, convertView).bind(position, item.title, "", "", false);
        row.loadCover(context, item.coverUrl, R.drawable.global_images, isImageLoadingPaused());
        return row.root;
    }
}
