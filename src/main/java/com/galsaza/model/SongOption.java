package com.galsaza.model;

/**
 * One entry of a song's option sheet: its id (the action), title and icon; checked = shown in
 * the sheet, enabled = can be chosen (a disabled one shows dimmed).
 */
public class SongOption {

    public int id = -1;
    public String title = "";
    public int iconResId = 0;
    public boolean checked = false;
    public boolean enabled = false;
}
