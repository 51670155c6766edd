/*
 * One image path with a selection flag that starts false; the path is fixed after construction,
 * and only the flag can change.
 */
package com.ls2021.androidqushuiyin.util.entity;

public class ImageItem {
    private String imagePath;
    private boolean isSelected;

    public ImageItem(String imagePath) {
        this.imagePath = imagePath;
        this.isSelected = false;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
