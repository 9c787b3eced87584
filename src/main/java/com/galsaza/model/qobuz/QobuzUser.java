package com.galsaza.model.qobuz;

import java.io.Serializable;

/** The Qobuz account the speaker is signed in with, and what the app keeps of it. */
public class QobuzUser implements Serializable {
    public String userId = "";
    public String userName = "";
    public String displayName = "";
    public String email = "";
    public String password = "";
    public String deviceId = "";
    public String authToken = "";
    public String userAuthToken = "";
    public String credential = "";
}

