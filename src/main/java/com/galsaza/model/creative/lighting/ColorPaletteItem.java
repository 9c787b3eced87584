/*
 * Holds one selectable color palette entry for display: a selection flag, an index, a title and an
 * int colors value, with setters for all but colors.
 */
package com.galsaza.model.creative.lighting;

public class ColorPaletteItem {
    private boolean selected;
    private int index;
    private String title;
    private int colors;

    /**
     * @param selected 是否被选中
     * @param index    index
     * @param title    title
     * @param colors   colors
     */
    public ColorPaletteItem(boolean selected, int index, String title, int colors) {
        this.selected = selected;
        this.index = index;
        this.title = title;
        this.colors = colors;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColors() {
        return colors;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Field-by-field copy, so the copy's selection flag or index can change without affecting the
     * original.
     */
    public ColorPaletteItem copy() {
        return new ColorPaletteItem(this.selected, this.index, this.title, this.colors);
    }

    @Override
    public String toString() {
        // Leaves out index.
        return "ColorPaletteItem{" +
                "selected=" + selected +
                ", title='" + title + '\'' +
                ", colors=" + colors +
                '}';
    }
}
