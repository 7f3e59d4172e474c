/*
 * Carries one recording's details as display-ready strings; the class formats nothing itself, so
 * whatever text the filler passes in is shown as it is.
 */
package com.altetia.mycasterpro.model;

/**
 * A row of the local recordings list. VideoListFragment fills it and VideoListAdapter shows it:
 * name is the display name, date, duration and size are formatted for display, path is the file.
 */
public class RecordedVideo {

    /**
     * Only path refers to the file on disk; the other fields are text for the row.
     */
    private String name;
    private String duration;
    /**
     * resolution is one more display string and, like the others, stays null until set.
     */
    private String resolution;
    private String size;
    private String path;
    private String date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
