package com.galsaza.view.alarm.model;

/**
 * One day row of the alarm's repeat page.
 */
public class RateItem {
    public String text;
    public boolean selected;
}
