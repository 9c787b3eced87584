package com.galsaza.adapter;

/**
 * Keeps only a row holder and passes it to DeviceSortAdapter.access$4000 when run.
 */
final class HolderRunnable implements Runnable {
    private final DeviceSortAdapter.ViewHolder holder;

    @Override
    public void run() {
        DeviceSortAdapter.access$4000(holder);
    }

    private HolderRunnable(DeviceSortAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    public static java.lang.Runnable create(DeviceSortAdapter.ViewHolder holder) {
        return new HolderRunnable(holder);
    }
}
