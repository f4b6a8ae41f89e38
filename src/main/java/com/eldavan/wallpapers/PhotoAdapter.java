/*
 * Binds a mixed list of Wallpaper rows to a RecyclerView, picking a layout from each row's own
 * viewType: a rate-or-update card (0), an album header (1), a photo tile (2) or an ad slot (3).
 * Photo tiles load thumbnails through the shared ImageLoader and retry a 403 with a presigned URL.
 * Those retries are counted in retryCount across all tiles until the activity's error view
 * replaces the list. The favorites header switch schedules or cancels a repeating AlarmManager
 * broadcast to WallpaperChangerReceiver and stores the choice in the default preferences.
 * onCreateViewHolder runs checkRateState for a type-0 row, setting the showRate and showUpdate
 * flags that binding and clicking that card read later.
 */
package com.eldavan.wallpapers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds state that every row shares: the caller's photo and ad lists, one retry counter for all
 * thumbnails, a favorites snapshot and the alarm objects that the header switch rebuilds.
 */
public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = "PhotoAdapter";
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * The constructor replaces this default with the caller's list by reference, so later changes
     * the caller makes to that list are what the adapter reads.
     */
    List<Wallpaper> photos = new ArrayList();
    /**
     * Ad views, indexed by the likes value of ad rows.
     */
    List<Object> adViews;
    /**
     * Set on each tile tap and sent as three separate extras.
     */
    int selectedImageId;
    String photoCount;
    private int imageWidth;
    /**
     * Written only by checkRateState and read when the type-0 card is bound or clicked.
     */
    boolean showRate = false;
    private boolean showUpdate = false;
    /**
     * Label for the stored auto-change period, set on each header bind. A stored period outside 0
     * to 4 leaves it as it was, which is null on the first header bind.
     */
    String autoSummary;
    /**
     * Rebuilt every time the favorites switch changes, so these hold the objects from the latest
     * toggle.
     */
    AlarmManager alarmManager;
    PendingIntent alarmPendingIntent;
    Intent alarmIntent;
    /**
     * The most recently bound thumbnail; each photo bind overwrites it.
     */
    public ImageView lastImageView;
    Activity activity;
    /**
     * Assigned in onAttachedToRecyclerView. The image-retry and click code dereference it, so
     * those paths expect the adapter to be attached.
     */
    RecyclerView recyclerView;
    /**
     * The last ad card and ad view built; each ad bind overwrites them.
     */
    private CardView cardView;
    private AdView adView;
    WallpaperStore autoDb;
    /**
     * Read once in the constructor, so star states follow this snapshot rather than later changes
     * to the store.
     */
    List<Wallpaper> favorites;
    WallpaperStore favoriteStore;
    Boolean isSearch;
    String searchKey, albumId, albumName;
    Integer albumPosition;
    /**
     * One counter for all thumbnails: each 403 from a presigned load adds one, and any
     * first-attempt response resets it to 0.
     */
    Integer retryCount = 0;
    /**
     * Looked up from the activity only when the retry limit is reached.
     */
    TextView emptyView;
    LinearLayout retryButton;

    /**
     * Keeps the caller's list by reference and reads the favorites once, from a WallpaperStore
     * built on the application context.
     */
    public PhotoAdapter(Activity activity, List<Wallpaper> photos, List<Object> adViews, int imageWidth, String albumId, String albumName, Integer albumPosition, Boolean isSearch, String searchKey) {
        this.activity = activity;
        this.photos = photos;
        this.adViews = adViews;
        this.imageWidth = imageWidth;
        this.albumId = albumId;
        this.albumName = albumName;
        this.albumPosition = albumPosition;
        this.isSearch = isSearch;
        this.searchKey = searchKey;
        favoriteStore = new WallpaperStore(activity.getApplicationContext());
        favorites = favoriteStore.getFavorites();
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the retry and click handlers, which change its visibility and read its layout
        // manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        // Counts every row, including the header, ad and rate rows, since they all live in photos.
        return photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind is stored on each Wallpaper, so the caller decides where headers, ads and
        // the rate card appear.
        return photos.get(position).viewType;
    }

    /**
     * Decides which type-0 card to show from a remote setting and the rateSetting preferences.
     * Example: a remote value of 47 gives showUpdate true and showRate false. A value of 46 with
     * donot true and inContentRated false gives showRate true. After the rate card is tapped,
     * inContentRated is true, so showRate becomes false.
     */
    final void checkRateState() {
        SharedPreferences prefs = activity.getSharedPreferences(
                "rateSetting", 0);
        Boolean inContentRated = prefs.getBoolean("inContentRated", false);
        Boolean donotShow = prefs.getBoolean("donot", false);
        // Integer.valueOf throws NumberFormatException if the remote string is not a whole number.
        int minVersion = Integer.valueOf(FirebaseRemoteConfig.a().a("force_update_current_version"));
        showUpdate = minVersion > 46;
        if (minVersion <= 46 && donotShow && !inContentRated) {
            showRate = true;

        } else {
            showRate = false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = null;
        RecyclerView.ViewHolder holder = null;
        if (viewType == 3) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerviewads, null);
            holder = new WallpaperViewHolder(rootView);
        } else if (viewType == 2) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_photo, null);
            holder = new WallpaperViewHolder(rootView);
        } else if (viewType == 1) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerviewheader, null);
            holder = new WallpaperViewHolder(rootView);
        } else if (viewType == 0) {
            // Refreshing the flags here makes the layout match the later bind: a remote value
            // above 46 inflates the update card, otherwise the rate card.
            checkRateState();
            if (showUpdate) {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_app_update, null);
            } else {
                rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_app_rate, null);
            }

            holder = new WallpaperViewHolder(rootView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WallpaperViewHolder holderViewHolder = (WallpaperViewHolder) holder;
        SharedPreferences bannerType = activity.getSharedPreferences(
                "bannerType", 0);
        // With no stored value the default of 1 applies, so ad rows are filled unless another type
        // has been saved.
        int type = bannerType.getInt("type", 1);
        int itemType = getItemViewType(position);
        if (type == 1 && itemType == 3) {
            // Only an empty container is filled, so rebinding a recycled ad holder does not stack
            // a second card.
            if (holderViewHolder.adContainer != null && holderViewHolder.adContainer.getChildCount() <= 0) {
                Wallpaper adRow = photos.get(position);

                if (adViews.size() > 0) {
                    // The ad row's likes value serves as the index into adViews, so it must be a
                    // valid index there.
                    int adIndex = adRow.likes;

                    adView = (AdView) adViews.get(adIndex);

                    AdRequest adRequest = new AdRequest.Builder()

                            .build();
                    adView.loadAd(adRequest);
                    // The card is built only when the ad view already has children; otherwise the
                    // slot stays empty and a later bind tries again.
                    if (adView.getChildCount() > 0) {
                        cardView = new CardView(new ContextThemeWrapper(activity, R.style.CardViewStyle), null, 0);
                        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        adLayoutParams.gravity = Gravity.CENTER;
                        cardView.setLayoutParams(adLayoutParams);

                        cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
                        cardView.setRadius(activity.getResources().getDimension(R.dimen.cardview_radius));
                        // content padding is applied directly on the card's padding rect
                        cardView.d_3.set((int) activity.getResources().getDimension(R.dimen.cardview_padding),
                                (int) activity.getResources().getDimension(R.dimen.cardview_padding),
                                (int) activity.getResources().getDimension(R.dimen.cardview_padding),
                                (int) activity.getResources().getDimension(R.dimen.cardview_padding));
                        CardView.a_4.f(cardView.f);
                        cardView.setPreventCornerOverlap(false);
                        cardView.setUseCompatPadding(true);

                        // A view can have only one parent, so the shared ad view is detached from
                        // its previous card before it moves here; adding it while still attached
                        // would throw IllegalStateException.
                        if (adView.getParent() != null) {
                            ViewGroup mOldAdParent = (ViewGroup) adView.getParent();
                            mOldAdParent.removeView(adView);
                        }
                        cardView.addView(adView);

                        holderViewHolder.adContainer.addView(cardView);

                    }

                }

            }
        } else if (itemType == 2) {

            final Wallpaper photo = photos.get(position);
            // The same thumbUrl is the request address and the key the listeners compare against
            // the thumbnail's tag.
            String url = photo.thumbUrl;

            ImageLoader.ImageListener listener =
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer) {
                            // An answer for a photo the recycled holder no longer shows is dropped
                            if (!url.equals(holderViewHolder.thumbnail.getTag(R.id.thumbnail))) return;
                            // A successful first attempt for any tile resets the shared 403
                            // counter.
                            retryCount = 0;
                            // A response without a bitmap shows the placeholder instead of leaving
                            // the old image in a recycled view.
                            if (imageContainer.bitmap != null) {
                                holderViewHolder.thumbnail.setImageBitmap(imageContainer.bitmap);
                            } else {
                                holderViewHolder.thumbnail.setImageResource(R.drawable.empty_photo_big);
                            }
                        }

                        @Override
                        public void onErrorResponse(ErrorInfo error) {
                            if (!url.equals(holderViewHolder.thumbnail.getTag(R.id.thumbnail))) return;
                            // Every error shows the placeholder, but only an HTTP 403 leads to the
                            // signed retry.
                            holderViewHolder.thumbnail.setImageResource(R.drawable.empty_photo_big);
                            if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                                // access denied: retry with a signed URL
                                String presignedUrl = String.valueOf(CloudStorageApp.createPresignedUrl(url));

                                // String.valueOf turns a null result into the text "null"; spaces
                                // are encoded as %20 before the request.
                                AppController.getInstance().getImageLoader().get(presignedUrl.replace(" ", "%20"), new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(ImageLoader.ImageContainer response) {
                                        // The signed answers are still matched against the
                                        // unsigned url, because the tag holds that and not
                                        // presignedUrl.
                                        if (!url.equals(holderViewHolder.thumbnail.getTag(R.id.thumbnail))) return;
                                        if (response.bitmap != null) {
                                            holderViewHolder.thumbnail.setImageBitmap(response.bitmap);
                                        } else {
                                            holderViewHolder.thumbnail.setImageResource(R.drawable.empty_photo_big);
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(ErrorInfo error) {
                                        if (!url.equals(holderViewHolder.thumbnail.getTag(R.id.thumbnail))) return;
                                        holderViewHolder.thumbnail.setImageResource(R.drawable.empty_photo_big);

                                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                                            // Example: when retryCount is 29, a 403 makes it 30
                                            // and retries once more; the next 403 with 30 hides
                                            // the list and shows the error view instead.
                                            if (retryCount >= 30) {

                                                emptyView = (TextView) activity.findViewById(R.id.emptyView);
                                                retryButton = (LinearLayout) activity.findViewById(R.id.retryButton);

                                                recyclerView.setVisibility(View.GONE);
                                                emptyView.setVisibility(View.VISIBLE);
                                                emptyView.setText(activity.getString(R.string.msg_fetch_error));
                                                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);

                                                retryButton.setVisibility(View.VISIBLE);

                                                retryButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        emptyView.setVisibility(View.GONE);
                                                        retryButton.setVisibility(View.GONE);
                                                        recyclerView.setVisibility(View.VISIBLE);
                                                        recyclerView.getAdapter().a_4.b();
                                                    }
                                                });
                                            } else {
                                                retryCount = retryCount + 1;

                                                recyclerView.getAdapter().a_4.b();
                                            }

                                        }

                                    }

                                });
                            }

                        }


                    };
            lastImageView = holderViewHolder.thumbnail;
            holderViewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Tiles are square, imageWidth by imageWidth pixels.
            holderViewHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth));

            // The thumbnail keeps the URL it now waits for; the listener drops answers for others
            holderViewHolder.thumbnail.setTag(R.id.thumbnail, url);
            // The request starts only after the tag is set, so even an answer delivered during
            // this call passes the stale check.
            AppController.getInstance().getImageLoader().get(url, listener);

            // The transition name and the plain tag share "mImageView_" plus imageId. The keyed
            // R.id.thumbnail tag is stored separately, so all of these coexist on the view.
            ViewCompat.setTransitionName(holderViewHolder.thumbnail, "mImageView_" + String.valueOf(photo.imageId));

            holderViewHolder.thumbnail.setTag("mImageView_" + String.valueOf(photo.imageId));
            holderViewHolder.favImage.setTag("fvrImageView_" + String.valueOf(photo.imageId));
            String fullUrl = photo.fullUrl;
            // Every occurrence of each extension is removed, wherever it appears: "sunset.JPG"
            // shows "sunset", and "a.png.jpg" shows "a".
            holderViewHolder.photoTitle.setText(fullUrl.replace(".jpg", "").replace(".JPG", "").replace(".png", "").replace(".PNG", ""));
            // The star is reset first because holders are recycled and may still show another
            // photo's state.
            holderViewHolder.favImage.setImageResource(R.drawable.star_border_disabled);

            if (favorites != null) {
                if (favorites.size() > 0) {
                    // The query string is cut before comparing. Example: "…/t.jpg?sig=1" is
                    // compared as "…/t.jpg", and the first matching favorite turns the star on and
                    // ends the loop.
                    for (Wallpaper favorite : favorites) {
                        String thumbWithoutParam = photo.thumbUrl;
                        if (photo.thumbUrl.contains("?")) {
                            thumbWithoutParam = photo.thumbUrl.substring(0, photo.thumbUrl.indexOf("?")).trim();
                        }
                        if (favorite.thumbUrl.equals(thumbWithoutParam)) {
                            holderViewHolder.favImage.setImageResource(R.drawable.star_border_enabled);
                            break;
                        } else {
                            holderViewHolder.favImage.setImageResource(R.drawable.star_border_disabled);
                        }
                    }
                }
            }

            // drawableHotspotChanged exists from API 21, so the ripple origin follows the finger
            // only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holderViewHolder.cardView.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        holderViewHolder.cardView.drawableHotspotChanged(event.getX(), event.getY());
                        // Returning false lets the touch continue, so the click listener still
                        // fires.
                        return false;
                    }
                }
                );
            }
            holderViewHolder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int position = holderViewHolder.e();

                    final Intent i = new Intent(v.getContext(), ImageDetailActivity.class);
                    Wallpaper photo = photos.get(position);
                    // The same imageId is sent as "extra_image", "position" and
                    // "extra_starting_item_position".
                    selectedImageId = photo.imageId;
                    i.putExtra("extra_image", selectedImageId);
                    i.putExtra("albumName", albumName);
                    i.putExtra("isSearch", isSearch);
                    i.putExtra("searchKey", searchKey);
                    i.putExtra("Album_Id", albumId);
                    i.putExtra("img_Json", photo.json);
                    i.putExtra("Album_Pos", albumPosition);
                    i.putExtra("numPhotos", photoCount);
                    i.putExtra("position", selectedImageId);
                    i.putExtra("similarDetail", false);
                    i.putExtra("extra_starting_item_position", selectedImageId);
                    // The static flag lets only one detail launch through; further taps do nothing
                    // while it stays true.
                    if (!MainActivity.wasPaused) {
                        MainActivity.wasPaused = true;
                        String transitionName = ViewCompat.o(holderViewHolder.thumbnail);
                        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holderViewHolder.thumbnail, transitionName);

                        final int topVisibleItem;
                        final LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        View topView = layoutManager.findOneVisibleChild(0, layoutManager.n(), true, false);
                        // Each edge is -1 when the layout manager finds no child for it.
                        topVisibleItem = topView == null ? -1 : LinearLayoutManager.b(topView);

                        final int bottomVisibleItem;
                        View bottomView = layoutManager.findOneVisibleChild(layoutManager.n() - 1, -1, true, false);
                        bottomVisibleItem = bottomView == null ? -1 : LinearLayoutManager.b(bottomView);

                        // Example: with items 4 to 11 on screen, a tap on position 7 starts at
                        // once and position 15 takes the scroll path. If both edges are -1, every
                        // position takes the scroll path.
                        if (position >= topVisibleItem && position <= bottomVisibleItem) {
                            ActivityCompat.startActivity(activity,
                                    i, options.a());
                        } else {
                            // scroll the item into view first, then start the transition once idle
                            recyclerView.d(position);
                            recyclerView.a(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                    // Only the idle state starts the activity; dragging and
                                    // settling states are ignored.
                                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        ActivityCompat
                                                .startActivity(
                                                        activity,
                                                        i,
                                                        options.a());
                                        recyclerView
                                                .b(this);
                                    }
                                }
                            });
                        }

                    }
                }
            });


        } else if (itemType == 1) {
            // The header layout may lack this text view, hence the null check.
            if (holderViewHolder.headerText != null) {
                holderViewHolder.headerText.setText(albumName);

            }

            String favString = activity.getString(R.string.nav_drawer_favorites);
            // A three-character "AA-" prefix is stripped; the second test covers the same-looking
            // prefix written with different characters.
            if (favString.startsWith("AA-")) {
                favString = favString.substring(3);
            }
            if (favString.startsWith("АА-")) {
                favString = favString.substring(3);
            }

            SharedPreferences autoPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            Boolean favAutoValue = autoPreferences.getBoolean("pref_key_auto", false);
            SharedPreferences mPrefs = activity.getSharedPreferences(
                    "autoWallpaper", 0);
            // The period defaults to 2. The codes map as 0 to 15 minutes, 1 to half an hour, 2 to
            // an hour, 3 to a day and 4 to a week, both for the label and for the alarm below.
            int period = mPrefs.getInt("period", 2);
            if (period == 0) {
                autoSummary = activity.getString(R.string.pref_summary_auto_timer0);
            } else if (period == 1) {
                autoSummary = activity.getString(R.string.pref_summary_auto_timer1);
            } else if (period == 2) {
                autoSummary = activity.getString(R.string.pref_summary_auto_timer2);
            } else if (period == 3) {
                autoSummary = activity.getString(R.string.pref_summary_auto_timer3);
            } else if (period == 4) {
                autoSummary = activity.getString(R.string.pref_summary_auto_timer4);
            }


            // A fresh store is built here so the switch listener counts the current favorites, not
            // the constructor's snapshot.
            autoDb = new WallpaperStore(activity);
            // albumName must be non-null here. The auto-change controls appear only when the album
            // is the favorites entry.
            if (albumName.equals(favString.trim())) {
                holderViewHolder.favAutoSetting.setVisibility(View.VISIBLE);
                holderViewHolder.favoriteHeaderSwitch.setVisibility(View.VISIBLE);

                if (holderViewHolder.favoriteHeaderSwitch != null) {
                    if (favAutoValue) {
                        holderViewHolder.favoriteHeaderSwitch.setChecked(true);
                        holderViewHolder.favoriteHeaderSwitch.setText("(" + autoSummary + ")");
                    } else {
                        holderViewHolder.favoriteHeaderSwitch.setChecked(false);
                        holderViewHolder.favoriteHeaderSwitch.setText("(" + activity.getString(R.string.pref_summary_auto_off) + ")");
                    }
                }

                holderViewHolder.favoriteHeaderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked == true) {
                            // At least two favorites are needed. With fewer, setChecked(false)
                            // below fires this listener again with false, which runs the off
                            // branch, storing false and cancelling the alarm.
                            if (autoDb.getFavorites().size() > 1) {
                                alarmIntent = new Intent(activity, WallpaperChangerReceiver.class);
                                // Using the same request code 0 and intent each time matches the
                                // earlier PendingIntent, so cancel removes the alarm that is
                                // already scheduled.
                                alarmPendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, 0);
                                alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                                if (alarmManager != null) {
                                    alarmManager.cancel(alarmPendingIntent);
                                }
                                alarmPendingIntent.cancel();
                                alarmPendingIntent = PendingIntent.getBroadcast(activity,
                                        0, alarmIntent, 0);
                                // The immediate broadcast changes the wallpaper once now, and the
                                // repeating alarm first fires one interval later. Example: period
                                // 2 gives a change now, then hourly starting one hour from now.
                                activity.sendBroadcast(alarmIntent);

                                if (period == 0) {
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                                            AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmPendingIntent);
                                } else if (period == 1) {
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                                            AlarmManager.INTERVAL_HALF_HOUR, alarmPendingIntent);
                                } else if (period == 2) {
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                                            AlarmManager.INTERVAL_HOUR, alarmPendingIntent);
                                } else if (period == 3) {
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                                            AlarmManager.INTERVAL_DAY, alarmPendingIntent);
                                } else if (period == 4) {
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY * 7,
                                            AlarmManager.INTERVAL_DAY * 7, alarmPendingIntent);
                                }
                                // With a period outside 0 to 4, no alarm is scheduled, yet the
                                // preference is still stored as true.
                                autoPreferences.edit().putBoolean("pref_key_auto", true).apply();
                                autoPreferences.edit().commit();
                                holderViewHolder.favoriteHeaderSwitch.setText("(" + autoSummary + ")");

                            } else {
                                holderViewHolder.favoriteHeaderSwitch.setChecked(false);

                                String favString = activity.getString(R.string.nav_drawer_favorites);
                                if (favString.startsWith("AA-")) {
                                    favString = favString.substring(3);
                                }
                                if (favString.startsWith("АА-")) {
                                    favString = favString.substring(3);
                                }
                                // The builder gets the stripped favorites label, the star_disabled
                                // drawable, the noWallpaperInFavorites text and an OK handler that
                                // cancels the dialog.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                                alertDialogBuilder.a(favString);
                                alertDialogBuilder.a(R.drawable.star_disabled);
                                alertDialogBuilder.b(activity.getString(R.string.noWallpaperInFavorites));
                                alertDialogBuilder.a(true);
                                alertDialogBuilder.b(activity.getString(R.string.alert_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialogBuilder.b();

                            }
                        } else {
                            // Turning off stores false and cancels both the alarm and the
                            // PendingIntent; the one recreated afterwards is not scheduled.
                            autoPreferences.edit().putBoolean("pref_key_auto", false).apply();
                            autoPreferences.edit().commit();
                            alarmIntent = new Intent(activity, WallpaperChangerReceiver.class);
                            alarmPendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, 0);
                            alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            if (alarmManager != null) {
                                alarmManager.cancel(alarmPendingIntent);
                            }
                            alarmPendingIntent.cancel();
                            alarmPendingIntent = PendingIntent.getBroadcast(activity,
                                    0, alarmIntent
                                    , 0);
                            holderViewHolder.favoriteHeaderSwitch.setText("(" + activity.getString(R.string.pref_summary_auto_off) + ")");
                        }

                    }
                });


                holderViewHolder.favAutoSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Parcelable recyclerViewState;
                        // State from the drawerList's layout manager and the code 15 are passed to
                        // SettingsFragment.newInstance.
                        recyclerViewState = ((RecyclerView) activity.findViewById(R.id.drawerList)).getLayoutManager().e();
                        SettingsFragment favoriteAutoSettingFragment = SettingsFragment.newInstance(15, recyclerViewState);
                        ((FragmentActivity) activity).b().a().a(favoriteAutoSettingFragment).a().c();
                    }
                });
            } else {
                // Non-favorites albums hide both auto-change controls.
                holderViewHolder.favAutoSetting.setVisibility(View.GONE);
                holderViewHolder.favoriteHeaderSwitch.setVisibility(View.GONE);
            }
        } else if (itemType == 0) {
            // The flags are those from the last checkRateState call, made when the holder was
            // created.
            if (showRate || showUpdate) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holderViewHolder.updateCardView.setOnTouchListener(new View.OnTouchListener() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            holderViewHolder.updateCardView.drawableHotspotChanged(event.getX(), event.getY());
                            return false;
                        }
                    }
                    );
                }

                holderViewHolder.updateCardView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flags are checked again at tap time, so preferences changed since
                        // binding are taken into account.
                        checkRateState();
                        if (showRate) {
                            SharedPreferences mPrefs = activity.getSharedPreferences(
                                    "rateSetting", 0);
                            SharedPreferences.Editor mEditor = mPrefs.edit();
                            // The rated marker and 46 are committed synchronously, so the next
                            // checkRateState gives showRate false.
                            mEditor.putBoolean("inContentRated", true);
                            mEditor.putInt("inContentRatingVersion", 46);
                            mEditor.commit();
                            // The no-argument Handler posts to the current thread's looper, and
                            // the card is hidden 3000 ms later.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            holderViewHolder.updateCardView.setVisibility(View.GONE);
                                        }
                                    },
                                    3000);

                        }
                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        // The store opens in its own document task and is not kept in this app's
                        // back history.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            activity.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // If no app handles the market: URI, the same listing opens as an
                            // https web page.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }
                });
            } else {
                // With neither flag set, the type-0 row stays in the list but its card is hidden.
                holderViewHolder.updateCardView.setVisibility(View.GONE);
            }

        }

    }


}
