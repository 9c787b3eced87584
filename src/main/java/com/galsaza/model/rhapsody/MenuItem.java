package com.galsaza.model.rhapsody;

/** A row of Napster's My Music menu: its place in the menu array and its title. */
public class MenuItem {
    public int position;
    public String title;
}
