/*
 * A plain mutable holder with no checks and no derived values: each field has one getter and one
 * setter, and an unset field reads as null for the name and the three paths and as 0 for duration,
 * width and height.
 */
package com.belrazo.binder.ui.vo;

/**
 * A recorded clip to preview and share: its file, name, duration (ms), size and the background
 * and thumbnail images.
 */
public class ClipVO {
    private String path;
    private String name;
    private long duration;
    private int width;
    private int height;
    /**
     * backgroundPath and thumbnailPath are kept apart from path; setting any one of the three
     * changes neither of the others.
     */
    private String backgroundPath;
    private String thumbnailPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
