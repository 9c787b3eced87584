package com.galsaza.model.qingting;

/**
 * A category of stations; a disabled one is listed but does not open.
 */
public class CategoryItem extends ContentItem {
    public boolean disabled = false;
}
