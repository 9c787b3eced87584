package com.galsaza.view.alarm.model;

/**
 * The time picked on the speaker clock page: AM/PM, a two-digit hour (01-12) and minute (00-59).
 */
public class AlarmTimeModel {
    private boolean am;
    private String hour;
    private String minute;

    public boolean isAm() {
        return am;
    }

    public void setAm(boolean am) {
        this.am = am;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }
}
