package com.galsaza.model.ximalaya.util;

/**
 * An anchor (a user who publishes albums), as anchor search lists it.
 */
public class XmlyAnchor extends XimalayaBase {
    public String name = "";
    public String description = "";
    public String avatarUrl = "";
}
