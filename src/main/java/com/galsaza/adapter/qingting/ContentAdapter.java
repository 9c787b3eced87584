package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.qingting.CategoryItem;
import com.galsaza.model.qingting.ContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The Qingting main page's list: station categories (level 0) or favourite channels (level 1),
 * one name per row; a disabled category is dimmed. The page handles the taps.
 */
public class ContentAdapter extends BaseAdapter {

    private final Context context;
    private List<ContentItem> items = new ArrayList<ContentItem>();
    private int level = 0;

    public ContentAdapter(Context context) {
        this.context = context;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setItems(List<ContentItem> items) {
        this.items = items == null ? new ArrayList<ContentItem>() : items;
    }

    @Override
    public int getCount() {
        return items.size();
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_catalogue_row, parent, false);
        }
        ContentItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(item.name);
        convertView.findViewById(R.id.vsubtitle).setVisibility(View.GONE);
        convertView.findViewById(R.id.vmore).setVisibility(View.GONE);
        boolean disabled = level == 0 && item instanceof CategoryItem && ((CategoryItem) item).disabled;
        convertView.setAlpha(disabled ? 0.4f : 1f);
        return convertView;
    }
}
