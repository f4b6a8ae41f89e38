/*
 * An ImageLoader listener that works in one of two modes set by its constructor: given the
 * activity it finishes the full-screen load, given an adapter it fills one grid thumbnail. Each
 * callback tests adapter first, so the activity is only touched when adapter is null. It writes
 * straight into package-private fields of FullScreenViewActivity and of the adapter and calls
 * fitWallpaperToScreen, the autoscroll starters and loadWallpaper, so those members must stay
 * reachable from this package.
 */
package com.eldavan.wallpapers;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;

/**
 * Handles the load of a freshly signed address after a 403. For the full-screen viewer it repeats
 * the full-image success and error handling but has no 403 branch, so a second 403 shows the error
 * state. For the similar-images grid each further 403 rebinds the whole grid until the shared
 * counter reaches 30. After that it swaps the grid for an error view with a retry button.
 */
final class RetryImageListener implements ImageLoader.ImageListener {
    /**
     * Exactly one of activity and adapter is non-null; holder and thumbUrl are set only together
     * with adapter.
     */
    final FullScreenViewActivity activity;
    final SimilarImagesAdapter adapter;
    final SimilarViewHolder holder;
    final String thumbUrl;

    RetryImageListener(FullScreenViewActivity activity) {
        this.activity = activity;
        this.adapter = null;
        this.holder = null;
        this.thumbUrl = null;
    }

    RetryImageListener(SimilarImagesAdapter adapter, SimilarViewHolder holder, String thumbUrl) {
        this.activity = null;
        this.adapter = adapter;
        this.holder = holder;
        this.thumbUrl = thumbUrl;
    }

    @Override
    public final void onResponse(ImageLoader.ImageContainer container) {
        if (adapter != null) {
            // The row has moved on to another image since this retry began
            if (!thumbUrl.equals(holder.thumbnail.getTag())) {
                return;
            }
            // A null bitmap shows the large empty-photo placeholder instead.
            if (container.bitmap != null) {
                holder.thumbnail.setImageBitmap(container.bitmap);
            } else {
                holder.thumbnail.setImageResource(R.drawable.empty_photo_big);
            }
            return;
        }
        // In activity mode a null bitmap changes nothing, so the loader stays up and the button
        // stays hidden.
        if (container.bitmap != null) {
            activity.wallpaperView.setImageBitmap(container.bitmap);
            // Scale image to fill screen
            FullScreenViewActivity.fitWallpaperToScreen(activity, activity.targetWidth, activity.targetHeight);
            activity.wallpaperView.setAlpha(1.0f);
            activity.loaderLayout.setVisibility(View.GONE);
            activity.setWallpaperButton.setVisibility(View.VISIBLE);

            // Get screen bounds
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
    public final void onErrorResponse(ErrorInfo error) {
        if (adapter != null) {
            // A failure for a row that now shows another image is ignored.
            if (!thumbUrl.equals(holder.thumbnail.getTag())) {
                return;
            }
            // Every current failure shows the placeholder; only a 403 that carries a network
            // response goes further, and other errors stop here.
            holder.thumbnail.setImageResource(R.drawable.empty_photo_big);
            if (error.networkResponse != null) {
                if (error.networkResponse.statusCode == 403) {
                    // retryCount lives on the adapter and is shared by all rows, so the limit
                    // counts retries across the whole grid: at 29 one more 403 raises it to 30 and
                    // rebinds, and the next 403 shows the error view.
                    if (adapter.retryCount >= 30) {
                        // The error views are looked up through the adapter's activity and kept on
                        // the adapter so the click listener can reach them.
                        adapter.emptyView = (TextView) adapter.activity.findViewById(R.id.emptyView);
                        adapter.retryButton = (LinearLayout) adapter.activity.findViewById(R.id.retryButton);

                        adapter.recyclerView.setVisibility(View.GONE);
                        adapter.emptyView.setVisibility(View.VISIBLE);
                        adapter.emptyView.setText(adapter.activity.getString(R.string.msg_fetch_error));
                        adapter.emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);

                        adapter.retryButton.setVisibility(View.VISIBLE);

                        adapter.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adapter.emptyView.setVisibility(View.GONE);
                                adapter.retryButton.setVisibility(View.GONE);
                                adapter.recyclerView.setVisibility(View.VISIBLE);

                                // The retry only restores visibility and rebinds every row through
                                // the recycler's adapter.
                                adapter.recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        });
                    } else {
                        // Below the limit the count rises by one and every row is rebound.
                        adapter.retryCount = adapter.retryCount + 1;
                        adapter.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
            return;
        }
        // The message depends on whether a network is reachable when the failure arrives.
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
        activity.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The retry reruns the whole loadWallpaper, so a later 403 goes through its
                // fresh-signing branch again.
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
