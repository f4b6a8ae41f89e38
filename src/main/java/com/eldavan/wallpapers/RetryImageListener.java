package com.eldavan.wallpapers;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;

import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;

/**
 * Handles the load of a freshly signed address after a 403. It repeats the full-image success and
 * error handling but has no 403 branch, so a second 403 shows the error state.
 */
final class RetryImageListener implements ImageLoader.ImageListener {
    final FullScreenViewActivity activity;

    RetryImageListener(FullScreenViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onImageLoaded(ImageLoader.ImageContainer container) {
        // A null bitmap does nothing, leaving the loader visible and the button hidden.
        if (container.bitmap != null) {
            activity.wallpaperView.setImageBitmap(container.bitmap);
            // Scale image to fill screen
            FullScreenViewActivity.fitWallpaperToScreen(activity, activity.targetWidth, activity.targetHeight);
            activity.wallpaperView.setAlpha(1.0f);
            activity.loaderLayout.setVisibility(View.GONE);
            activity.setWallpaperButton.setVisibility(View.VISIBLE);

            // Get screen bounds
            int screenHeight;
            // The screen shape picks the scroll axis as in the first load; a square screen does
            // not autoscroll.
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
            // Auto scroll image on screen start
            if (screenWidth < screenHeight) {
                FullScreenViewActivity.startHorizontalAutoscroll(activity);
            }
            if (screenWidth > screenHeight) {
                FullScreenViewActivity.startVerticalAutoscroll(activity);
            }
        }
    }

    @Override
    public final void onImageError(ErrorInfo error) {
        // The message tells a missing connection apart from a failed fetch.
        if (!CloudStorageApp.isNetworkAvailable(activity.getApplicationContext())) {
            this.activity.emptyView.setText(activity.getString(R.string.no_connection));
        } else {
            this.activity.emptyView.setText(activity.getString(R.string.msg_fetch_error));
        }
        activity.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);
        activity.loaderLayout.setVisibility(View.GONE);
        activity.wallpaperView.setVisibility(View.GONE);
        activity.emptyView.setVisibility(View.VISIBLE);
        activity.retryButton.setVisibility(View.VISIBLE);
        // Retry acts only when the network is available; it reconfigures the region and restarts
        // the whole load, preview included.
        activity.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (CloudStorageApp.isNetworkAvailable(activity.getApplicationContext())) {
                    activity.emptyView.setVisibility(View.GONE);
                    activity.retryButton.setVisibility(View.GONE);
                    activity.wallpaperView.setVisibility(View.VISIBLE);
                    CloudStorageApp.configureRegion(activity.getApplicationContext());
                    activity.loadWallpaper();
                }
            }
        });
    }
}
