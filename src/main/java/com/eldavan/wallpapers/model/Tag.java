/*
 * Plain holder for a tag's name, numeric id and slug, all set by the constructor.
 */
package com.eldavan.wallpapers.model;

public final class Tag {

    public String name;
    public Long id;
    public String slug;

    public Tag(String name, Long id, String slug) {
        this.name = name;
        this.id = id;
        this.slug = slug;
    }

}
