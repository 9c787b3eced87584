package com.galsaza.model.qobuz;

/** An entry of the Qobuz slide menu. */
public class MenuItem {
    public String title = "";
    public int defaultIconRes;
    public int selectedIconRes;
}

