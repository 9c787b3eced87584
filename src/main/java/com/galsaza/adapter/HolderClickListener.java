/*
 * Click handler that debounces a row's action button: it disables the button and posts
 * HolderRunnable on the shared handler.
 */
package com.galsaza.adapter;

import android.view.View;

/**
 * The row's action button: disabled for 500 ms after each click.
 */
final class HolderClickListener implements View.OnClickListener {
    private final DeviceSortAdapter.ViewHolder holder;

    @Override
    public void onClick(View v) {
        // Further taps are ignored until HolderRunnable enables the button again 500 ms later.
        holder.actionButton.setEnabled(false);
        DeviceSortAdapter.uiHandler.postDelayed(HolderRunnable.create(holder), 500);
    }

    private HolderClickListener(DeviceSortAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    public static android.view.View.OnClickListener create(DeviceSortAdapter.ViewHolder holder) {
        return new HolderClickListener(holder);
    }
}
