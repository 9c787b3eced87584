/*
 * Binds one row per AlbumInfo into the catalogue row layout supplied by the ItemListAdapter base,
 * and changes its text and the "more" button according to the type set with setType. Rows read the
 * shared items list. setData swaps that list without refreshing the view, so a change shows only
 * after the list is notified or redrawn. Each bind wires new click handlers that pass the bound
 * position and the adapter's current list to the play or click listener.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A TTPod singer's songs (type 0: title over artist and album, with a "more" button for the song
 * options) or albums (type 1: album name over its song count). A tap on a row hands it to the
 * play listener, the "more" button to the click listener; both get the position and the list.
 */
public class SongListAdapter extends ItemListAdapter<AlbumInfo> {

    public interface ItemClickListener {
        void onItemClick(int position, List<AlbumInfo> list);
    }

    public interface ItemPlayListener {
        void onItemPlay(int position, List<AlbumInfo> list);
    }

    /**
     * 1 selects the album layout; every other value, including the default 0, binds rows as songs.
     */
    private int type = 0;
    private ItemClickListener itemClickListener;
    private ItemPlayListener itemPlayListener;

    public SongListAdapter(Context context) {
        super(context);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setData(List<AlbumInfo> list) {
        // A null list becomes an empty one so getView never meets null; the given list is kept,
        // not copied.
        items = list == null ? new ArrayList<AlbumInfo>() : list;
    }

    public List<AlbumInfo> getData() {
        return items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemPlayListener(ItemPlayListener listener) {
        itemPlayListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent, R.layout.item_catalogue_row);
        AlbumInfo item = items.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.vtitle);
        TextView subtitle = (TextView) convertView.findViewById(R.id.vsubtitle);
        View more = convertView.findViewById(R.id.vmore);
        if (type == 1) {
            title.setText(item.album);
            // With a count of 12 the subtitle reads "12 " followed by the songs string; a count of
            // 0 or less falls back to the artist.
            subtitle.setText(item.count > 0 ? item.count + " " + context.getString(R.string.catalogue_songs) : item.artist);
            more.setVisibility(View.GONE);
        } else {
            title.setText(item.title);
            // An album of null or "" leaves just the artist; otherwise artist "A" and album "B"
            // read "A - B".
            subtitle.setText(item.album == null || item.album.length() == 0 ? item.artist : item.artist + " - " + item.album);
            more.setVisibility(View.VISIBLE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemPlayListener != null) {
                    // items is read when the tap happens, so the listener receives any list set by
                    // setData after binding, paired with the position captured at bind time.
                    itemPlayListener.onItemPlay(position, items);
                }
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, items);
                }
            }
        });
        return convertView;
    }
}
