/*
 * Backs a list of timer choices: setData replaces the strings and refreshes the list, and getView
 * shows each one as a padded TextView reading the choice plus a fixed unit string, cyan for the
 * selected index and white for the rest.
 */
package com.galsaza.adapter.timer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.Creative.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sleep-timer choices, in minutes; the chosen one is highlighted.
 */
public class TimerOptionAdapter extends BaseAdapter {
    private final Context context;
    private List<String> data = new ArrayList<String>();
    /**
     * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public TimerOptionAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<String> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list, so the new highlight shows only after the next redraw or a
     * setData call.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setPadding(20, 25, 20, 25);
        view.setText(data.get(position) + " " + context.getString(R.string.audioplay_timer_002));
        view.setTextColor(position == selectedIndex ? Color.CYAN : Color.WHITE);
        return view;
    }
}
