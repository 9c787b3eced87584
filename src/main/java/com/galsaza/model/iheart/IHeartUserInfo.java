package com.galsaza.model.iheart;

import java.io.Serializable;

/**
 * The iHeartRadio account signed in on a speaker, as the speaker reports it.
 */
public class IHeartUserInfo implements Serializable {
    public String name = "";
    public String userName = "";
    public String accountName = "";
    public String profileId = "";
    public String sessionId = "";
    public String status = "";
    public String message = "";
    public String msg = "";
    /** "1" when explicit content is allowed. */
    public String explicitContent = "0";
    public String explicit = "0";
    public String customRadio = "";
    public String extra = "";
}
