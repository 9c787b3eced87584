package com.galsaza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.model.WifiNetwork;
import com.galsaza.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The routers a speaker sees, by name (the speaker gives names hex-encoded); the one it is linked
 * to is highlighted.
 */
public class ApListAdapter extends BaseAdapter {
    private final Context context;
    private List<WifiNetwork> list = new ArrayList<WifiNetwork>();
    private String connectedSsid = "";

    public ApListAdapter(Context context) {
        this.context = context;
    }

    public List<WifiNetwork> getList() {
        return list;
    }

    public void setList(List<WifiNetwork> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setConnectedSsid(String ssid) {
        this.connectedSsid = ssid;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        WifiNetwork network = list.get(position);
        view.setPadding(20, 25, 20, 25);
        view.setText(ByteUtils.hexToString(network.ssid));
        view.setTextColor(network.ssid != null && network.ssid.equals(connectedSsid) ? Color.CYAN : Color.WHITE);
        return view;
    }
}
