/*
 * Shows one wallpaper as a page of a detail screen: a square header image, title, owner and
 * license details, tag chips, a favorite button, a grid of randomly picked popular images, and
 * banner ads. newInstance packs every value into the arguments Bundle, and onCreate unpacks it
 * into fields. onCreateView inflates the layout, computes sizes from the screen, and builds the
 * tags and the grid. onActivityCreated then loads the header image, colors the controls from it
 * and wires the click handlers, so it relies on the views bound in onCreateView. The set-wallpaper
 * action downloads a screen-sized copy, writes a scaled JPEG to a cache file and offers it through
 * a chooser, and onResume deletes that file again.
 */
package com.eldavan.wallpapers;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.model.Category;
import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;
import com.eldavan.wallpapers.util.ColumnCounter;
import com.eldavan.wallpapers.util.WallpaperStore;
import com.eldavan.wallpapers.widget.SmoothScrollBehavior;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Instances are expected to come from newInstance, whose Bundle keys are exactly the ones onCreate
 * reads back into the fields below.
 */
public class ImageDetailFragment extends Fragment {

    private static final String logTag = "a";

    ImageView shareIconView;
    TextView photoTitleView;
    TextView setTextView;
    CardView setWallpaperCard;
    ImageView setIconView;
    private ImageView licenceIconView;
    ImageView infoIconView;
    ImageView slideImageView;
    TextView artistTextView;
    TextView artistLinkView;
    private TextView licenseTextView;
    TextView aboutTextView;
    /**
     * Boxed flag from the album_similar argument. When false, the header image gets a tag and a
     * transition name, and each header-load outcome ends by calling startPostponedEnterTransition.
     */
    Boolean isSimilar;
    /**
     * wallpaperBitmap holds the last bitmap returned for the set-wallpaper download, and
     * scaledBitmap holds its resized copy that is written to disk. onDestroy recycles both.
     */
    Bitmap scaledBitmap;
    Bitmap wallpaperBitmap;
    /**
     * Set false right after the set-as chooser is launched, and set true again at the start of
     * each onResume, whose temp-file deletion runs while it is true.
     */
    Boolean cleanupPending = false;
    ProgressDialog progressDialog;
    private String licenseUrl;
    private String fileName;
    private String ownerName;
    private String imageTags;
    private boolean publicDomain;
    private String ownerUrl;
    private String licenseName;
    private int licenseId;
    private String languageFile;
    private LinearLayout bottomAdContainer;
    private RecyclerView gridView;
    private List<Wallpaper> allImages;
    private List<Wallpaper> similarImages;
    /**
     * spanCount and gridItemWidth are computed in onCreateView from the screen width and used to
     * lay out and size the similar-images grid.
     */
    private int spanCount;
    private int gridItemWidth;
    private TextView similarTextView;
    private FlowLayout tagListLayout;
    /**
     * Public list rebuilt from imageTags in each onCreateView. The tag chip click handlers read a
     * chip's name from it by index.
     */
    public List<Category> tags = new ArrayList<>();
    private PreCachingGridLayoutManager layoutManager;
    private SimilarImagesAdapter gridAdapter;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private FloatingActionButton favoriteFab;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private LinearLayout contentLayout;
    /**
     * Source of the screen width and height in pixels. It sizes the header, the grid and the
     * banner, and gives the threshold for showing the FAB.
     */
    private ColumnCounter displayInfo;
    private int screenHeight;
    private int screenWidth;
    /**
     * 1 when the screen is wider than tall, otherwise 2. It multiplies spanCount to give the
     * number of similar images: one row in landscape and two in portrait.
     */
    private int orientation;
    LinearLayout adContainer;
    private int bannerWidth;
    /**
     * Guards the bannerWidth computation in onCreateView so it runs once per configuration.
     * onConfigurationChanged clears it.
     */
    private Boolean bannerWidthComputed = false;
    AdView adView;
    /**
     * Colors taken from the loaded header image, kept as decimal strings of ints and parsed back
     * with Integer.valueOf. They start null, and each is replaced only when its lookup returns a
     * result, so a later load keeps earlier colors for lookups that come back null.
     */
    String swatchColorFirst = null;
    String swatchColorSecond = null;
    String swatchColorThird = null;
    String swatchColorFourth = null;
    String swatchColorFifth = null;
    String swatchColorSixth = null;
    WallpaperStore favoritesStore;
    private List<Wallpaper> favorites;
    /**
     * imageData is the request string for the header image; without its query part it is also the
     * key for favorites. imageJson is requested at screen size for set-wallpaper.
     */
    private String imageData;
    String imageJson;
    private int position;
    /**
     * position is this page's index from pos_pager, and startingPosition is the index from
     * arg_starting_album_image_position. Only the page where the two are equal acts in
     * startPostponedEnterTransition.
     */
    private int nPos;
    private int startingPosition;
    private LinearLayout slideImageLayout;
    private LinearLayout artistLayout;
    private NestedScrollView scrollView;
    private int albumPos;
    private Boolean isSearch;
    private String searchKey;
    private String albumId;
    private String albumTitle;
    private String albumCount;
    /**
     * Read from the bannerType preferences under the key type, default 1. Value 1 loads a
     * fixed-width banner into adContainer, value 2 loads a smart banner into bottomAdContainer,
     * and any other value loads no ad.
     */
    private int bannerType;

    /**
     * Packs the parameters into a Bundle under fixed string keys that onCreate reads back one by
     * one. Renaming a key on one side only makes onCreate fall back to its default (null, 0 or
     * false). count is stored under album_count, and tags is stored as one comma-separated string
     * that onCreateView splits.
     */
    public static ImageDetailFragment newInstance(boolean isSimilar, String albumId, String albumTitle,
                                                  int albumPos, boolean isSearch, String searchKey,
                                                  String count, String imageJson, String imageData,
                                                  String fileName, int pos, int nPos,
                                                  int startingPos, boolean publicDomain,
                                                  String ownerName, String ownerUrl, int licenseId,
                                                  String licenseName, String licenseUrl,
                                                  String tags, String languageFile) {
        final ImageDetailFragment detailFragment = new ImageDetailFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("extra_image_data", imageData);
        bundle.putInt("album_pos", albumPos);
        bundle.putBoolean("album_is_search", isSearch);
        bundle.putString("album_searchkey", searchKey);
        bundle.putBoolean("album_similar", isSimilar);
        bundle.putString("album_id", albumId);
        bundle.putString("album_title", albumTitle);
        bundle.putString("album_count", count);
        bundle.putString("image_json", imageJson);
        bundle.putString("file_name_image", fileName);
        bundle.putInt("pos_pager", pos);
        bundle.putInt("n_pos", nPos);
        bundle.putInt("arg_starting_album_image_position", startingPos);
        bundle.putBoolean("public_Domain", publicDomain);
        bundle.putString("p_Owner", ownerName);
        bundle.putString("Owner_URL", ownerUrl);
        bundle.putInt("license_Id", licenseId);
        bundle.putString("license_Name", licenseName);
        bundle.putString("license_URL", licenseUrl);
        bundle.putString("image_tags", tags);
        bundle.putString("image_languagefile", languageFile);
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    /**
     * Static, so it is shared by all instances. It holds the HTTP status of the last failed
     * signed-URL retry of the header image and is written just before the host activity's
     * showErrorState is called.
     */
    static int errorCode;

    /**
     * Fills a Rect with smallView's hit rectangle, which is in its parent's coordinates, and
     * passes it to bigView.getLocalVisibleRect, returning that call's boolean. getLocalVisibleRect
     * writes bigView's own visible area into the same Rect.
     */
    static boolean isViewVisibleIn(final View smallView, final View bigView) {
        final Rect rect = new Rect();
        smallView.getHitRect(rect);
        return bigView.getLocalVisibleRect(rect);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Fetches the loader again if the field initializer yielded null.
        if (imageLoader == null) {
            imageLoader = AppController.getInstance().getImageLoader();
        }

        if (ImageDetailActivity.class.isInstance(getActivity())) {
            // The callback ignores its argument and compares contentLayout's top, in window
            // coordinates, against a threshold. The threshold is the screen height less 107
            // pixels, or less 107 plus the ad height when adView exists and bannerType is not 1.
            // Example: screen height 1920, bannerType 2 and ad height 150 give 1920 - 257 = 1663,
            // so a content top at y 1500 shows the FAB and one at 1700 hides it.
            appBar.a(new AppBarLayout.c() {
                @Override
                public final void a(final int verticalOffset) {
                    int finalHeight = 0;

                    int heightFAB = displayInfo.getScreenHeight();
                    final int[] location = new int[2];
                    contentLayout.getLocationInWindow(location);

                    if (bannerType == 1 || adView == null) finalHeight = 107;
                    else finalHeight = 107 + adView.getHeight();

                    if (location[1] < heightFAB - finalHeight) {
                        favoriteFab.setVisibility(View.VISIBLE);
                    } else {
                        favoriteFab.setVisibility(View.GONE);
                    }
                }
            });

            // Every tag below appends position, so views of different pages carry distinct tags:
            // for position 3 the app bar gets appbar3 and the FAB gets mFab_3.
            appBar.setTag("appbar" + String.valueOf(position));
            collapsingToolbar.setTag("ToolbarLayout" + String.valueOf(position));
            toolbar.setTag("mToolbar" + String.valueOf(position));
            toolbar.setTitle(albumTitle);
            slideImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Makes the header image a square of screenWidth pixels, matching the app bar height
            // set to screenWidth in onCreateView. On a 1080-pixel-wide screen both are 1080 by
            // 1080.
            slideImageView.setLayoutParams(new CollapsingToolbarLayout.LayoutParams(screenWidth, screenWidth));
            slideImageView.setId(position);
            slideImageLayout.setId(position);
            // The tag and the transition name are the same string, mImageView_ followed by
            // position, and are set only on pages that are not similar-image pages.
            if (isSimilar == false) {
                slideImageView.setTag("mImageView_" + String.valueOf(position));
                ViewCompat.setTransitionName(slideImageView, "mImageView_" + String.valueOf(position));
            }
            favoriteFab.setTag("mFab_" + String.valueOf(position));
            favoriteFab.c();

            // Handles the header load. On success it shows the bitmap and passes it to
            // android.support.v7.d.b.a with a callback that reads six results, stores their a_4
            // values as color strings and recolors the controls. On failure it shows a placeholder
            // and, for HTTP 403 only, retries once with a presigned URL.
            ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response) {
                    // A response with a null bitmap is ignored: the view is left as it is and this
                    // path does not start the transition.
                    if (response.bitmap != null) {
                        slideImageView.setImageBitmap(response.bitmap);

                        android.support.v7.d.b.a(response.bitmap).a(new android.support.v7.d.b.c() {
                            @Override
                            public void a(android.support.v7.d.b palette) {
                                android.support.v7.d.b.d firstSwatch = palette.a(android.support.v7.d.c.b);
                                android.support.v7.d.b.d secondSwatch = palette.a(android.support.v7.d.c.c);
                                android.support.v7.d.b.d thirdSwatch = palette.a(android.support.v7.d.c.a);
                                android.support.v7.d.b.d fourthSwatch = palette.a(android.support.v7.d.c.e);
                                android.support.v7.d.b.d fifthSwatch = palette.a(android.support.v7.d.c.f);
                                android.support.v7.d.b.d sixthSwatch = palette.a(android.support.v7.d.c.d);

                                if (firstSwatch != null) swatchColorFirst = String.valueOf(firstSwatch.a_4);
                                if (secondSwatch != null)
                                    swatchColorSecond = String.valueOf(secondSwatch.a_4);
                                if (thirdSwatch != null) swatchColorThird = String.valueOf(thirdSwatch.a_4);
                                if (fourthSwatch != null)
                                    swatchColorFourth = String.valueOf(fourthSwatch.a_4);
                                if (fifthSwatch != null) swatchColorFifth = String.valueOf(fifthSwatch.a_4);
                                if (sixthSwatch != null) swatchColorSixth = String.valueOf(sixthSwatch.a_4);

                                // The title color comes only from the second lookup.
                                if (swatchColorSecond != null && !swatchColorSecond.equals(""))
                                    photoTitleView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorSecond)));

                                // The share icon, the set-wallpaper card, and its text and icon
                                // all take one color chosen by priority: first, then fifth, then
                                // fourth, then third. If all four are null or empty, nothing here
                                // is recolored. With first null and fifth set, fifth is used even
                                // when fourth is also set.
                                if (swatchColorFirst != null && !swatchColorFirst.equals("")) {

                                    shareIconView.setColorFilter(Integer.valueOf(swatchColorFirst));
                                    setWallpaperCard.setCardBackgroundColor(Integer.valueOf(swatchColorFirst));
                                    setTextView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorFirst)));
                                    setIconView.setColorFilter(Integer.valueOf(swatchColorFirst));

                                } else if (swatchColorFifth != null && !swatchColorFifth.equals("")) {

                                    shareIconView.setColorFilter(Integer.valueOf(swatchColorFifth));
                                    setWallpaperCard.setCardBackgroundColor(Integer.valueOf(swatchColorFifth));
                                    setTextView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorFifth)));
                                    setIconView.setColorFilter(Integer.valueOf(swatchColorFifth));

                                } else if (swatchColorFourth != null && !swatchColorFourth.equals("")) {

                                    shareIconView.setColorFilter(Integer.valueOf(swatchColorFourth));
                                    setWallpaperCard.setCardBackgroundColor(Integer.valueOf(swatchColorFourth));
                                    setTextView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorFourth)));
                                    setIconView.setColorFilter(Integer.valueOf(swatchColorFourth));

                                } else if (swatchColorThird != null && !swatchColorThird.equals("")) {

                                    shareIconView.setColorFilter(Integer.valueOf(swatchColorThird));
                                    setWallpaperCard.setCardBackgroundColor(Integer.valueOf(swatchColorThird));
                                    setTextView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorThird)));
                                    setIconView.setColorFilter(Integer.valueOf(swatchColorThird));
                                }

                                // The artist name and link use the fourth color regardless of the
                                // priority chain above, and the info icon and the about text use
                                // the sixth.
                                if (swatchColorFourth != null && !swatchColorFourth.equals("")) {
                                    artistTextView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorFourth)));
                                    artistLinkView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorFourth)));
                                }
                                if (swatchColorSixth != null && !swatchColorSixth.equals("")) {
                                    infoIconView.setColorFilter(Integer.valueOf(swatchColorSixth));
                                    aboutTextView.setTextColor(ColorStateList.valueOf(Integer.valueOf(swatchColorSixth)));
                                }

                                // Success counterpart of the calls in both error paths, so for
                                // non-similar pages every load that ends in a bitmap or an error
                                // reaches startPostponedEnterTransition.
                                if (isSimilar == false) {
                                    startPostponedEnterTransition();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(ErrorInfo errorInfo) {
                    // The placeholder and the transition start run on every error, before the 403
                    // check. A 403 retry that succeeds later replaces the placeholder and runs the
                    // transition start again through the reused success handler.
                    slideImageView.setImageResource(R.drawable.empty_photo_big);
                    if (isSimilar == false) {
                        startPostponedEnterTransition();
                    }

                    // 403: retry once with a signed URL
                    if (errorInfo.networkResponse != null && errorInfo.networkResponse.statusCode == 403) {

                        // The presigned URL is built from imageData, the same string that was
                        // first requested. String.valueOf turns whatever createPresignedUrl
                        // returns into the request string.
                        String signURL = String.valueOf(CloudStorageApp.createPresignedUrl(imageData));

                        // Keeps a reference to this outer listener, so a successful retry reuses
                        // its whole onResponse handling, including recoloring.
                        final ImageLoader.ImageListener firstListener = this;

                        AppController.getInstance().getImageLoader().get(signURL, new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response) {
                                // same handling as the first attempt
                                firstListener.onResponse(response);
                            }

                            @Override
                            public void onErrorResponse(ErrorInfo errorInfo) {
                                slideImageView.setImageResource(R.drawable.empty_photo_big);
                                if (isSimilar == false) {
                                    startPostponedEnterTransition();
                                }
                                // Only a retry error that carries a network response records its
                                // status in the static errorCode and asks the host, cast to
                                // ImageDetailActivity, to show its error state. An error without
                                // one keeps just the placeholder.
                                if (errorInfo.networkResponse != null) {
                                    errorCode = errorInfo.networkResponse.statusCode;
                                    ((ImageDetailActivity) getActivity()).showErrorState();
                                }
                            }
                        });
                    }
                }
            };

            // Starts the header load at full size. Results arrive through the listener above.
            imageLoader.get(imageData, listener);

            shareIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    // Shares a text recommending the app, with a store link built from the package
                    // name. The chooser is started for a result with request code 101 on this
                    // fragment.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_text) + " " +
                            getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" +
                            getActivity().getApplicationContext().getPackageName());
                    shareIntent.setType("text/plain");
                    startActivityForResult(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)), 101);
                }
            });

            // Strips every .jpg, .JPG, .png and .PNG occurrence, not just a trailing one:
            // sunset.JPG gives sunset and a.png.jpg gives a. Other extensions and mixed cases such
            // as .Jpg stay.
            String photoTitle = fileName.replace(".jpg", "").replace(".JPG", "").replace(".png", "").replace(".PNG", "");

            photoTitleView.setText(photoTitle);

            photoTitleView.setTag("mPhoto" + String.valueOf(position));
            setTextView.setTag("mSetText" + String.valueOf(position));
            setIconView.setTag("mSetIcon" + String.valueOf(position));
            licenceIconView.setTag("mSetLicenceIcon" + String.valueOf(position));

            // One fixed owner name, matched after trimming, shows the app title string instead and
            // hides the link. Any other owner shows the name and a tappable link.
            if (ownerName.trim().equals("ELDAVAN")) {
                artistTextView.setText(getResources().getString(R.string.app_name_title));
                artistLinkView.setVisibility(View.GONE);

            } else {
                artistTextView.setText(ownerName);
                artistLinkView.setVisibility(View.VISIBLE);
                artistLinkView.setText(ownerUrl);
                artistLinkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a browsable view only when the link text is non-empty. It parses
                        // ownerUrl, which is the same value set as that text just above.
                        if (artistLinkView.getText() != null && artistLinkView.getText().length() != 0) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(ownerUrl));
                            startActivity(intent);
                        }
                    }
                });
            }

            setWallpaperCard.setTag("setWallpaper" + String.valueOf(position));

            favoritesStore = new WallpaperStore(getActivity().getApplication());

            favorites = favoritesStore.getFavorites();

            // Sets the initial star from the stored favorites, comparing against the request
            // string without its query, so a.jpg?token=1 becomes a.jpg. Each non-matching entry
            // sets the disabled star and a match sets the enabled one and stops, so the star ends
            // enabled exactly when some thumbUrl matches. With a null or empty list the icon keeps
            // its layout default.
            if (favorites != null && favorites.size() > 0) {
                String imageUrl;
                for (Wallpaper favorite : favorites) {
                    if (imageData.contains("?"))
                        imageUrl = imageData.substring(0, imageData.indexOf("?")).trim();
                    else
                        imageUrl = imageData;

                    if (favorite.thumbUrl.equals(imageUrl)) {
                        favoriteFab.setImageResource(R.drawable.star_enabled);
                        break;
                    } else {
                        favoriteFab.setImageResource(R.drawable.star_disabled);
                    }
                }
            }
        }

        if (licenseId == 0) {
            licenceIconView.setImageResource(R.drawable.ic_copyright);
            licenseTextView.setText(getResources().getString(R.string.copyright));
        }

        if (licenseId == 1) {
            licenceIconView.setImageResource(R.drawable.byncsa);
        }

        if (licenseId == 2) {
            licenceIconView.setImageResource(R.drawable.bync);
        }

        if (licenseId == 3) {
            licenceIconView.setImageResource(R.drawable.byncnd);
        }

        if (licenseId == 4) {
            licenceIconView.setImageResource(R.drawable.by);
        }

        if (licenseId == 5) {
            licenceIconView.setImageResource(R.drawable.bysa);
        }

        if (licenseId == 6) {
            licenceIconView.setImageResource(R.drawable.bynd);
        }

        if (licenseId == 7) {
            licenseTextView.setText(getResources().getString(R.string.publicdomain));
            licenceIconView.setImageResource(R.drawable.zero);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, forwards each touch point to drawableHotspotChanged so the
            // card's drawable hotspot follows the finger. Returning false leaves the event
            // unconsumed, so the click listener still fires.
            setWallpaperCard.setOnTouchListener(new View.OnTouchListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setWallpaperCard.drawableHotspotChanged(event.getX(), event.getY());
                    return false;
                }
            });
        }

        setWallpaperCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both targets use the screen's longer side, so the requested size is square. On a
                // 1080 by 1920 screen both are 1920.
                targetWidth = Math.max(displayInfo.getScreenWidth(), displayInfo.getScreenHeight());
                targetHeight = Math.max(displayInfo.getScreenWidth(), displayInfo.getScreenHeight());

                final ImageLoader imageLoader = AppController.getInstance().getImageLoader();

                // The dialog is dismissed after the chooser is launched, on a write failure, and
                // on every error path below.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();

                ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response) {
                        if (response.bitmap != null) {
                            // Kept in wallpaperBitmap so onDestroy can recycle it.
                            final Bitmap bitmap = response.bitmap;
                            wallpaperBitmap = bitmap;
                            if (targetWidth != 0 && targetHeight != 0) {

                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT
                                );

                                int w, h;

                                // w takes the display's height and h its width. Because both
                                // targets are equal, d equals w, so the size is first w by w, and
                                // if the width is larger it becomes h by h. Portrait 1080 by 1920
                                // gives w 1920 and h 1080, so a 1920 square. Landscape 1920 by
                                // 1080 gives w 1080 and h 1920, so the branch below makes 1920 by
                                // 1920.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    w = size.y;
                                    h = size.x;
                                } else {
                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                    w = display.getHeight();
                                    h = display.getWidth();
                                }

                                double d = (w * ((double) targetWidth)) / ((double) targetHeight);
                                lp.width = (int) Math.floor(d);
                                lp.height = w;

                                if (h > w) {
                                    double d1 = (h * ((double) targetHeight)) / ((double) targetWidth);
                                    lp.width = h;
                                    lp.height = (int) Math.floor(d1);
                                }
                                // Scales with filtering to the computed size. lp only carries the
                                // two numbers and is never attached to a view.
                                scaledBitmap = Bitmap.createScaledBitmap(bitmap, lp.width, lp.height, true);
                                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                intent.setType("image/jpg");
                                // The file name is fixed, so each run deletes any older copy and
                                // writes the same cache file. onResume deletes it again on the
                                // next resume.
                                File file = AppController.getCacheFile(getActivity().getApplicationContext(), "temp");
                                file.mkdirs();
                                file = new File(file, "tmp-wallpaper" + ".jpg");
                                if (file.exists())
                                    file.delete();
                                try (FileOutputStream outs = new FileOutputStream(file)) {
                                    // Compression is at full JPEG quality. A write error shows a
                                    // toast and opens no chooser.
                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outs);
                                    outs.flush();
                                } catch (Exception e) {
                                    progressDialog.dismiss();
                                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(Uri.parse("file://" + file.toString()), "image/jpg");
                                intent.putExtra("mimeType", "image/jpg");
                                getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.set_as)), 102);
                                cleanupPending = false;
                                // Adjusts counterValue in the interstitialCount preferences. A
                                // stored value above 3 is cleared and replaced by 7, so 5 becomes
                                // 7. A missing value, read as 1, or a value of 2 is left
                                // untouched.
                                SharedPreferences preferences = getContext().getSharedPreferences("interstitialCount", Context.MODE_PRIVATE);
                                int count = preferences.getInt("counterValue", 1);
                                if (count > 3) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.clear();
                                    editor.putInt("counterValue", 7);
                                    editor.commit();
                                }
                            }
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorInfo errorInfo) {
                        // Handling depends on the response. A 403 retries once with a presigned
                        // URL built from imageJson at the same target size. Another status shows
                        // the fetch-error toast, and an error without a network response shows the
                        // retrieving-error toast.
                        if (errorInfo.networkResponse != null) {
                            if (errorInfo.networkResponse.statusCode == 403) {

                                String signURL = String.valueOf(CloudStorageApp.createPresignedUrl(imageJson));

                                AppController.getInstance().getImageLoader().get(signURL, new ImageLoader.ImageListener() {
                                    @Override
                                    public void onResponse(ImageLoader.ImageContainer response) {
                                        // The retry's success path repeats the scaling, writing,
                                        // chooser and counter steps of the first attempt, so a
                                        // change to one copy needs the same change in the other.
                                        if (response.bitmap != null) {
                                            final Bitmap bitmap = response.bitmap;
                                            wallpaperBitmap = bitmap;
                                            if (targetWidth != 0 && targetHeight != 0) {

                                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.MATCH_PARENT
                                                );

                                                int w, h;

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                    Point size = new Point();
                                                    display.getSize(size);
                                                    w = size.y;
                                                    h = size.x;
                                                } else {
                                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                    w = display.getHeight();
                                                    h = display.getWidth();
                                                }

                                                double d = (w * ((double) targetWidth)) / ((double) targetHeight);
                                                lp.width = (int) Math.floor(d);
                                                lp.height = w;

                                                if (h > w) {
                                                    double d1 = (h * ((double) targetHeight)) / ((double) targetWidth);
                                                    lp.width = h;
                                                    lp.height = (int) Math.floor(d1);
                                                }
                                                scaledBitmap = Bitmap.createScaledBitmap(bitmap, lp.width, lp.height, true);
                                                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                intent.setType("image/jpg");
                                                File file = AppController.getCacheFile(getActivity().getApplicationContext(), "temp");
                                                file.mkdirs();
                                                file = new File(file, "tmp-wallpaper" + ".jpg");
                                                if (file.exists())
                                                    file.delete();
                                                try (FileOutputStream outs = new FileOutputStream(file)) {
                                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outs);
                                                    outs.flush();
                                                } catch (Exception e) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                intent.setDataAndType(Uri.parse("file://" + file.toString()), "image/jpg");
                                                intent.putExtra("mimeType", "image/jpg");
                                                getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.set_as)), 102);
                                                cleanupPending = false;
                                                SharedPreferences preferences = getContext().getSharedPreferences("interstitialCount", Context.MODE_PRIVATE);
                                                int count = preferences.getInt("counterValue", 1);
                                                if (count > 3) {
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.clear();
                                                    editor.putInt("counterValue", 7);
                                                    editor.commit();
                                                }
                                            }
                                            progressDialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(ErrorInfo errorInfo) {
                                        // A failed retry shows the fetch-error toast whatever its
                                        // status.
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_fetch_error), Toast.LENGTH_LONG).show();
                                    }
                                }, targetWidth, targetHeight);
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_fetch_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_retrieving_error), Toast.LENGTH_LONG).show();
                        }
                    }
                };

                // Requests imageJson, not the imageData used for the header, at the square target
                // size.
                imageLoader.get(imageJson, imageListener, targetWidth, targetHeight);

            }
        });

        // The info icon and the about text toggle the same artist section. isShown also requires
        // every ancestor to be visible, so while an ancestor is hidden a tap sets the section
        // visible.
        infoIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (artistLayout.isShown()) {
                    artistLayout.setVisibility(View.GONE);
                } else {
                    artistLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        aboutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (artistLayout.isShown()) {
                    artistLayout.setVisibility(View.GONE);
                } else {
                    artistLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        licenseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ids above 0 open a license page. For language tr or ru the deed suffix is
                // appended directly to licenseUrl, so a licenseUrl ending in a slash gets deed.tr
                // or deed.ru as its last path part.
                if (licenseId > 0) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    String licUrl = licenseUrl;
                    if (ServerConfig.language.equals("tr"))
                        licUrl = licenseUrl + "deed.tr";
                    else if (ServerConfig.language.equals("ru"))
                        licUrl = licenseUrl + "deed.ru";
                    intent.setData(Uri.parse(licUrl));
                    startActivity(intent);
                }
            }
        });

        favoriteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles this image in the stored favorites, matched by thumbUrl against the
                // request string without its query. favoriteIndex counts entries up to and
                // including the match, so a match in the third entry leaves it at 2. That index is
                // then removed from a freshly read list, which is saved.
                Boolean exist = false;

                // Sets the static refreshPending flag of WallpaperListFragment on every tap,
                // whether the image is added or removed.
                WallpaperListFragment.refreshPending = true;

                favoritesStore = new WallpaperStore(getActivity());

                String imageUrl;
                if (imageData.contains("?"))
                    imageUrl = imageData.substring(0, imageData.indexOf("?")).trim();
                else
                    imageUrl = imageData;

                // The new entry carries the stripped request string and this page's metadata. The
                // numbers and the null after languageFile are fixed values.
                Wallpaper wallpaperNew = new Wallpaper(imageJson, imageUrl, fileName, 0, publicDomain, ownerName, ownerUrl, licenseId, licenseName, licenseUrl, imageTags, languageFile, 2, 0, null);

                favoriteIndex = -1;

                List<Wallpaper> favorites = favoritesStore.getFavorites();

                if (favorites != null) {
                    for (Wallpaper wallpaper : favorites) {
                        favoriteIndex++;

                        if (wallpaper.thumbUrl.equals(wallpaperNew.thumbUrl)) {
                            exist = true;

                            break;
                        }
                    }
                }

                if (exist) {
                    List<Wallpaper> storedFavorites = favoritesStore.getFavorites();
                    if (storedFavorites != null) {
                        storedFavorites.remove(favoriteIndex);
                        favoritesStore.saveFavorites(storedFavorites);
                    }
                    favoriteFab.setImageResource(R.drawable.star_disabled);

                } else {
                    // A store that returns null starts a new list, so the first favorite is saved
                    // as a one-item list.
                    List<Wallpaper> storedFavorites = favoritesStore.getFavorites();
                    if (storedFavorites == null) {
                        storedFavorites = new ArrayList<>();
                    }
                    storedFavorites.add(wallpaperNew);
                    favoritesStore.saveFavorites(storedFavorites);
                    favoriteFab.setImageResource(R.drawable.star_enabled);
                }
                favoriteFab.c();
                favoriteFab.b();
            }
        });


        // If the host activity implements OnClickListener, taps on the header container go to it.
        if (View.OnClickListener.class.isInstance(getActivity())) {
            slideImageLayout.setOnClickListener((View.OnClickListener) getActivity());
        }

        // Loads a banner of bannerWidth dp by 90 and shows it in adContainer only once it loads,
        // replacing any earlier child. On failure a new view 50 high is built and tried once more,
        // and a second failure is ignored.
        if (bannerType == 1) {

            int adWidth = bannerWidth;

            adView = new AdView(getContext());
            adView.setAdSize(new AdSize(adWidth, 90));
            adView.setAdUnitId(getString(R.string.detail_banner_ad_unit_id));

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {

                    adContainer.removeAllViews();
                    adContainer.addView(adView);

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                    adView = new AdView(getContext());
                    adView.setAdSize(new AdSize(adWidth, 50));
                    adView.setAdUnitId(getString(R.string.detail_banner_ad_unit_id));

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);

                    adView.setAdListener(new AdListener() {

                        @Override
                        public void onAdLoaded() {

                            adContainer.removeAllViews();
                            adContainer.addView(adView);

                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }

                    });
                }
            });
        }

        // Uses a smart banner and a different ad unit, placed in bottomAdContainer once loaded. A
        // failed load leaves the container as it was.
        if (bannerType == 2) {

            adView = new AdView(getContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.detail_bottom_banner_ad_unit_id));

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {

                    bottomAdContainer.removeAllViews();
                    bottomAdContainer.addView(adView);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the flag makes the next onCreateView compute bannerWidth from the new screen
        // width.
        bannerWidthComputed = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value falls back to false, 0, an empty string or null when there are no arguments.
        // The key strings must match those written in newInstance.
        isSearch = getArguments() != null ? getArguments().getBoolean("album_is_search") : false;
        searchKey = getArguments() != null ? getArguments().getString("album_searchkey") : "";
        isSimilar = getArguments() != null ? getArguments().getBoolean("album_similar") : false;
        albumPos = getArguments() != null ? getArguments().getInt("album_pos") : 0;
        albumId = getArguments() != null ? getArguments().getString("album_id") : null;
        albumTitle = getArguments() != null ? getArguments().getString("album_title") : null;
        albumCount = getArguments() != null ? getArguments().getString("album_count") : null;
        imageJson = getArguments() != null ? getArguments().getString("image_json") : null;
        imageData = getArguments() != null ? getArguments().getString("extra_image_data") : null;
        fileName = getArguments() != null ? getArguments().getString("file_name_image") : null;
        position = getArguments() != null ? getArguments().getInt("pos_pager") : 0;
        nPos = getArguments() != null ? getArguments().getInt("n_pos") : 0;
        startingPosition = getArguments().getInt("arg_starting_album_image_position");
        publicDomain = getArguments() != null ? getArguments().getBoolean("public_Domain") : false;
        ownerName = getArguments() != null ? getArguments().getString("p_Owner") : null;
        ownerUrl = getArguments() != null ? getArguments().getString("Owner_URL") : null;
        licenseId = getArguments() != null ? getArguments().getInt("license_Id") : 0;
        licenseName = getArguments() != null ? getArguments().getString("license_Name") : null;
        licenseUrl = getArguments() != null ? getArguments().getString("license_URL") : null;
        imageTags = getArguments() != null ? getArguments().getString("image_tags") : null;
        languageFile = getArguments() != null ? getArguments().getString("image_languagefile") : null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the page, reads the banner type, derives screen-based sizes, binds the view
        // fields that onActivityCreated uses, builds one chip per tag and fills the similar-images
        // grid.
        final View view = inflater.inflate(R.layout.activity_detail, container, false);

        SharedPreferences preferences = getContext().getSharedPreferences("bannerType", Context.MODE_PRIVATE);
        bannerType = preferences.getInt("type", 1);

        adContainer = (LinearLayout) view.findViewById(R.id.adView);
        bottomAdContainer = (LinearLayout) view.findViewById(R.id.detail_banner_adView);

        displayInfo = new ColumnCounter(getActivity());
        screenWidth = displayInfo.getScreenWidth();
        screenHeight = displayInfo.getScreenHeight();

        // Example: 1080 by 1920 gives 2 (portrait) and 1920 by 1080 gives 1.
        if (screenWidth > screenHeight)
            orientation = 1;
        else
            orientation = 2;

        // bannerWidth is the screen width less a 32 dp margin, converted to dp. With 1080 pixels
        // and density 3, the margin is 96 pixels and the width is (1080 - 96) / 3 = 328 dp.
        if (!bannerWidthComputed) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float density = displayMetrics.density;
            float extraSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
            bannerWidth = (int) ((screenWidth - extraSpace) / density);
            bannerWidthComputed = true;
        }

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).a(toolbar);
        ((AppCompatActivity) getActivity()).d().a().a(true);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.a();

        appBar = (AppBarLayout) view.findViewById(R.id.appbar);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        // Makes the app bar as tall as the screen is wide, giving a square header.
        params.height = this.screenWidth;

        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        contentLayout = (LinearLayout) view.findViewById(R.id.content);
        // The empty listener makes the content area clickable, so it consumes taps itself. The
        // same holds for tagListLayout below.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();

        // Sets SmoothScrollBehavior on the same LayoutParams object whose height was set above.
        layoutParams.setBehavior(new SmoothScrollBehavior());

        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);
        slideImageView = (ImageView) view.findViewById(R.id.slideimage);
        slideImageLayout = (LinearLayout) view.findViewById(R.id.slideimageL);
        shareIconView = (ImageView) view.findViewById(R.id.shareIcon);
        photoTitleView = (TextView) view.findViewById(R.id.phototitle1);
        setTextView = (TextView) view.findViewById(R.id.setText);
        setIconView = (ImageView) view.findViewById(R.id.setIcon);
        licenceIconView = (ImageView) view.findViewById(R.id.setLicenceIcon);
        infoIconView = (ImageView) view.findViewById(R.id.setInfoIcon);
        licenseTextView = (TextView) view.findViewById(R.id.license);
        aboutTextView = (TextView) view.findViewById(R.id.about);
        artistTextView = (TextView) view.findViewById(R.id.artist);
        artistLinkView = (TextView) view.findViewById(R.id.artistLink);
        artistLayout = (LinearLayout) view.findViewById(R.id.parent_artist);
        setWallpaperCard = (CardView) view.findViewById(R.id.llSetWallpaper);

        tagListLayout = (FlowLayout) view.findViewById(R.id.taglistLayout);

        tagListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
            }
        });

        // imageTags must not be null here. Tags are split on commas and trimmed at both ends, so "
        // sea, sky " gives "sea" and "sky". An empty piece between two commas becomes an empty
        // tag, while trailing empty pieces are dropped by split. A recreated view starts the list
        // anew.
        tags.clear();
        if (!imageTags.equals("")) {
            String[] curTags = imageTags.split(",");
            int tagsCount = curTags.length;

            for (int countId = 0; countId < tagsCount; countId++) {
                String tagName = curTags[countId].replaceAll("^\\s+", "");
                tagName = tagName.replaceAll("\\s+$", "");
                Category category = new Category(tagName);
                tags.add(category);
            }
        }

        // Each tag gets its own horizontal LinearLayout wrapping a frame that holds the inflated
        // text view, so the FlowLayout receives one child per tag. Text view ids are 1-based, so
        // the third tag gets id 3.
        for (int lineCount = 0; lineCount < tags.size(); lineCount++) {
            Context context = getContext();
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            if (lineCount < tags.size())
                linearLayout.setPadding(0, 16, 16, 0);

            TextView txtView = (TextView) inflater.inflate(R.layout.tags_button, container, false);
            txtView.setId(lineCount + 1);
            txtView.setText(tags.get(lineCount).name);
            final FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.tags_frame, container, false);
            frame.addView(txtView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                frame.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        frame.drawableHotspotChanged(event.getX(), event.getY());
                        return false;
                    }
                });
            }
            // Copy of the loop index captured by the listener. A tap opens MainActivity as a
            // search, sending the tag's name as both search and languageKeyName, together with
            // albumId.
            final int tagIndex = lineCount;
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    Intent intent = new Intent(v.getContext(), MainActivity.class);
                    intent.putExtra("isSearch", true);
                    intent.putExtra("albumId", albumId);
                    String tagName = tags.get(tagIndex).name;
                    String tagLang = tags.get(tagIndex).name;
                    intent.putExtra("search", tagName);
                    intent.putExtra("languageKeyName", tagLang);
                    v.getContext().startActivity(intent);
                }
            });

            linearLayout.addView(frame);
            tagListLayout.addView(linearLayout);
        }

        favoriteFab = (FloatingActionButton) view.findViewById(R.id.fab);
        gridView = (RecyclerView) view.findViewById(R.id.detail_grid_view);
        similarTextView = (TextView) view.findViewById(R.id.similarText);

        // Example: with density 3, px100 is 300 and gapPx is 12. A 1080-pixel width gives
        // spanCount 1080 / 300 = 3, plus 1, so 4.
        float gapPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float px100 = getResources().getDisplayMetrics().density * 100;

        spanCount = (int) ((displayInfo.getScreenWidth()) / px100) + 1;

        // A screen narrower than 100 dp gives 1, which is raised to 2. The +1 above keeps the
        // value from being 0.
        if (spanCount == 0 || spanCount == 1) spanCount = 2;

        // Subtracts spanCount + 1 gaps and splits the rest: (1080 - 12 * 5) / 4 = 255 pixels per
        // item.
        gridItemWidth = (int) (((displayInfo.getScreenWidth()) - gapPx * (spanCount + 1)) / spanCount);

        // Passes twice the screen height to PreCachingGridLayoutManager as its second argument.
        int extraLayoutSpace = displayInfo.getScreenHeight() * 2;
        layoutManager = new PreCachingGridLayoutManager(spanCount, extraLayoutSpace);

        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(layoutManager);

        // The grid needs at least two popular images. Otherwise the heading is hidden and the grid
        // gets no adapter.
        if (AppController.popular != null && AppController.popular.size() > 1) {

            similarTextView.setVisibility(View.VISIBLE);
            Random similarRandom = new Random();
            allImages = AppController.popular;

            similarImages = new ArrayList<>();

            // Picks spanCount times orientation images at random with replacement, so duplicates
            // are possible; a 4-column portrait screen picks 8. Each pick's imageId is set to its
            // slot on the object shared with AppController.popular, so an image picked at slots 1
            // and 5 ends with 5.
            int countWallpapers = spanCount * orientation;

            for (int i = 0; i < countWallpapers; i++) {
                int randomIndex = similarRandom.nextInt(allImages.size());
                similarImages.add(allImages.get(randomIndex));
                similarImages.get(i).imageId = i;
            }
            gridAdapter = new SimilarImagesAdapter(getActivity(), similarImages, gridItemWidth, albumId, albumTitle, albumPos, isSearch, searchKey);
            gridView.setAdapter(gridAdapter);

        } else
            similarTextView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Shared by the set-wallpaper click handler and its loader callbacks. Both are set to the same
     * value, the screen's longer side, before each request.
     */
    int targetWidth;
    int targetHeight;
    /**
     * Index found by the last favorite toggle, -1 before a lookup. When nothing matches, the loop
     * leaves it at the list size minus one, but that value is used only when a match exists.
     */
    public int favoriteIndex = -1;

    @Override
    public void onDestroy() {
        // Clears the header drawable, then recycles the set-wallpaper bitmaps that exist, before
        // the superclass teardown.
        if (slideImageView != null) {
            slideImageView.setImageDrawable(null);
        }

        if (wallpaperBitmap != null) {
            wallpaperBitmap.recycle();
        }

        if (scaledBitmap != null) {
            scaledBitmap.recycle();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Marks the temp file for cleanup, then deletes tmp-wallpaper.jpg from the temp cache
        // folder, creating the folder if needed. Because the flag is set just before the check,
        // the deletion runs on every resume, including the one after returning from the set-as
        // chooser.
        cleanupPending = true;

        if (cleanupPending == true) {
            File file = AppController.getCacheFile(getActivity().getApplicationContext(), "temp");
            file.mkdirs();
            file = new File(file, "tmp-wallpaper" + ".jpg");
            if (file.exists())
                file.delete();
        }

    }

    @Override
    public void startPostponedEnterTransition() {

        if (position == startingPosition) {
            slideImageView.getViewTreeObserver().
                    addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    slideImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                                    ActivityCompat.c(getActivity());
                                    return true;
                                }
                            });
        }
    }
}
