/*
 * Binds each MenuItem's label into the iHeartRadio row layout, hides the subtitle, and colours the
 * label whose text equals the selected label. setItems refreshes the list, but setSelectedLabel
 * only stores the label, so the highlight moves on the next refresh.
 */
package com.galsaza.adapter.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.model.iheartradio.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The iHeartRadio slide menu; the entry last picked is highlighted.
 */
public class MenuAdapter extends ItemListAdapter<MenuItem> {
    private String selectedLabel;

    public MenuAdapter(Context context) {
        super(context);
    }

    public void setItems(List<MenuItem> list) {
        items = list == null ? new ArrayList<MenuItem>() : list;
        notifyDataSetChanged();
    }

    public List<MenuItem> getItems() {
        return items;
    }

    public void setSelectedLabel(String label) {
        selectedLabel = label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent, R.layout.item_iheartradio_row);
        MenuItem item = items.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.vtitle);
        title.setText(item.label);
        // A null label is never selected, and a null selectedLabel selects nothing.
        boolean selected = item.label != null && item.label.equals(selectedLabel);
        // Reset to white on every bind, so a recycled row loses an old highlight.
        title.setTextColor(selected ? Color.parseColor("#FFC6002B") : Color.WHITE);
        convertView.findViewById(R.id.vsubtitle).setVisibility(View.GONE);
        return convertView;
    }
}
