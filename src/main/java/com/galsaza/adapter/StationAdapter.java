/*
 * Shows each station in the list given to setItems as a title row with a fixed My Station cover
 * and a preset button. setItems replaces the list and refreshes the view; before the first call
 * the count is zero. Rows are reused, so getView rebinds the title, colour, icons and button
 * handler on every call. The handler hands the captured position and the adapter's current list to
 * the selection listener.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.AlbumInfo;

import java.util.List;

import app.core.ThemeColors;

/**
 * The stations kept in My Station: a row each, its more control hands the station over to be
 * saved as a preset.
 */
public class StationAdapter extends BaseAdapter {

    public interface OnStationSelectedListener {
        void onStationSelected(int pos, List<AlbumInfo> items);
    }

    private final Context context;
    /**
     * Null until setItems is called; getCount treats that as no rows.
     */
    private List<AlbumInfo> items;
    private OnStationSelectedListener listener;

    public StationAdapter(Context context) {
        this.context = context;
    }

    public List<AlbumInfo> getItems() {
        return items;
    }

    public void setItems(List<AlbumInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnStationSelectedListener(OnStationSelectedListener listener) {
        this.listener = listener;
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
        if (convertView == null) {
            // Inflated without a parent, so the layout root's own params are dropped and the list
            // supplies its own.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tune_browse, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.bar_title);
        ImageView more = (ImageView) convertView.findViewById(R.id.vmore);
        ((ImageView) convertView.findViewById(R.id.bar_cover)).setImageResource(R.drawable.icon_tunein_my_station);
        title.setText(items.get(position).title);
        // The title always takes the theme's pressed text colour, whatever the row's state.
        title.setTextColor(ThemeColors.pressedText);
        more.setImageResource(R.drawable.select_icon_msc_preset);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // With no listener set the tap does nothing.
                    listener.onStationSelected(position, items);
                }
            }
        });
        return convertView;
    }
}
