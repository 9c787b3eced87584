/*
 * Feeds a list of UPnP devices to a list view, one title row per device; setDevices swaps the list
 * and redraws at once.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.ThemeColors;

import com.galsaza.Creative.R;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.meta.Device;

/**
 * One row per media server device, with the title taken from the device's getDisplayString()
 * (its friendly name).
 */
public class MediaServerAdapter extends BaseAdapter {

    Context context;
    List<Device> devices = new ArrayList<Device>();

    public MediaServerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list reference and redraws; a null list is allowed and shows no rows.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is offered; use getDevices().get(position) instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ServerViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_media_server_view, null);
            holder = new ServerViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.vtitle);
            convertView.setTag(holder);
        } else {
            holder = (ServerViewHolder) convertView.getTag();
        }
        // The title colour is reapplied from pressedText on every bind.
        holder.titleView.setTextColor(ThemeColors.pressedText);
        Device d = devices.get(position);
        holder.titleView.setText(d.getDisplayString());
        return convertView;
    }

    private class ServerViewHolder {
        TextView titleView;
    }
}
