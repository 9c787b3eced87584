/*
 * Binds AlbumInfo tracks to the shared XmlyRow layout, showing title, artist and album with the
 * cover taken from the album-art address. Both tap handlers receive the row's position and the
 * list the adapter holds at the moment of the tap.
 */
package com.galsaza.adapter.ximalaya;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * An album's tracks: a tap plays (onItemClick), the more button opens the song options
 * (onItemAction). In alarm mode there are no song options, so the more button is hidden.
 */
public class TrackAdapter extends ItemListAdapter<AlbumInfo> {

    public interface OnItemClickListener {
        void onItemClick(int position, List<AlbumInfo> items);
    }

    public interface OnItemActionListener {
        void onItemAction(int position, List<AlbumInfo> items);
    }

    private boolean alarmMode = false;
    private OnItemClickListener clickListener;
    private OnItemActionListener actionListener;

    public TrackAdapter(Context context) {
        super(context);
    }

    /**
     * Read in getView, so it applies to rows bound afterwards; rows already on screen change only
     * when they are redrawn.
     */
    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter what the
     * rows show once they are redrawn.
     */
    public List<AlbumInfo> getData() {
        return items;
    }

    public void setData(List<AlbumInfo> items) {
        this.items = items;
    }

    public int getDefaultIconRes() {
        return R.drawable.global_images;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AlbumInfo item = items.get(position);
        // showMore is the opposite of alarm mode, so while alarm mode is on the button is GONE and
        // takes no space.
        XmlyRow row = XmlyRow.of(context, convertView).bind(position, item.title, item.artist, item.album, !alarmMode);
        row.loadCover(context, item.albumArtUri, getDefaultIconRes(), isImageLoadingPaused());
        row.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position, items);
                }
            }
        });
        // The action listener is attached even while the button is hidden; a GONE view receives no
        // taps, so the listener only matters once the button shows.
        row.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemAction(position, items);
                }
            }
        });
        return row.root;
    }
}
