package com.galsaza.api.rhapsody;

/** Whether the Napster sign-out under way was asked for by the user (not a sign-out the speaker reports). */
public class LogoutStatus {
    public static boolean userInitiated;
}
