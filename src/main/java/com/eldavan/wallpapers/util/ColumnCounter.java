/*
 * Reads the display metrics once, at construction. getColumnWidth divides the screen width by
 * getColumnCount with integer division, so any remainder pixels are left over.
 */
package com.eldavan.wallpapers.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and the grid columns of 100dp thumbnails that fit across it.
 */
public final class ColumnCounter {

    private final DisplayMetrics metrics;

    public ColumnCounter(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        return metrics.heightPixels;
    }

    /**
     * At least 2 columns.
     */
    public int getColumnCount() {
        // Example: 1080 px at density 3 gives 1080 / 300 = 3.6, so 3 columns of 360 px; 480 px at
        // density 3 gives 1, which is raised to 2.
        return Math.max(2, (int) (getScreenWidth() / (metrics.density * 100)));
    }

    public int getColumnWidth() {
        return getScreenWidth() / getColumnCount();
    }
}
