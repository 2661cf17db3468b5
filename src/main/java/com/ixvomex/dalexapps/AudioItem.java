/*
 * Fields are public and unchecked; handleLoadResult compares AudioItem objects by identity, never
 * by their values.
 */
package com.ixvomex.dalexapps;

/**
 * One track of a playlist: what the screens list and the track-info dialog shows.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
