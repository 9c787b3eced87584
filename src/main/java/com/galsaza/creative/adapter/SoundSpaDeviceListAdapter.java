/*
 * Shows each device's name in the sound-spa device row and hides its status field, binding exactly
 * as SoundSpaDeviceAdapter does.
 */
package com.galsaza.creative.adapter;

import android.content.Context;

import com.galsaza.Creative.R;
import com.galsaza.model.DeviceInfo;
import com.galsaza.view.alarm.adapter.SimpleListAdapter;
import com.galsaza.view.alarm.adapter.ViewHolder;

import java.util.List;

public class SoundSpaDeviceListAdapter extends SimpleListAdapter<DeviceInfo> {

    public SoundSpaDeviceListAdapter(Context context, List<DeviceInfo> list) {
        super(context, R.layout.soundspa_device_item, list);
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, DeviceInfo item) {
        // A null entry leaves the row's views as they are.
        if (item != null) {
            holder.setText(R.id.tv_device_name_soundspa_item, item.name)
                    .setVisible(R.id.tv_status_soundspa_item, false);
        }
    }
}
