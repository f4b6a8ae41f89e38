package com.eldavan.wallpapers.model;

/**
 * Model for an album
 * <p/>
 */
public class Album {

    /**
     * Plain public data holder; unset fields stay null.
     */
    public String title;
    public String coverUrl;
    public String description;

}
