/*
 * Carries one wallpaper's URLs, text, author and license details, ids, counts and raw JSON. It is
 * Serializable, so an instance can go into a Bundle or an object stream whole.
 */
package com.eldavan.wallpapers.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Model for a wallpaper
 * <p/>
 */
public class Wallpaper implements Serializable {

    /**
     * SimilarImagesAdapter reads this as the row kind and binds only rows of type 2.
     */
    public int viewType;

    /**
     * Passed unchanged as the img_Json extra when a thumbnail is tapped.
     */
    public String json;
    public String thumbUrl;
    public String fullUrl;

    public boolean isFeatured;

    public String title;
    public String description;

    public int categoryId;

    public String author;
    public String license;
    public String website;
    public String tags;

    public Date createdAt;
    public int likes;

    /**
     * The adapter's click handler sends this as both extra_image and position.
     */
    public int imageId;
    public int downloadCount;

    public Wallpaper() {
    }

    public Wallpaper(String json, String thumbUrl, String fullUrl, int imageId, boolean isFeatured, String title, String description,
                     int categoryId, String author, String license, String website, String tags, int viewType, int likes, Date createdAt ) {

        this.json = json;
        this.thumbUrl = thumbUrl;
        this.fullUrl = fullUrl;
        this.imageId = imageId;
        // There is no parameter for it, so the full constructor always starts downloadCount at 0.
        this.downloadCount = 0;
        this.isFeatured = isFeatured;

        this.title = title;
        this.description = description;

        this.categoryId = categoryId;

        this.author = author;
        this.license = license;
        this.website = website;
        this.tags = tags;

        this.viewType = viewType;
        this.likes = likes;
        this.createdAt = createdAt;
    }

}
