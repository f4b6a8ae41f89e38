package com.eldavan.wallpapers.model;

/**
 * Model for a category
 * <p/>
 */
public final class Category {

    public String name;

    /**
     * The no-arg constructor leaves name null.
     */
    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }
}
