/*
 * Moves the portrait wallpaper back left one pixel per 100 ms tick, the return leg of the sideways
 * autoscroll chain. When it finishes it measures the display again and starts a
 * HorizontalAutoscrollTimer for the rightward leg, storing it in the activity's scrollTimer so a
 * touch, the set-as click or onDestroy can cancel whichever leg is running.
 */
package com.eldavan.wallpapers;

import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;

final class HorizontalAutoscrollBackTimer extends CountDownTimer {
    final FullScreenViewActivity activity;

    /**
     * Callers pass the distance in pixels times 100, which matches the 100 ms interval so each
     * tick moves about one pixel.
     */
    HorizontalAutoscrollBackTimer(FullScreenViewActivity activity, long millisInFuture) {
        super(millisInFuture, 100);
        this.activity = activity;
    }

    // Scroll back the other way
    public final void onFinish() {

        // The size divides out, so the next run lasts (height - width) * 100 ms, e.g. 84,000 ms for
        // 1080x1920. A display turned to landscape leaves nothing to scroll sideways, and the chain
        // stops.
        int screenHeight;
        int screenWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        }
        double wallpaperSize = Math.max(this.activity.screenSize.getScreenWidth(), this.activity.screenSize.getScreenHeight());
        double dispHeight = screenHeight;
        double wallpaperWidth = wallpaperSize * dispHeight / wallpaperSize;
        int wallpaperWidthToInt = (int) Math.floor(wallpaperWidth);

        if (this.activity.horizontalScroll != null && wallpaperWidthToInt > screenWidth) {
            this.activity.scrollTimer = new HorizontalAutoscrollTimer(this.activity, (wallpaperWidthToInt - screenWidth) * 100).start();
        }
    }

    public final void onTick(long millisUntilFinished) {
        // HorizontalScrollView clamps scrolling at the left edge, so extra ticks move nothing.
        this.activity.horizontalScroll.scrollBy(-1, 0);
    }
}
