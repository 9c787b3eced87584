/*
 * Holds night-light settings: an on/off flag, an intensity, and start and end times kept as hour,
 * minute and AM/PM strings. The times default to 06:30 and 08:45 with empty AM/PM, and no value is
 * parsed or range-checked here.
 */
package com.galsaza.model.creative.lighting;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class NightlightBean {
    /**
     * Both labels are read from the application instance when the class initializes, so
     * WAApplication.instance must exist before this class is first used. The labels keep the
     * language in effect at that moment.
     */
    public static final String AM_LABEL = WAApplication.instance.getString(R.string.alarm_am);
    public static final String PM_LABEL = WAApplication.instance.getString(R.string.alarm_pm);
    // true代表打开 false代表关闭
    private boolean open;
    private int intensity;
    private String startHours = "06";
    private String startMin = "30";
    private String startAmPm = "";
    private String endHours = "08";
    private String endMin = "45";
    private String endAmPm = "";

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public String getStartHours() {
        return startHours;
    }

    public void setStartHours(String startHours) {
        this.startHours = startHours;
    }

    public String getStartMin() {
        return startMin;
    }

    public void setStartMin(String startMin) {
        this.startMin = startMin;
    }

    public String getStartAmPm() {
        return startAmPm;
    }

    public void setStartAmPm(String startAmPm) {
        this.startAmPm = startAmPm;
    }

    public String getEndHours() {
        return endHours;
    }

    public void setEndHours(String endHours) {
        this.endHours = endHours;
    }

    public String getEndMin() {
        return endMin;
    }

    public void setEndMin(String endMin) {
        this.endMin = endMin;
    }

    public String getEndAmPm() {
        return endAmPm;
    }

    public void setEndAmPm(String endAmPm) {
        this.endAmPm = endAmPm;
    }

    @Override
    public String toString() {
        // Prints the flag and intensity under the names bOpen and mIntensity rather than the field
        // names.
        return "NightlightBean{" +
                "bOpen=" + open +
                ", mIntensity=" + intensity +
                ", startHours='" + startHours + '\'' +
                ", startMin='" + startMin + '\'' +
                ", startAmPm='" + startAmPm + '\'' +
                ", endHours='" + endHours + '\'' +
                ", endMin='" + endMin + '\'' +
                ", endAmPm='" + endAmPm + '\'' +
                '}';
    }
}
