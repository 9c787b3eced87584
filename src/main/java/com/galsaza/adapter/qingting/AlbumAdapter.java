/*
 * Binds each item's title over the one album title set for the whole list, tags every row with the
 * album's cover URL, and shows the button on every row. setItems replaces the list (null becomes
 * empty) without refreshing the view. The tap and button handlers pass the captured position and
 * the adapter's current list to their listeners, and do nothing when none is set.
 */
package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.model.qingting.QingtingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The programmes of one album: title over the album's title. A tap on a row goes to the click
 * listener, the row's button to the "more" listener (the album pages play from that programme);
 * both get the position and the whole list.
 */
public class AlbumAdapter<T extends QingtingItem> extends ItemListAdapter<T> {

    public interface OnItemClickListener<T> {
        void onItemClick(int position, List<T> items);
    }

    public interface OnItemMoreListener<T> {
        void onItemMore(int position, List<T> items);
    }

    private String albumTitle = "";
    /**
     * Stored as a tag on each row rather than shown; "" when none was given.
     */
    private String coverUrl = "";
    private OnItemClickListener<T> clickListener;
    private OnItemMoreListener<T> moreListener;

    public AlbumAdapter(Context context) {
        super(context);
    }

    public void setAlbumTitle(String title) {
        // Null becomes "" so every row's subtitle is set, clearing any text left in a recycled
        // view.
        albumTitle = title == null ? "" : title;
    }

    public void setCoverUrl(String url) {
        coverUrl = url == null ? "" : url;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        clickListener = listener;
    }

    public void setOnItemMoreListener(OnItemMoreListener<T> listener) {
        moreListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent, R.layout.item_catalogue_row);
        T item = items.get(position);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.vsubtitle)).setText(albumTitle);
        // The tag is replaced on every bind, so each row carries the current album's URL.
        convertView.setTag(coverUrl);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // items is read at tap time, so the listener gets any list set after binding.
                    clickListener.onItemClick(position, items);
                }
            }
        });
        View more = convertView.findViewById(R.id.vmore);
        more.setVisibility(View.VISIBLE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreListener != null) {
                    moreListener.onItemMore(position, items);
                }
            }
        });
        return convertView;
    }
}
