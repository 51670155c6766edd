/*
 * Holds one list entry pairing an image path with a live path, plus a selection flag that starts
 * false. The single-argument constructor sets the image path to an empty string rather than null.
 */
package com.ls2021.androidqushuiyin.util.entity;

public class LiveItem {
    private String imagePath;
    private String livePath;
    private boolean isSelected;

    public LiveItem(String imagePath, String livePath) {
        this.imagePath = imagePath;
        this.livePath = livePath;
        this.isSelected = false;
    }

    public LiveItem(String livePath) {
        this.imagePath = "";
        this.livePath = livePath;
        this.isSelected = false;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getLivePath() {
        return livePath;
    }

    public void setLivePath(String livePath) {
        this.livePath = livePath;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
