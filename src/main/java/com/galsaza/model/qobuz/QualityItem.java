package com.galsaza.model.qobuz;

/** A row of the streaming quality page. */
public class QualityItem {
    public String title = "";
    public int iconResId;
    public boolean checked;
    public boolean selectable;
}

