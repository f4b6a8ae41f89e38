/*
 * Binds a list of Wallpaper items to a RecyclerView grid of square thumbnails and opens
 * ImageDetailActivity when one is tapped. Each bind loads the thumbnail through the app's shared
 * ImageLoader and tags the ImageView with the URL, so that late callbacks for a recycled row are
 * ignored. On a 403 answer it asks CloudStorageApp for a presigned URL and hands the reload to
 * RetryImageListener with the same holder. A tap reads that row's Wallpaper, packs its id, JSON
 * and the album or search context into the intent, and publishes the whole list on
 * AppController.featured before starting the activity.
 */
package com.eldavan.wallpapers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.util.ArrayList;
import java.util.List;

public class SimilarImagesAdapter extends RecyclerView.Adapter {

    private static final String TAG = "SimilarImagesAdapter";
    List<Wallpaper> images = new ArrayList<>();
    Activity activity;
    /**
     * Overwritten on every bind, so it holds the ImageView of the row bound last, not of any
     * particular row.
     */
    public ImageView thumbnail;
    private int thumbSize;
    RecyclerView recyclerView;
    int imageId;
    String albumId;
    private String albumName;
    TextView emptyView;
    LinearLayout retryButton;
    /**
     * A single counter for the whole adapter, so a successful load in any row resets it.
     */
    Integer retryCount = 0;
    private WallpaperStore imageStore;
    private List<Wallpaper> storedImages;
    Boolean isSearch;
    String searchKey;
    Integer albumPos;

    public SimilarImagesAdapter(Activity activity, List<Wallpaper> images, int thumbSize, String albumId, String albumName, Integer albumPos,
                                Boolean isSearch, String searchKey) {
        this.activity = activity;
        // The list is kept by reference, and this same object is later published through
        // AppController.featured.
        this.images = images;
        this.thumbSize = thumbSize;
        this.albumId = albumId;
        this.albumName = albumName;
        this.albumPos = albumPos;
        this.isSearch = isSearch;
        this.searchKey = searchKey;

        this.imageStore = new WallpaperStore(activity.getApplicationContext());
        // Favorites are read only once, when the adapter is built.
        this.storedImages = imageStore.getFavorites();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Only view type 2 gets a holder, inflated from similar_grid_item_photo.
        if (viewType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.similar_grid_item_photo, null);
            holder = new SimilarViewHolder(view);
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final SimilarViewHolder holder = (SimilarViewHolder) viewHolder;

        if (getItemViewType(position) == 2) {

            final String thumbUrl = images.get(position).thumbUrl;
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();

            thumbnail = holder.thumbnail;
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Both sides use thumbSize, so each cell is square, for example 200 by 200 pixels when
            // thumbSize is 200, and CENTER_CROP fills it.
            RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
            holder.thumbnail.setLayoutParams(myParams);

            // The tag names the image this row now wants; an answer for an earlier one is dropped.
            holder.thumbnail.setTag(thumbUrl);
            imageLoader.get(thumbUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response) {
                    if (!thumbUrl.equals(holder.thumbnail.getTag())) {
                        return;
                    }
                    // A bitmap-less success still replaces any earlier image with the
                    // empty_photo_big placeholder.
                    retryCount = 0;
                    if (response.bitmap != null) {
                        holder.thumbnail.setImageBitmap(response.bitmap);
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.empty_photo_big);
                    }
                }

                @Override
                public void onErrorResponse(ErrorInfo error) {
                    if (!thumbUrl.equals(holder.thumbnail.getTag())) {
                        return;
                    }
                    holder.thumbnail.setImageResource(R.drawable.empty_photo_big);
                    // Only a 403 that carries a network response starts a retry; any other error
                    // leaves the placeholder in place.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 403) {
                            // on 403 retry with the URL from CloudStorageApp
                            String url = String.valueOf(CloudStorageApp.createPresignedUrl(thumbUrl));
                            // Spaces are percent-encoded, so "a b.jpg" becomes "a%20b.jpg".
                            url = url.replace(" ", "%20");
                            // The listener gets the original thumbUrl, which is the value stored
                            // in the tag, not the presigned URL.
                            AppController.getInstance().getImageLoader().get(url, new RetryImageListener(SimilarImagesAdapter.this, holder, thumbUrl));
                        }
                    }
                }
            });

            // drawableHotspotChanged only exists from API 21. Returning false leaves the event
            // unconsumed, so the click listener below still fires while the ripple starts at the
            // finger.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.thumbnail.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        holder.thumbnail.drawableHotspotChanged(event.getX(), event.getY());
                        return false;
                    }
                });
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index comes from holder.e() at click time, not from the bind-time
                    // position, and it is used to index images.
                    int pos = holder.e();

                    // launch new activity and pass selected photos position
                    Intent intent = new Intent(v.getContext(), ImageDetailActivity.class);

                    Wallpaper img = images.get(pos);

                    // The same imageId is sent as both extra_image and position.
                    imageId = img.imageId;

                    intent.putExtra("extra_image", imageId);

                    // This sends the similar_images string, not the albumName field given to the
                    // constructor.
                    intent.putExtra("albumName", activity.getString(R.string.similar_images));
                    intent.putExtra("isSearch", isSearch);
                    intent.putExtra("searchKey", searchKey);
                    intent.putExtra("Album_Id", albumId);
                    intent.putExtra("img_Json", img.json);
                    intent.putExtra("Album_Pos", albumPos);
                    // numPhotos is sent as the string "1", not as an int.
                    intent.putExtra("numPhotos", "1");
                    intent.putExtra("position", imageId);
                    intent.putExtra("similarDetail", true);

                    // share the current list through AppController
                    AppController.featured = images;

                    // The static list is set before the start call, and it refers to the same list
                    // object this adapter holds.
                    android.support.v4.app.ActivityCompat.startActivity(activity, intent, null);
                }
            });
        }
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public final int getItemCount() {
        return images.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // The row kind comes from each Wallpaper's own viewType field.
        return images.get(position).viewType;
    }
}
