package com.galsaza.iheart.service;

/**
 * Set by the settings page before it signs out, so the home page does not show its own
 * "signed out" notice for that logout.
 */
public class LogoutFlags {
    public static boolean suppressLogoutDialog = false;
}
