package com.galsaza.logging;

/**
 * What a user fills in on a feedback page, with the app and speaker details sent along.
 */
public class FeedbackForm {
    public String subject;
    public String email;
    public String description;
    public String name;
    public String issueType;
    public String musicService;
    public String appName;
    public String appKey;
    public String firmware;
    public String deviceName;
}
