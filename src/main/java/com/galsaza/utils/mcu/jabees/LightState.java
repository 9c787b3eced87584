package com.galsaza.utils.mcu.jabees;

/**
 * The speaker light as its MCU last reported it.
 */
public class LightState {
    public LightCommand command;
    public int lightLevel;
    public boolean lightOn;
    public String rgbValue;
}
