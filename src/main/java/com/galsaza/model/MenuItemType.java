package com.galsaza.model;

/**
 * The kinds of rows of the My Music menu.
 */
public class MenuItemType {
    public static final int TYPE_DEFINED_ALL = 0;
    public static final int TYPE_LOCAL_PHONE = 1;
    public static final int TYPE_WLAN = 2;
    public static final int TYPE_USB_DISK = 3;
    public static final int TYPE_TF_CARD = 4;
}
