package com.galsaza.adapter;

import android.view.View;

/**
 * Keeps only a row holder, no adapter, and passes it with the clicked view to
 * DeviceSortAdapter.access$3900.
 */
final class HolderClickListener implements View.OnClickListener {
    private final DeviceSortAdapter.ViewHolder holder;

    @Override
    public void onClick(View v) {
        DeviceSortAdapter.access$3900(holder, v);
    }

    private HolderClickListener(DeviceSortAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    public static android.view.View.OnClickListener create(DeviceSortAdapter.ViewHolder holder) {
        return new HolderClickListener(holder);
    }
}
