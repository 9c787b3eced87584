package com.galsaza.model.qingting;

/**
 * A row of the Qingting main page: a station category or a favourite channel.
 */
public class ContentItem {
    public int id = 0;
    public String name = "";
}
