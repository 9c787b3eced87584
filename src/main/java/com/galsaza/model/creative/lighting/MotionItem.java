/*
 * Binds an image resource id and a title to a LightingItem, with a selection flag for display;
 * only the flag can change after construction.
 */
package com.galsaza.model.creative.lighting;

public class MotionItem {
    private int imageId;
    private String title;
    private boolean selected;
    private LightingItem lightingItem;

    public MotionItem(int imageId, String title, boolean selected, LightingItem lightingItem) {
        this.imageId = imageId;
        this.title = title;
        this.selected = selected;
        this.lightingItem = lightingItem;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public LightingItem getLightingItem() {
        return lightingItem;
    }

    @Override
    public String toString() {
        // LightingItem defines no toString, so the embedded item prints in Object's default form.
        return "MotionItem{" +
                "imageId=" + imageId +
                ", title='" + title + '\'' +
                ", isSelected=" + selected +
                ", mLightingItem=" + lightingItem +
                '}';
    }
}
