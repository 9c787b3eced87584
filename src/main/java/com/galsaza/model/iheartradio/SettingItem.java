package com.galsaza.model.iheartradio;

/**
 * A row of the iHeartRadio settings list: viewType 0 is a section header, 1 a row; value is
 * the text shown at the row's end (the account name, explicit content On/Off), or null.
 */
public class SettingItem {
    public String label;
    public int viewType;
    public String value;

    public SettingItem(String label, int viewType, String value) {
        this.label = label;
        this.viewType = viewType;
        this.value = value;
    }
}
