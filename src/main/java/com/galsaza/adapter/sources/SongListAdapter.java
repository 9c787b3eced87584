package com.galsaza.adapter.sources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.sources.SongItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The music sources with a switch each; a tap on a row hands it to the toggle listener.
 */
public class SongListAdapter extends BaseAdapter {

    public interface OnItemToggleListener {
        void onItemToggle(int position, List<SongItem> songs);
    }

    private Context context;
    private List<SongItem> data = new ArrayList<SongItem>();
    private OnItemToggleListener toggleListener;

    public SongListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SongItem> data) {
        this.data = data;
    }

    public List<SongItem> getData() {
        return data;
    }

    public void setOnItemToggleListener(OnItemToggleListener listener) {
        this.toggleListener = listener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_source_switch, null);
        }
        SongItem item = data.get(position);
        ((ImageView) convertView.findViewById(R.id.source_icon)).setImageResource(item.icon);
        ((TextView) convertView.findViewById(R.id.source_title)).setText(item.title);
        ((CheckBox) convertView.findViewById(R.id.source_switch)).setChecked(item.enabled);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleListener != null) {
                    toggleListener.onItemToggle(position, data);
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
