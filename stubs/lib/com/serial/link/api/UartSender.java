/*
 * Stand-in for the vendor's UART link SDK (com.serial.link.api), which no registry serves: the
 * side of a link that takes text for the speaker's MCU.
 */
package com.serial.link.api;

public interface UartSender {

    void send(String data);
}
