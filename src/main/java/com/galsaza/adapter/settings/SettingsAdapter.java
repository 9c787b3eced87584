package com.galsaza.adapter.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.model.iheartradio.SettingItem;
import com.skin.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The iHeartRadio settings list: section headers (view type 0) and rows (1) with their value.
 */
public class SettingsAdapter extends ItemListAdapter<SettingItem> {

    public SettingsAdapter(Context context) {
        super(context);
    }

    public void setItems(List<SettingItem> list) {
        items = list == null ? new ArrayList<SettingItem>() : list;
        notifyDataSetChanged();
    }

    /** Sets the value shown on the "Explicit Content" row. */
    public void setExplicitValue(String value) {
        String label = StringResources.getString("iheartradio_Explicit_Content");
        for (SettingItem item : items) {
            if (item.viewType == 1 && label.equals(item.label)) {
                item.value = value;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType == 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent, R.layout.item_iheartradio_row);
        SettingItem item = items.get(position);
        boolean header = item.viewType == 0;
        TextView title = (TextView) convertView.findViewById(R.id.vtitle);
        title.setText(item.label);
        title.setTextColor(header ? Color.LTGRAY : Color.WHITE);
        convertView.setBackgroundColor(header ? Color.parseColor("#FF2E2E2E") : Color.TRANSPARENT);
        TextView value = (TextView) convertView.findViewById(R.id.vsubtitle);
        value.setText(item.value == null ? "" : item.value);
        value.setVisibility(item.value == null || item.value.length() == 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
