package com.galsaza.api.ximalaya;

/**
 * A Ximalaya menu entry: a category, a tag of a category (its id is the category's) or an anchor
 * (a user who publishes albums). isAllItem marks the "all" entry that stands for the whole
 * category rather than one tag.
 */
public class AnchorInfo {
    public int id = 0;
    public String title = "";
    public String name = "";
    public String coverUrl = "";
    public boolean isAllItem = false;
}
