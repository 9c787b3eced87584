package com.galsaza.view.alarm.model;

/**
 * One row of the alarm music page: a built-in song, the preset header or the preset row.
 */
public class MusicMenuItem {
    private String title;
    private String type;
    private int viewType;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
