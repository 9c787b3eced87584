package com.galsaza.model.tidal;

import java.util.ArrayList;
import java.util.List;

/** A titled group of categories (genres, moods) shown as one section. */
public class CategoryGroup {

    public int id = 0;
    public String name = "";
    public int type = 0;
    public List<TidalCategory> items = new ArrayList<TidalCategory>();
}
