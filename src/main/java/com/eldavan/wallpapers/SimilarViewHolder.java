/*
 * Holds the single similar_thumbnail ImageView that SimilarImagesAdapter sizes, fills and listens
 * on for each row.
 */
package com.eldavan.wallpapers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

public final class SimilarViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumbnail;

    public SimilarViewHolder(View view) {
        super(view);
        thumbnail = (ImageView) view.findViewById(R.id.similar_thumbnail);
    }
}
