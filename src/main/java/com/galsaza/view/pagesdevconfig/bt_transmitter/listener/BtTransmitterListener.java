/*
 * Callbacks for the Bluetooth device page: loaded data, a request to redraw, and progress stages
 * for pairing, connecting and disconnecting.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.listener;

public interface BtTransmitterListener {
    /**
     * 数据响应监听器
     */
    public void onDataLoaded(Object result);

    /**
     * 刷新页面的监听器
     */
    public void onRefresh();

    public void onPairing();

    public void onConnecting();

    public void onDisconnecting();

    public void onDismissProgress();
}
