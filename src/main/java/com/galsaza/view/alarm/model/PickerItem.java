package com.galsaza.view.alarm.model;

/**
 * One row of a {@link com.galsaza.view.alarm.PickerScrollView}: the text it shows.
 */
public class PickerItem {

    private final String text;

    public PickerItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return text;
    }
}
