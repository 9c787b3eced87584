package com.galsaza.model.status.iheartradio;

/** What a LoginStatusEvent tells the iHeartRadio pages. */
public enum EventType {
    Type_iHeartRadio_Login_Status
}
