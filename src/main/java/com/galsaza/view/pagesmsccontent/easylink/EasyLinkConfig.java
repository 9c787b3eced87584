package com.galsaza.view.pagesmsccontent.easylink;

/**
 * Time limits of the password-broadcast (smart-link) setup, in milliseconds.
 */
public class EasyLinkConfig {
    /** How long the password is broadcast before the retry page. */
    public static final long MAX_DURATION = 60 * 1000;
    /** How long to wait for a reported speaker to show up in the device list. */
    public static final long MAX_CHECKING_DURATION = 30 * 1000;
}
