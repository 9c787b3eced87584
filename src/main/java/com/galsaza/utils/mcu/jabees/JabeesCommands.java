package com.galsaza.utils.mcu.jabees;

/**
 * Commands this board's link sends on its own.
 */
public class JabeesCommands {

    /**
     * Asks the MCU for its state once the link is up.
     */
    public static String initialCommand() {
        return "MCU+PAS+GET&";
    }
}
