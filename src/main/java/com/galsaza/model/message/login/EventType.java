package com.galsaza.model.message.login;

/** What a {@link LoginStatusEvent} tells the observing pages about. */
public enum EventType {
    Type_Napster_Login_Status
}
