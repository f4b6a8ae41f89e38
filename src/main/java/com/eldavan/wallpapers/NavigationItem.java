/*
 * Immutable pair of strings set once in the constructor; the constructor's first argument is not
 * kept.
 */
package com.eldavan.wallpapers;

/**
 * One drawer row: its label and the name of its icon drawable (null for rows with a fixed icon).
 */
public final class NavigationItem {

    public final String title;
    public final String imageName;

    /**
     * The album folder is not needed by the row; selecting it reads the folder from the store.
     */
    public NavigationItem(String albumFolder, String title, String imageName) {
        this.title = title;
        this.imageName = imageName;
    }
}
