/*
 * Runnable posted by HolderClickListener 500 ms after a tap; it is the second half of the
 * action-button debounce and acts on the holder captured at click time.
 */
package com.galsaza.adapter;

/**
 * Enables the row's action button again.
 */
final class HolderRunnable implements Runnable {
    private final DeviceSortAdapter.ViewHolder holder;

    @Override
    public void run() {
        holder.actionButton.setEnabled(true);
    }

    private HolderRunnable(DeviceSortAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    public static java.lang.Runnable create(DeviceSortAdapter.ViewHolder holder) {
        return new HolderRunnable(holder);
    }
}
