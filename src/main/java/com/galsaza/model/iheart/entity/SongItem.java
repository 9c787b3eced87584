package com.galsaza.model.iheart.entity;

/**
 * An entry of an iHeartRadio custom-radio genre: an artist (type ARTIST) whose radio is played;
 * artistName is the sub-label fetched for it.
 */
public class SongItem {
    public String id = "";
    public String name = "";
    public String type = "";
    public String artistName = "";
}
