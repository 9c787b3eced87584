/*
 * Binds a list of BtDeviceInfo to item_btdevices rows. Each row shows the name, or the address
 * when there is no name, and an icon and colour chosen by state. An expanded row also shows its
 * action area. The four kinds of click are forwarded, with the row position, to the single
 * OnItemActionListener if one is set. The list is held by reference, so the caller's later edits
 * appear after notifyDataSetChanged.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private List<BtDeviceInfo> devices = new ArrayList<>();
    private Context context;
    private OnItemActionListener listener;

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given reference rather than a copy, then redraws.
     */
    public void setDevices(List<BtDeviceInfo> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the device, and getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycles row views, keeping the looked-up child views in a ViewHolder stored as the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_btdevices, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.moreView = (TextView) convertView.findViewById(R.id.tv_more);
            holder.actionLayout = (LinearLayout) convertView.findViewById(R.id.vlayout_02);
            holder.disconnectView = (TextView) convertView.findViewById(R.id.tv_disconnect);
            holder.forgetView = (TextView) convertView.findViewById(R.id.tv_forget);
            holder.itemView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BtDeviceInfo device = devices.get(position);
        if (StringUtils.isEmpty(device.name)) {
            holder.nameView.setText(device.address);
        } else {
            holder.nameView.setText(device.name);
        }
        // Forget shows on any expanded row, and disconnect only when state is 1. Example: an
        // expanded row with state 0 shows forget but no disconnect. The arrow points down when the
        // row is open and right when it is closed.
        if (device.expanded) {
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.forgetView.setVisibility(View.VISIBLE);
            if (1 == device.state) {
                holder.disconnectView.setVisibility(View.VISIBLE);
            } else {
                holder.disconnectView.setVisibility(View.GONE);
            }
            holder.moreView.setText("\u2193");
        } else {
            holder.actionLayout.setVisibility(View.GONE);
            holder.forgetView.setVisibility(View.GONE);
            holder.disconnectView.setVisibility(View.GONE);
            holder.moreView.setText("\u2192");
        }

        // Only states 1 and 0 set the colour and icon. A recycled view with any other state keeps
        // the look of the row it last showed.
        if (1 == device.state) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.prog_fg));
            holder.iconView.setBackgroundResource(R.drawable.deviceaddflow_bluetooth_001_selected);
        } else if (device.state == 0) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            holder.iconView.setBackgroundResource(R.drawable.deviceaddflow_bluetooth_001_default);
        }

        // Listeners are re-attached on every bind so they carry this row's current position;
        // clicks do nothing while no listener is set.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick(position);
                }
            }
        });

        holder.forgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onForgetClick(position);
                }
            }
        });

        holder.disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDisconnectClick(position);
                }
            }
        });

        return convertView;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Row actions, each given the adapter position of the tapped row.
     */
    public interface OnItemActionListener {
        public void onItemClick(int position);

        public void onMoreClick(int position);

        public void onForgetClick(int position);

        public void onDisconnectClick(int position);
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        public View itemView;
        public ImageView iconView;
        public TextView nameView;
        public TextView moreView;
        public TextView forgetView;
        public TextView disconnectView;
        public LinearLayout actionLayout;
    }
}
