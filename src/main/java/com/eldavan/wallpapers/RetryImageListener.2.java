package com.eldavan.wallpapers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;

/**
 * Handles the retry made with the presigned URL. Each further 403 rebinds the whole grid until the
 * shared counter reaches 30. After that it swaps the grid for an error view with a retry button.
 */
final class RetryImageListener implements ImageLoader.ImageListener {
    final SimilarImagesAdapter adapter;
    final SimilarViewHolder holder;

    RetryImageListener(SimilarImagesAdapter adapter, SimilarViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response) {
        if (response.bitmap != null) {
            holder.thumbnail.setImageBitmap(response.bitmap);
        } else {
            holder.thumbnail.setImageResource(R.drawable.empty_photo_big);
        }
    }

    @Override
    public void onErrorResponse(ErrorInfo error) {
        holder.thumbnail.setImageResource(R.drawable.empty_photo_big);
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 403) {
                // The limit of 30 counts retries from all rows together, because retryCount lives
                // on the adapter.
                if (adapter.retryCount >= 30) {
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

                            // retryCount is not reset here, so the next 403 after a tap shows the
                            // error view again at once, unless a success has reset it first.
                            adapter.recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });
                } else {
                    adapter.retryCount = adapter.retryCount + 1;
                    // notifyDataSetChanged rebinds every row, so all thumbnails are requested
                    // again, not just the one that failed.
                    adapter.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }
}
