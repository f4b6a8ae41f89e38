/*
 * Moves the landscape wallpaper back up one pixel per 100 ms tick, the return leg of the vertical
 * autoscroll chain. When it finishes it measures the display again and starts a
 * VerticalAutoscrollTimer for the downward leg, storing it in the activity's scrollTimer so a
 * touch, the set-as click or onDestroy can cancel whichever leg is running.
 */
package com.eldavan.wallpapers;

import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;

final class VerticalAutoscrollBackTimer extends CountDownTimer {
    final FullScreenViewActivity activity;

    /**
     * Callers pass the distance in pixels times 100, matching the 100 ms interval.
     */
    VerticalAutoscrollBackTimer(FullScreenViewActivity activity, long millisInFuture) {
        super(millisInFuture, 100);
        this.activity = activity;
    }

    // Scroll back the other way
    public final void onFinish() {

        // The next run lasts (width - height) * 100 ms, e.g. 84,000 ms for 1920x1080, one pixel per
        // tick. A display turned to portrait leaves nothing to scroll vertically, and the chain stops.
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
        double dispWidth = screenWidth;
        double wallpaperWidth = wallpaperSize * dispWidth / wallpaperSize;
        // wallpaperWidthToInt equals the screen width, which in landscape is also the side of the
        // square image view, so it is the scrolled extent.
        int wallpaperWidthToInt = (int) Math.floor(wallpaperWidth);

        if (this.activity.verticalScroll != null && wallpaperWidthToInt > screenHeight) {
            this.activity.scrollTimer = new VerticalAutoscrollTimer(this.activity, (wallpaperWidthToInt - screenHeight) * 100).start();
        }
    }

    public final void onTick(long millisUntilFinished) {
        // ScrollView clamps scrolling at the top, so extra ticks move nothing.
        this.activity.verticalScroll.scrollBy(0, -1);
    }
}
