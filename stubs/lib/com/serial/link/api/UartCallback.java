/*
 * Stand-in for the vendor's UART link SDK (com.serial.link.api), which no registry serves: what a
 * link tells its user.
 */
package com.serial.link.api;

public interface UartCallback {

    void onConnected(UartSender sender);

    void onError(Exception exception, int errorCode);

    void onMessage(String response);
}
