package com.galsaza.model;

/**
 * A search entered in a search popup: its text, which search it belongs to and when it was made
 * (also a row of the search history).
 */
public class PopupEvent {
    public String keyword = "";
    public String type = "";
    public long date = 0;

    public PopupEvent() {
    }

    public PopupEvent(String keyword) {
        this.keyword = keyword;
    }
}
