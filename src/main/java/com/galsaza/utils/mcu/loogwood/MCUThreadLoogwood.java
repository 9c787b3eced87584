/*
 * Talks to another device over the shared dispatch thread. After connecting, it waits two seconds
 * on the registry executor and then sends DAF code "000". sendDaf wraps any code as
 * "MCU+PAS+LWD+DAF+<code>&".
 */
package com.galsaza.utils.mcu.loogwood;

import com.galsaza.utils.mcu.McuDispatchRegistry;
import com.galsaza.utils.mcu.MCUDispatchThread;

public class MCUThreadLoogwood extends MCUDispatchThread {
    public MCUThreadLoogwood(String name, String host, int port) {
        super(name, host, port);
    }


    public void sendInitialDaf() {
        sendDaf("000");
    }

    public void sendDaf(String daf) {
        String cmd = "MCU+PAS+LWD+DAF+" + daf + "&";
        sendCommand(cmd);
    }

    @Override
    public void handleMessage(String message) {
        super.handleMessage(message);
    }

    @Override
    public void connect() {
        super.connect();

        // The delay runs on the executor so connect() returns at once; the Thread object serves
        // only as a Runnable, and its sleep blocks an executor thread.
        McuDispatchRegistry.getExecutor().execute(new Thread() {
            @Override
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendInitialDaf();
            }
        });
    }


}
