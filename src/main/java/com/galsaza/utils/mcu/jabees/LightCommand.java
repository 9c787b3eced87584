package com.galsaza.utils.mcu.jabees;

/**
 * Which light value the last "MCU+PAS+<flag>-<value>&" message set.
 */
public enum LightCommand {
    CMD_LIGHT,
    CMD_RGB
}
