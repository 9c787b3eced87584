/*
 * Binds station or album items to catalogue rows, with the title over the item's artist field.
 * Each row has a "more" button that reports the row's position and item to the menu listener. The
 * button is hidden in alarm mode, and also when no menu listener is set at the time the row is
 * bound.
 */
package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.model.qingting.AlbumItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stations of a category, or albums of a channel: title over description. The page handles a tap
 * on the row; the row's "more" button (not in alarm mode) goes to the item menu listener.
 */
public class StationAdapter extends ItemListAdapter<AlbumItem> {

    public interface ItemMenuListener {
        void onItemMenu(int pos, AlbumItem item);
    }

    /**
     * When true, every row hides the more button, whether or not a listener is set.
     */
    private boolean alarmMode = false;
    private ItemMenuListener itemMenuListener;

    public StationAdapter(Context context) {
        super(context);
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    public void setItems(List<AlbumItem> items) {
        this.items = items == null ? new ArrayList<AlbumItem>() : items;
    }

    /**
     * Returns the held list itself, so changes to it are changes to the adapter's data.
     */
    public List<AlbumItem> getItems() {
        return items;
    }

    public void setItemMenuListener(ItemMenuListener listener) {
        itemMenuListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent, R.layout.item_catalogue_row);
        final AlbumItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.vsubtitle)).setText(item.artist);
        View more = convertView.findViewById(R.id.vmore);
        // Visibility is decided at bind time, so setting the listener or alarm mode later affects
        // a row only when that row is next bound.
        more.setVisibility(alarmMode || itemMenuListener == null ? View.GONE : View.VISIBLE);
        // The item and position are captured at bind time; the listener is still null-checked at
        // tap time in case it has been cleared since.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemMenuListener != null) {
                    itemMenuListener.onItemMenu(position, item);
                }
            }
        });
        return convertView;
    }
}
