package com.galsaza.model;

/**
 * One row of the speaker info list. key says which setting it is (-1: a section title), kind how
 * it is edited (0 shown only, 1 opens an editor, 2 shows an upgrade mark), rawValue the value as
 * the speaker gave it.
 */
public class SettingItem {
    public int key = -1;
    public int kind = 0;
    public String label = "";
    public String value = "";
    public String rawValue = "";
    public String ssid = "";
    public String hotspot = "";
    public boolean enabled = true;
    public boolean visible = true;
}
