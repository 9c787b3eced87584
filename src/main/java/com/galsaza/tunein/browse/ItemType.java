package com.galsaza.tunein.browse;

import java.util.ArrayList;
import java.util.List;

/**
 * One outline of a TuneIn (OPML) answer: a "link" to another page, an "audio" station or show,
 * or a group (no type) holding its children.
 */
public class ItemType {
    public String title = "";
    public String url = "";
    public String type = null;
    public String imageUrl = "";
    /** The second line TuneIn gives an audio row (what is on, the station's slogan). */
    public String subtitle = "";
    public List<ItemType> children = new ArrayList<ItemType>();
}
