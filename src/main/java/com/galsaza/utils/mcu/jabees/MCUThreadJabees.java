/*
 * Keeps the state of a light device in sync with the messages it sends. After connecting, it sends
 * an initial command. Each incoming message has "MCU+PAS+" stripped and is split on "-" into a
 * flag and a value. A "light" flag sets the level and on/off state, and a "lightrgb" flag stores
 * the raw RGB text. The one shared LightState is then handed to CurrentDeviceStore.
 */
package com.galsaza.utils.mcu.jabees;

import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.utils.mcu.MCUDispatchThread;

public class MCUThreadJabees extends MCUDispatchThread {


    /**
     * One instance is reused for every message, so fields not touched by a message keep their
     * earlier values.
     */
    LightState lightState = new LightState();


    public LightState getLightState() {
        return lightState;
    }


    public void sendInitialCommand() {
        sendCommand(JabeesCommands.initialCommand());
    }

    public MCUThreadJabees(String name, String host, int port) {
        super(name, host, port);
    }


    @Override
    public void connect() {
        super.connect();
        sendInitialCommand();
    }

    @Override
    public void handleMessage(String message) {
        super.handleMessage(message);
        if (message != null && message.length() > 0) {
            String payload = message.replace("MCU+PAS+", "");

            String[] parts = payload.split("-");
            // Only payloads with exactly one "-" are used; "MCU+PAS+light-50&" gives flag "light"
            // and value "50", so lightLevel is 50 and lightOn is true.
            if (parts.length == 2) {
                LightState mcu = getLightState();
                String flag = parts[0];
                String value = parts[1].replace("&", "");
                if (flag.trim().toUpperCase().equals("light".toUpperCase())) {
                    mcu.command = LightCommand.CMD_LIGHT;
                    // A non-numeric value makes parseInt throw here, so the store is not updated
                    // for that message.
                    mcu.lightLevel = Integer.parseInt(value);
                    if (mcu.lightLevel > 0) {
                        mcu.lightOn = true;
                    } else {
                        mcu.lightOn = false;
                    }
                }

                if (flag.trim().toUpperCase().equals("lightrgb".toUpperCase())) {
                    mcu.command = LightCommand.CMD_RGB;
                    mcu.rgbValue = value;
                }
                // This runs for every two-part payload, even when the flag matched neither case.
                CurrentDeviceStore.getInstance().setMcuCommands(mcu);
            }
        }
    }


}
