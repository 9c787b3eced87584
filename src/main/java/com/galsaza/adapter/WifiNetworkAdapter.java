/*
 * Lists the WifiNetwork entries given to setList, each as a decoded name and a signal text. The
 * network whose name equals the current SSID and the row at the selected position are marked.
 * setList and setNetworks do the same thing and refresh the view, while setCurrentSsid and
 * setSelectedPosition only store their value, so their change appears on the next refresh. getList
 * and getNetworks return the live list.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.WifiNetwork;
import com.galsaza.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks a speaker sees (its wlanGetApListEx answer): name, signal and whether a password
 * is needed; the selected row and the speaker's current network stand out.
 */
public class WifiNetworkAdapter extends BaseAdapter {
    private final Context context;
    private List<WifiNetwork> networks = new ArrayList<WifiNetwork>();
    private String currentSsid = "";
    /**
     * -1 means no row is selected, since no position matches it.
     */
    private int selectedPosition = -1;

    public WifiNetworkAdapter(Context context) {
        this.context = context;
    }

    public List<WifiNetwork> getList() {
        return networks;
    }

    public List<WifiNetwork> getNetworks() {
        return getList();
    }

    public void setList(List<WifiNetwork> list) {
        networks = list == null ? new ArrayList<WifiNetwork>() : list;
        notifyDataSetChanged();
    }

    public void setNetworks(List<WifiNetwork> list) {
        setList(list);
    }

    public void setCurrentSsid(String ssid) {
        // Null becomes "" so the equals check in getView never meets null.
        currentSsid = ssid == null ? "" : ssid;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return networks.size();
    }

    @Override
    public Object getItem(int position) {
        return networks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_wifi_network, parent, false);
        }
        WifiNetwork network = networks.get(position);
        // The name compared with currentSsid is the decoded one, so the current network must be
        // given in that same decoded form.
        String name = ByteUtils.decode(network.ssid);
        TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        nameView.setText(name);
        nameView.setTextColor(name.equals(currentSsid) ? 0xFF00ACC1 : 0xFFFFFFFF);
        // An rssi of 72 reads "72%"; for any encryption other than "NONE", a null one included, a
        // symbol is put in front.
        String signal = network.rssi + "%";
        if (!"NONE".equals(network.encryption)) {
            signal = "\uD83D\uDD12 " + signal;
        }
        ((TextView) view.findViewById(R.id.tv_signal)).setText(signal);
        // Every bind sets the background, so a recycled view that was the selected row turns
        // transparent again.
        view.setBackgroundColor(position == selectedPosition ? 0xFF263238 : 0x00000000);
        return view;
    }
}
