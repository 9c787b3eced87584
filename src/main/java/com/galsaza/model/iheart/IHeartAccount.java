package com.galsaza.model.iheart;

import java.io.Serializable;

/**
 * The iHeartRadio session the speaker answers a login or logout with.
 */
public class IHeartAccount implements Serializable {
    public String sessionId = "";
    public String profileId = "";
}
