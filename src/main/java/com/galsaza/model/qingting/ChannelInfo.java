package com.galsaza.model.qingting;

/**
 * A favourite channel of the speaker: its albums are listed when it is opened.
 */
public class ChannelInfo extends ContentItem {
    public String title = "";
}
