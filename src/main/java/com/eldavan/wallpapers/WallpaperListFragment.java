/*
 * Shows one screen of wallpaper thumbnails in a grid. The screen is either the favorites read from
 * a local store, or the "New" list, a tag search or one album, which WallpaperLoadTask lists from
 * an S3 bucket. onCreate turns the arguments into screen fields. onCreateView builds the grid and
 * either restores an album from a JSON cache or starts the task, and onPostExecute moves the
 * listing into the shared wallpapers list. That list mixes photo rows with an optional rate card,
 * a header and banner rows, and every rebuild path inserts these the same way, with adViews
 * holding one AdView per banner row. onResume publishes the photo rows to AppController.
 */
package com.eldavan.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.model.Tag;
import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.util.ColumnCounter;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Kept across configuration changes by setRetainInstance in onCreate. Its fields, wallpapers and
 * cacheHit among them, therefore outlive a recreated view, and onCreateView can show a finished
 * listing again instead of starting the task.
 */
public class WallpaperListFragment extends Fragment {

    private static final String TAG = "WallpaperListFragment";

    /**
     * albumCacheKey names this album's JSON entry in the contentAlbumList preferences and is also
     * the token written into the content version record. contentCacheKey is the version key built
     * by the task. thumbPathPrefix is the path string the photo listing uses: the album id for
     * albums, or "thumbnails/" for search and New.
     */
    private String albumId, albumKey, albumTitle, albumCacheKey, thumbPathPrefix = "",
            contentCacheKey, currentFileKey, languageKey, searchKey, contentLanguage, tagLabels,
            itemCountLabel, photosLabel;
    /**
     * albumPos selects the screen: 0 is favorites, 1 is New, above 1 is an album, and onCreate
     * stores -1 for a search. It is an Integer compared with ints, so it has to be set before
     * onCreateView unboxes it.
     */
    private Integer albumPos;
    private Boolean autoLanguage, searchMode;
    /**
     * Read by the pre-draw listeners in onResume: when true, the grid calls d(scrollTarget) once
     * and the flag goes back to false. It is static and so shared by all instances, and onCreate
     * resets it for each new one.
     */
    public static Boolean scrollPending;
    public static int scrollTarget;
    /**
     * itemWidth is the pixel width of one grid cell from configureGrid. adWidth and adHeight are
     * the in-list banner size in dp, and adInterval is the number of rows between banners.
     * bannerType comes from preferences: 1 inserts banner rows into the list, 2 shows one banner
     * at the bottom, and any other value shows neither.
     */
    private int itemCounter, spanCount, itemWidth, screenHeight, adWidth, adHeight, adInterval, bannerType;

    // Scroll states of the drawer list and of this grid
    private Parcelable gridScrollState, scrollState;
    /**
     * Assigned only in onCreateView for albums outside search, which is also the only case in
     * which onPostExecute writes the list back to it.
     */
    private SharedPreferences albumCache;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Replaced in onCreateView and again in onConfigurationChanged, each time with a new span
     * lookup that reads the adapter field.
     */
    private PreCachingGridLayoutManager layoutManager;

    /**
     * Rows in the order the adapter shows them. Photo rows (view type 2) can be preceded by a rate
     * card (0) and a header (1), and banner rows (3) are placed every adInterval rows. Paths that
     * point this field at another list also build a new adapter, while onPostExecute clears and
     * refills the same object.
     */
    private List<Wallpaper> wallpapers = new ArrayList<>();
    /**
     * One AdView per banner row, in insertion order. Each banner row is built with the bannerIndex
     * that matches its AdView's position here, so the two lists are cleared and refilled together.
     */
    private List<Object> adViews = new ArrayList<>();
    private ArrayList<Tag> categories = new ArrayList<>();

    // Loader and retry layout
    LinearLayout loaderLayout, retryButton;
    ProgressBar loadingBar;
    ImageView loaderLogo;
    TextView emptyText;
    /**
     * Used only when bannerType is 2. It is put into bottomAdContainer only once its ad has
     * loaded, and onConfigurationChanged replaces it with a new one.
     */
    private AdView bottomAdView;
    private LinearLayout bottomAdContainer;

    // To avoid async task re-execution
    private boolean cacheHit = false, cacheLoaded = false, showRateCard = false,
            pendingReload = false;
    /**
     * Checked in onResume. When set, the favorites screen rebuilds its rows from the store, and
     * any other screen reloads adapter.favorites and calls adapter.d for each position; then the
     * flag is cleared. It is static, so one flag serves all instances.
     */
    public static boolean refreshPending;

    // Favorites database and screen size helper
    private WallpaperStore favoritesStore;
    /**
     * Gives the screen width and height used for the column count, the cell width, the banner size
     * and the pre-cache distance.
     */
    private ColumnCounter screenSize;

    // Result state of the loader task
    int loadState;
    /**
     * Values of loadState. LOAD_INIT is the start value and is set again before a retry.
     * LOAD_FAILED follows an AmazonServiceException and LOAD_NO_CONNECTION an
     * AmazonClientException in doInBackground, and onPostExecute shows an error screen for either
     * of these two.
     */
    private static final int LOAD_INIT = 0;
    private static final int LOAD_FAILED = 1;
    private static final int LOAD_NO_CONNECTION = 2;

    /**
     * Packs the arguments that onCreate reads. isSearch and albumPos are boxed types that
     * putBoolean and putInt unbox, so passing null for either throws NullPointerException.
     * menuGridScroll carries the drawer list's scroll state, which onResume restores for album
     * screens.
     */
    public static WallpaperListFragment newInstance(
            Boolean isSearch, String searchKey, String languageKeyName, String albumId,
            String albumTitle, Integer albumPos, Parcelable gridScrollState) {
        WallpaperListFragment f = new WallpaperListFragment();
        Bundle b = new Bundle();
        b.putBoolean("isSearch", isSearch);
        b.putString("searchKey", searchKey);
        b.putString("languageKeyName", languageKeyName);
        b.putString("albumId", albumId);
        b.putString("albumTitle", albumTitle);
        b.putInt("albumPos", albumPos);
        b.putParcelable("menuGridScroll", gridScrollState);
        f.setArguments(b);
        return f;
    }

    // Initialize RecyclerView plus items
    public RecyclerView gridView;
    /**
     * Rebuilt whenever wallpapers points at a new list or the layout changes. The span lookup
     * reads this field at call time, so it always asks the adapter that is current.
     */
    private PhotoAdapter adapter;

    /**
     * Works in a fixed order: banner size, rate card decision, bottom banner, view lookups, empty
     * text, configureGrid, then the row list. configureGrid has to come before the rows are built,
     * because spanCount sets adInterval for the banners and itemWidth goes to the adapter. When
     * cacheHit is already true from an earlier load in this retained instance, the list is neither
     * cleared nor loaded again, and the existing rows show at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (ServerConfig.s3Client == null) {
            CloudStorageApp.configureRegion(getContext());
        }
        View view = inflater.inflate(R.layout.recyclerviewgrid, container, false);
        // Banner size from the screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int gridPadding = (int) (getContext().getResources().getDimension(R.dimen.minus_grid_padding));
        // Banner size in dp. Example: a 1080 by 1920 pixel portrait screen at density 3 gives a
        // height of 640 and a width a little under 360, so adHeight stays 250. In landscape the
        // width passes the height and adHeight becomes 90.
        adWidth = (int) ((screenSize.getScreenWidth() - gridPadding) / density);
        screenHeight = (int) ((screenSize.getScreenHeight()) / density);
        adHeight = 250;
        if (adWidth > screenHeight) {
            adHeight = 90;
        }

        // Rate banner placer
        int rateFromBackend = Integer.valueOf(FirebaseRemoteConfig.getInstance().getString("force_update_current_version"));
        int rateOnThisBuild = 46;
        if (rateFromBackend > rateOnThisBuild) {
            showRateCard = true;
        } else {
            SharedPreferences pref = getContext().getSharedPreferences("rateSetting", Context.MODE_PRIVATE);
            Boolean donot = pref.getBoolean("donot", false);
            Integer inContentImpr = pref.getInt("inContentImpr", 1);
            Boolean inContentRated = pref.getBoolean("inContentRated", false);
            if (donot && !inContentRated && inContentImpr >= 10) {
                showRateCard = true;
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("inContentImpr", 1);
                editor.commit();
            } else if (donot && !inContentRated && inContentImpr < 10) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("inContentImpr", inContentImpr + 1);
                editor.commit();
            }
        }

        // VIP Banner placer bottom of page
        SharedPreferences bannerPrefs = getContext().getSharedPreferences("bannerType", Context.MODE_PRIVATE);
        bannerType = bannerPrefs.getInt("type", 1); // in-list banner type
        if (bannerType == 2) {
            bottomAdContainer = (LinearLayout) view.findViewById(R.id.banner_adView);
            bottomAdView = new AdView(getContext());
            bottomAdView.setAdSize(AdSize.SMART_BANNER);
            bottomAdView.setAdUnitId(getString(R.string.bottom_banner_ad_unit_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            bottomAdView.loadAd(adRequest);
            // The banner enters the container only from onAdLoaded. removeAllViews runs first, so
            // the container holds a single copy if the listener fires again.
            bottomAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bottomAdContainer.removeAllViews();
                    bottomAdContainer.addView(bottomAdView);
                }
            });
        }

        gridView = (RecyclerView) view.findViewById(R.id.grid_view);
        loaderLayout = (LinearLayout) view.findViewById(R.id.loaderLinear);
        loaderLogo = (ImageView) view.findViewById(R.id.loaderegologo);
        loaderLogo.setColorFilter(getResources().getColor(R.color.pbarcolor2), PorterDuff.Mode.SRC_ATOP);
        loadingBar = (ProgressBar) view.findViewById(R.id.pbarLoader);
        loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.pbarcolor2), PorterDuff.Mode.SRC_ATOP);
        emptyText = (TextView) view.findViewById(R.id.emptyView);

        // Retry button when network connection failed
        retryButton = (LinearLayout) view.findViewById(R.id.retryButton);
        photosLabel = getString(R.string.fragment_photos);
        // Album screens list under their own id. The check below replaces it for search and New,
        // and favorites never start the task, so their null albumId is never listed.
        thumbPathPrefix = albumId;
        CharSequence emptyMessage;
        // Set the empty view when database is empty
        if (searchMode) {
            // The search term is set in bold italic before it goes into the message. Example: with
            // languageKey "sky" and a resource text "Nothing for #", the message reads "Nothing
            // for 'sky'" with the term styled.
            SpannableString content = new SpannableString(languageKey);
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
            content.setSpan(new StyleSpan(Typeface.ITALIC), 0, content.length(), 0);
            // The "#" in the string resource is replaced by the quoted search term, which keeps
            // its bold italic style.
            emptyMessage = TextUtils.replace(getString(R.string.empty_list), new String[] {"#"},
                    new CharSequence[] {TextUtils.concat("'", content, "'")});
            emptyText.setText(emptyMessage);
            emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.emptyphoto, 0, 0);
        } else {
            // Favorites (albumPos 0) get no text here; loadFavorites and onResume set
            // empty_favorite when the store is empty.
            if (albumPos > 0) {
                emptyMessage = getString(R.string.empty_photo);
                emptyText.setText(emptyMessage);
                emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.emptyphoto, 0, 0);
            }
        }
        // show most recent images, if searchMode is active or when coming from "New Photos" item
        if (searchMode || (!searchMode && albumId == null && albumPos == 1)) {
            thumbPathPrefix = "thumbnails/";
        } else if (!searchMode && albumId != null && albumPos == 0) {

        }
        // Derive number of columns (spanCount) depending on screen size
        configureGrid();
        // Initialize main ArrayList for adapter
        if (!cacheHit) {
            // Runs only while no load has finished, so the old rows and banners are dropped and
            // the cache or the task fills the list from the start.
            if (wallpapers != null) {
                wallpapers.clear();
                adViews.clear();
            }
            // Albums may be restored from the cached JSON list
            if (!searchMode && albumPos > 0) {
                // The key carries a language only for automatic Turkish or Russian content, and an
                // empty segment otherwise, so each of those languages gets its own cache entry.
                String myLanguage = "";
                if (autoLanguage && ServerConfig.language.equals("tr")) {
                    myLanguage = "tr";
                }
                if (autoLanguage && ServerConfig.language.equals("ru")) {
                    myLanguage = "ru";
                }
                albumCache = getActivity().getSharedPreferences("contentAlbumList", Context.MODE_PRIVATE);
                // Example: region "AB_CD", no language and albumKey "Nature/" give
                // "ab-cd--nature/".
                albumCacheKey = ServerConfig.regionName.toLowerCase().replace("_", "-") + "-" + myLanguage + "-" + albumKey.toLowerCase();
                String cachedAlbumContent = albumCache.getString(albumCacheKey, "null");
                // The default "null" and an empty string both mean no cached list. A parse failure
                // is caught below and leaves cacheLoaded false, so the task loads from the server.
                if (cachedAlbumContent != null && !cachedAlbumContent.equals("null") && !cachedAlbumContent.equals("")) {
                    try {
                        Gson gson = new Gson();
                        // Constructs a new array from the specified collection
                        List<Wallpaper> list = Arrays.asList(gson.fromJson(cachedAlbumContent, Wallpaper[].class));
                        wallpapers = new ArrayList<>(list);
                        // cacheLoaded lets the task keep this list when the stored content version
                        // also matches. The cached JSON holds photo rows only, so the rate card,
                        // header and banners are added again below.
                        cacheLoaded = true;
                        int i = 0;
                        // Rate us in-card placer
                        if (showRateCard) {
                            // The rate card row goes first, and i moves the header to index 1
                            // behind it.
                            Wallpaper row = new Wallpaper("", "",
                                    "", 0, false, "", "", 0, "", "", "", "", 0, 0, null);
                            wallpapers.add(0, row);
                            i++;
                        }
                        // Re-add recycler view's header
                        Wallpaper row = new Wallpaper("", "",
                                "", 0, false, "", "", 0, "", "", "", "", 1, 0, null);
                        wallpapers.add(i, row);
                        // Add banner places
                        if (bannerType == 1) {
                            adViews.clear();
                            adInterval = spanCount * 6;

                            // insert banners if list has items more than banner interval
                            if (wallpapers.size() > adInterval) {
                                // Example with spanCount 2 and no rate card: adInterval is 12 and
                                // the header sits at 0, so the first banner goes to 13, after
                                // twelve photos. Each next banner lands adInterval + 1 further on,
                                // at 26, 39 and so on, while that position is not past the list's
                                // size. Thirty photos plus the header make 31 rows, which take
                                // banners at 13 and 26 and end at 33 rows.
                                int bannerPlace = adInterval + 1 + i;
                                int bannerIndex = 0;
                                // Dynamic banner placer to list
                                while (true) {
                                    // A bannerPlace equal to the size appends at the end, so a
                                    // list that ends exactly on a boundary finishes with a banner.
                                    if (bannerPlace <= wallpapers.size()) {
                                        row = new Wallpaper("", "",
                                                "", 0, false, "", "", 0, "", "", "", "", 3, bannerIndex, null);
                                        // bannerIndex counts banners from 0 and equals the
                                        // position of the AdView added to adViews in the same
                                        // step.
                                        wallpapers.add(bannerPlace, row);
                                        AdView adView = new AdView(getContext());
                                        adView.setAdSize(new AdSize(adWidth, adHeight));
                                        adView.setAdUnitId(getString(R.string.recycler_banner_ad_unit_id));
                                        adViews.add(adView);
                                        bannerIndex++;
                                        bannerPlace = bannerPlace + adInterval + 1;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        // Renew all items' temporary id's to make Glide create new url key
                        for (int j = 0; j < wallpapers.size(); j++) {
                            // Set after all insertions, so each row's downloadCount equals its
                            // final position, whatever value the cache held.
                            wallpapers.get(j).downloadCount = j;
                        }
                    } catch (JsonSyntaxException e) {
                        // Unreadable cache, the list is loaded from the server
                    }
                }
            }

            // Show loader until the task finishes
            gridView.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.VISIBLE);
            loaderLogo.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        // Layout Manager for GridLayout
        // Pre-Loads more image to fill an extra screen height in advance while scrolling.
        int preCachingFactor = 2;
        // Twice the screen height goes to the layout manager as extra layout space; a 1920 pixel
        // tall screen gives 3840.
        int preCachingExtraLayoutSpace = screenSize.getScreenHeight() * preCachingFactor;
        layoutManager = new PreCachingGridLayoutManager(spanCount, preCachingExtraLayoutSpace);
        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(layoutManager);

        // Set span lookup size to prevent banner to be placed over more than 1 span
        layoutManager.g = new GridLayoutManager.c() {
            @Override
            public int a(int position) {
                if (adapter.getItemViewType(position) == 2) {
                    return 1;
                } else {
                    return layoutManager.b;
                }
            }
        };

        // Actual call to determine values for adapter
        adapter = new PhotoAdapter(getActivity(), wallpapers, adViews, itemWidth, albumId, albumTitle, albumPos, searchMode, searchKey);
        gridView.setAdapter(adapter);

        // Favorites come from the database, everything else from the server
        if (!searchMode && albumId == null && albumPos == 0) {
            loadFavorites();
        } else if (!cacheHit) {
            new WallpaperLoadTask().execute();
        }

        return view;
    }

    /**
     * Stores the layout manager's e() in scrollState, the same field that onConfigurationChanged
     * fills and later passes back through a(). Nothing is added to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        scrollState = gridView.getLayoutManager().e();
    }

    /**
     * The column count is half the number of 100 dp thumbnails that fit the width, and at least 2.
     * Example at density 3 and 1080 pixels: 1080 / 300 is 3, halved to 1 and raised to 2, and with
     * 4 dp padding of 12 pixels the cell width is (1080 - 3 × 12) / 2 = 522. At 1920 pixels: 6
     * halved to 3 columns, and a cell of (1920 - 4 × 12) / 3 = 624.
     */
    private void configureGrid() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Grid view padding parameter
        int defaultPadding = 4;
        float gridPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultPadding, displayMetrics);
        float thumbSize = getResources().getDisplayMetrics().density * 100;
        // The cast to int comes before the division by 2, so the halving is integer division and
        // drops any remainder.
        spanCount = (int) (screenSize.getScreenWidth() / thumbSize) / 2;
        // set spancount 2, if not enough space available by calculation above
        if (spanCount == 0 || spanCount == 1) {
            spanCount = 2;
        }
        // calculate necessary width for items in grid view
        itemWidth = (int) ((screenSize.getScreenWidth() - (spanCount + 1) * gridPadding) / spanCount);
        int padding = (int) gridPadding;
        // gridView must already be assigned, so configureGrid can only run after the view lookups
        // in onCreateView.
        gridView.setPadding(padding, padding, padding, padding);
    }

    /**
     * Loads the favorite photos from the database into the grid
     */
    private void loadFavorites() {

        // Check if network is available
        if (!CloudStorageApp.isNetworkAvailable(getActivity())) {
            // Without a network the store is not read, and an error text with a retry button takes
            // the place of the grid. The retry click calls loadFavorites again only when the
            // network is back; a click while still offline does nothing.
            emptyText.setText(getString(R.string.no_connection));
            emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);
            gridView.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.GONE);
            loaderLogo.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // run only if network available
                    if (CloudStorageApp.isNetworkAvailable(getActivity())) {
                        loadFavorites();
                    }
                }
            });
            return;
        }

        // Close status messages
        loaderLayout.setVisibility(View.GONE);
        loaderLogo.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        // The old list is cleared before wallpapers is pointed at the store's list, so anything
        // still holding the old object, such as the current adapter, sees it empty.
        if (wallpapers != null) {
            wallpapers.clear();
        }
        if (adViews != null) {
            adViews.clear();
        }
        // From here on wallpapers is whatever the store returns. A null result skips building the
        // rows and leads to the empty text below.
        wallpapers = favoritesStore.getFavorites();

        if (wallpapers != null) {
            // Rate us card placer item, if showRateCard true
            int i = 0;
            if (wallpapers.size() > 0) {
                // Counted before the rate card and header are inserted. Example: 5 favorites give
                // "5 " followed by photosLabel.
                itemCountLabel = String.valueOf(wallpapers.size()) + " " + photosLabel;
                if (showRateCard) {
                    Wallpaper row = new Wallpaper("", "",
                            "", 0, false, "", "", 0, "", "", "", "", 0, 0, null);
                    wallpapers.add(0, row);
                    i++;
                }
                // Re-add recycler view's header
                Wallpaper row = new Wallpaper("", "",
                        "", 0, false, "", "", 0, "", "", "", "", 1, 0, null);
                wallpapers.add(i, row);
                if (bannerType == 1) {
                    adViews.clear();
                    adInterval = spanCount * 6;
                    // insert banners if list has items more than banner interval
                    if (wallpapers.size() > adInterval) {
                        int bannerPlace = adInterval + 1 + i;
                        int bannerIndex = 0;
                        // Dynamic banner placer to list
                        while (true) {
                            if (bannerPlace <= wallpapers.size()) {
                                Wallpaper bannerRow = new Wallpaper("", "",
                                        "", 0, false, "", "", 0, "", "", "", "", 3, bannerIndex, null);
                                wallpapers.add(bannerPlace, bannerRow);
                                AdView adView = new AdView(getContext());
                                adView.setAdSize(new AdSize(adWidth, adHeight));
                                adView.setAdUnitId(getString(R.string.recycler_banner_ad_unit_id));
                                adViews.add(adView);
                                bannerIndex++;
                                bannerPlace = bannerPlace + adInterval + 1;
                            } else {
                                break;
                            }
                        }
                    }
                }
                // Renew all items' temporary id's to make Glide create new url key
                for (int j = 0; j < wallpapers.size(); j++) {
                    wallpapers.get(j).downloadCount = j;
                }
            } else {
                // An empty store gets no header or rate card, so the list stays empty and the
                // empty text below is shown.
                itemCountLabel = "";
            }
            // wallpapers now refers to the store's list, so a new adapter is built around it
            // together with the refilled adViews.
            adapter = new PhotoAdapter(getActivity(), wallpapers, adViews, itemWidth, albumId, albumTitle, albumPos, searchMode, searchKey);
            gridView.setAdapter(adapter);
            adapter.a_4.b();
        }

        // Show empty text
        if (wallpapers != null && wallpapers.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
            emptyText.setText(getString(R.string.empty_favorite));
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the automatic-language flag, opens the favorites store and the screen helper, and
     * turns the arguments into screen fields. A retained fragment keeps its instance across
     * rotation, so onCreateView can rely on these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prevent restarting fragment on rotate
        setRetainInstance(true);

        // Set language checker
        SharedPreferences autoLanguagePrefs = getContext().getSharedPreferences("contentLanguageAuto", Context.MODE_PRIVATE);
        autoLanguage = autoLanguagePrefs.getBoolean("auto", false);

        // Access Favorites store
        favoritesStore = new WallpaperStore(getActivity());
        screenSize = new ColumnCounter(getActivity());

        // Receive parameters passed by bundle from previous activity
        searchMode = getArguments().getBoolean("isSearch");
        gridScrollState = getArguments().getParcelable("menuGridScroll");

        // Parse details about search operation
        scrollPending = false;
        // Albums (albumPos above 1): albumKey is the album id without "thumbnails/", so
        // "thumbnails/Nature/" gives "Nature/", which onCreateView puts into the cache key.
        if (!searchMode && getArguments().getInt("albumPos") > 1) {
            searchKey = getArguments().getString("searchKey");
            languageKey = getArguments().getString("languageKeyName");
            albumId = getArguments().getString("albumId");
            albumKey = getArguments().getString("albumId").replace("thumbnails/", "");
            albumTitle = getArguments().getString("albumTitle");
            albumPos = getArguments().getInt("albumPos");
        } else if (!searchMode && getArguments().getInt("albumPos") == 0) {
            // Favorites: albumId stays null, so onCreateView loads from the store. The drawer
            // title loses a leading "AA-" or the escaped second prefix, so "AA-Favorites" becomes
            // "Favorites".
            albumId = null;
            String title = getString(R.string.nav_drawer_favorites);
            String prefix = "AA-";
            if (title.startsWith(prefix)) {
                title = title.substring(prefix.length());
            }
            String prefix2 = "\u0410\u0410-";
            if (title.startsWith(prefix2)) {
                title = title.substring(prefix2.length());
            }
            albumTitle = title;
            albumPos = 0;
        } else if (!searchMode && getArguments().getInt("albumPos") == 1) {
            // New: albumKey "New" forms the cache key, and onPostExecute also publishes this list
            // as AppController.popular. The title loses a leading "AAA-" or its escaped
            // counterpart.
            albumId = null;
            albumKey = "New";
            String title = getString(R.string.nav_drawer_recently_added);
            String prefix = "AAA-";
            if (title.startsWith(prefix)) {
                title = title.substring(prefix.length());
            }
            String prefix2 = "\u0410\u0410\u0410-";
            if (title.startsWith(prefix2)) {
                title = title.substring(prefix2.length());
            }
            albumTitle = title;
            albumPos = 1;
        } else if (searchMode && getArguments().getInt("albumPos") == 0) {
            // Search is handled only for albumPos 0, which is stored as -1. It then matches
            // neither favorites (0) nor New (1), and onResume does not highlight a drawer item for
            // it.
            albumId = getArguments().getString("albumId");
            albumTitle = getArguments().getString("languageKeyName");
            searchKey = getArguments().getString("searchKey");
            languageKey = getArguments().getString("languageKeyName");
            albumPos = -1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the grid for the new screen without a new view. It recomputes the columns and cell
     * width, sets a new layout manager and adapter, and applies the saved scroll state; then it
     * lays out the banner rows again for the new column count and orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Save scroll position
        scrollState = gridView.getLayoutManager().e();
        configureGrid();
        // Launch modified layout manager after recreating itemViews
        int preCachingFactor = 2;
        int preCachingExtraLayoutSpace = screenSize.getScreenHeight() * preCachingFactor;
        layoutManager = new PreCachingGridLayoutManager(spanCount, preCachingExtraLayoutSpace);
        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(layoutManager);
        // Set span lookup size to prevent banner to be placed over more than 1 span
        layoutManager.g = new GridLayoutManager.c() {
            @Override
            public int a(int position) {
                if (adapter.getItemViewType(position) == 2) {
                    return 1;
                } else {
                    return layoutManager.b;
                }
            }
        };

        // Populate the configuration changes
        adapter = new PhotoAdapter(getActivity(), wallpapers, adViews, itemWidth, albumId, albumTitle, albumPos, searchMode, searchKey);
        gridView.setAdapter(adapter);
        gridView.getLayoutManager().a(scrollState);

        // In-list banner height for the new orientation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adHeight = 90;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adHeight = 250;
        }

        // Remove banner place, if exists
        for (int j = 0; j <= wallpapers.size() - 1; j++) {
            if (wallpapers.get(j).viewType == 3) {
                wallpapers.remove(wallpapers.get(j));
            }
        }

        // Rerun in-list banner placer
        if (bannerType == 1) {
            adViews.clear();
            // Example: going from 2 to 3 columns raises adInterval from 12 to 18, so a banner
            // follows every 18 rows instead of every 12.
            adInterval = spanCount * 6;
            // i is 1 only when there is a rate card, the same offset the other placers use, so the
            // banners follow the same rule as in a freshly built list.
            int i = 0;
            if (showRateCard) {
                i++;
            }

            // insert banners if list has items more than banner interval
            if (wallpapers.size() > adInterval) {
                // Banner width from the screen width
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float density = metrics.density;
                int gridPadding = (int) (getContext().getResources().getDimension(R.dimen.minus_grid_padding));
                // The width is measured again, since the screen width has changed with the
                // orientation.
                adWidth = (int) ((screenSize.getScreenWidth() - gridPadding) / density);
                int bannerPlace = adInterval + 1 + i;
                int bannerIndex = 0;
                // Dynamic banner placer to list
                while (true) {
                    if (bannerPlace <= wallpapers.size()) {
                        Wallpaper row = new Wallpaper("", "",
                                "", 0, false, "", "", 0, "", "", "", "", 3, bannerIndex, null);
                        wallpapers.add(bannerPlace, row);
                        AdView adView = new AdView(getContext());
                        adView.setAdSize(new AdSize(adWidth, adHeight));
                        adView.setAdUnitId(getString(R.string.recycler_banner_ad_unit_id));
                        adViews.add(adView);
                        bannerIndex++;
                        bannerPlace = bannerPlace + adInterval + 1;
                    } else {
                        break;
                    }
                }
            }
        }

        // Renew all items' temporary id's to make Glide create new url key
        for (int i = 0; i < wallpapers.size(); i++) {
            wallpapers.get(i).downloadCount = i;
        }
        // Called once all rows are in place, as after every other rebuild of the list in this
        // class.
        adapter.a_4.b();

        // reset vip banner ad parameters to new orientation
        if (bannerType == 2) {
            // The old bottom banner leaves the container at once, and the new one is added by its
            // listener after it loads, so the container is empty until then.
            bottomAdContainer.removeView(bottomAdView);
            bottomAdView = new AdView(getContext());
            bottomAdView.setAdSize(AdSize.SMART_BANNER);
            bottomAdView.setAdUnitId(getString(R.string.bottom_banner_ad_unit_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            bottomAdView.loadAd(adRequest);
            bottomAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bottomAdContainer.removeAllViews();
                    bottomAdContainer.addView(bottomAdView);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Brings the drawer in line with this screen, applies a pending favorites refresh and
     * publishes the photo rows to AppController. It runs on every return to the screen, so the
     * published lists follow the screen that was resumed or loaded last.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).navigationDrawer.drawerList.getAdapter().a_4.b();
        ((MainActivity) getActivity()).currentPosition = albumPos;
        if (searchMode) {
            ((MainActivity) getActivity()).navigationDrawer.clearHighlight();
        }
        RecyclerView drawerView = (RecyclerView) getActivity().findViewById(R.id.drawerList);

        // Favorites and New call d(0) on the drawer list; other screens give the menuGridScroll
        // state from the arguments back to it through a().
        if (albumPos == 0 || albumPos == 1) {
            drawerView.d(0);
        } else {
            drawerView.getLayoutManager().a(gridScrollState);
        }

        // Search screens have albumPos -1 and had their highlight cleared above, so only drawer
        // screens get highlighted.
        if (albumPos >= 0) {
            ((MainActivity) getActivity()).navigationDrawer.highlightItem(albumPos);
        }

        // Refresh favorite photos
        if (refreshPending) {

            gridView.setItemAnimator(null);

            // Decide condition to reload or re-modify list only
            if (!searchMode && albumId == null && albumPos == 0) {
                wallpapers.clear();
                adViews.clear();
                wallpapers = favoritesStore.getFavorites();
                // configureGrid runs before the placer, so adInterval comes from the current
                // spanCount.
                configureGrid();
                if (wallpapers != null) {
                    // Rate us card placer item, if showRateCard true
                    int i = 0;
                    if (wallpapers.size() > 0) {
                        itemCountLabel = String.valueOf(wallpapers.size()) + " " + photosLabel;
                        if (showRateCard) {
                            Wallpaper row = new Wallpaper("", "",
                                    "", 0, false, "", "", 0, "", "", "", "", 0, 0, null);
                            wallpapers.add(0, row);
                            i++;
                        }
                        // Re-add recycler view's header
                        Wallpaper row = new Wallpaper("", "",
                                "", 0, false, "", "", 0, "", "", "", "", 1, 0, null);
                        wallpapers.add(i, row);
                        if (bannerType == 1) {
                            adViews.clear();
                            adInterval = spanCount * 6;
                            // insert banners if list has items more than banner interval
                            if (wallpapers.size() > adInterval) {
                                int bannerPlace = adInterval + 1 + i;
                                int bannerIndex = 0;
                                // Dynamic banner placer to list
                                while (true) {
                                    if (bannerPlace <= wallpapers.size()) {
                                        Wallpaper bannerRow = new Wallpaper("", "",
                                                "", 0, false, "", "", 0, "", "", "", "", 3, bannerIndex, null);
                                        wallpapers.add(bannerPlace, bannerRow);
                                        AdView adView = new AdView(getContext());
                                        adView.setAdSize(new AdSize(adWidth, adHeight));
                                        adView.setAdUnitId(getString(R.string.recycler_banner_ad_unit_id));
                                        adViews.add(adView);
                                        bannerIndex++;
                                        bannerPlace = bannerPlace + adInterval + 1;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        // Renew all items' temporary id's to make Glide create new url key
                        for (int j = 0; j < wallpapers.size(); j++) {
                            wallpapers.get(j).downloadCount = j;
                        }
                        adapter = new PhotoAdapter(getActivity(), wallpapers, adViews, itemWidth, albumId, albumTitle, albumPos, searchMode, searchKey);
                        gridView.setAdapter(adapter);
                        // A one-shot pre-draw listener: on its first call it removes itself and
                        // requests a layout, and if scrollPending is set it calls d(scrollTarget)
                        // once. Returning true lets that frame draw.
                        gridView.getViewTreeObserver().addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    public boolean onPreDraw() {
                                        gridView.getViewTreeObserver().removeOnPreDrawListener(this);
                                        gridView.requestLayout();
                                        if (scrollPending) {
                                            gridView.d(scrollTarget);
                                            scrollPending = false;
                                        }
                                        return true;
                                    }
                                });
                    } else {
                        itemCountLabel = "";
                        // With no favorites the adapter is removed, so the grid holds nothing
                        // behind the empty text.
                        gridView.setAdapter(null);
                    }
                } else {
                    gridView.setAdapter(null);
                }
                // Show empty text
                if (wallpapers != null && wallpapers.size() > 0) {
                    gridView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                } else {
                    gridView.setVisibility(View.GONE);
                    emptyText.setText(getString(R.string.empty_favorite));
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                gridView.setItemAnimator(null);
                adapter.favorites = adapter.favoriteStore.getFavorites();
                for (int j = 0; j < wallpapers.size(); j++) {
                    adapter.d(j);
                }
                refreshPending = false;
            }
            // Cleared on both paths, so a single request refreshes the screen only once.
            refreshPending = false;
        }

        // Collect the photo items of the list
        List<Wallpaper> photos = new ArrayList<>();
        // imageId is renumbered over photo rows only, so each photo's imageId is its index in the
        // published list. Example: the rows header, p1, p2, banner, p3 give p1, p2 and p3 the
        // imageIds 0, 1 and 2.
        if (wallpapers != null) {
            for (int j = 0; j <= wallpapers.size() - 1; j++) {
                if (wallpapers.get(j).viewType == 2) {
                    photos.add(wallpapers.get(j));
                }
            }
            for (int j = 0; j < photos.size(); j++) {
                photos.get(j).imageId = j;
            }
        }
        // Albums, New and favorites publish to albumPhotos, and search to recent. The previous
        // list is emptied in place before the new one is assigned, so code still holding the old
        // object sees it empty.
        if (!searchMode) {
            if (AppController.albumPhotos != null) {
                AppController.albumPhotos.clear();
            }
            AppController.albumPhotos = photos;
        } else {
            if (AppController.recent != null) {
                AppController.recent.clear();
            }
            AppController.recent = photos;
        }

        // Work around for short images appears first two spanned view bug on cold start
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gridView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        public boolean onPreDraw() {
                            gridView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // call requestLayout(View) on the holding RecyclerView
                            gridView.requestLayout();
                            if (scrollPending) {
                                gridView.d(scrollTarget);
                                scrollPending = false;
                            }
                            return true;
                        }
                    });
        }

        // Restore Empty searchView
        if (searchMode && loaderLayout.isShown()) {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the listing for this screen from S3 in the background. It honours the content version
     * cache, fetches language labels and parses attribution from each file name. It reports
     * through loadState, loadComplete, cacheHit and loaded, which onPostExecute reads.
     */
    final class WallpaperLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The last AdView that onPostExecute created; every banner's AdView is also kept in
         * adViews.
         */
        AdView ad;
        // The photos listed in the background; the grid's own list takes them on the main thread
        List<Wallpaper> loaded;
        // Each task's own, so a task that a rebuilt screen starts while an earlier one still runs
        // does not take the earlier one's finished listing for its own
        private boolean loadComplete = false;

        @Override
        protected void onPreExecute() {
        }

        /**
         * Works through two levels of paged listings. The outer loop goes over the content version
         * entries under "contentlastupdated/". For each version the cache does not cover, it loads
         * the language labels and then lists every photo under thumbPathPrefix into loaded.
         * Results go only into task and fragment fields, views are changed in onPostExecute, and
         * every path returns null.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            FragmentActivity activity;
            ListObjectsRequest request;
            ListObjectsRequest photoRequest;
            SharedPreferences pref;
            SharedPreferences versionPrefs;
            try {
                activity = getActivity();
                // Both requests get the bucket name, a path string and "/" through their fields e,
                // f and h; the photo request's path string is thumbPathPrefix.
                request = new ListObjectsRequest();
                request.e = ServerConfig.bucketName;
                request.f = "contentlastupdated/";
                request.h = "/";
                photoRequest = new ListObjectsRequest();
                photoRequest.e = ServerConfig.bucketName;
                photoRequest.f = thumbPathPrefix;
                photoRequest.h = "/";

                // Language of the content loaded last time; the grid's context stays when the
                // user has left the screen before the task started
                pref = gridView.getContext().getSharedPreferences("appLang", Context.MODE_PRIVATE);
                String lang = pref.getString("Content-Language", "null");
                // Content versions loaded last time
                versionPrefs = gridView.getContext().getSharedPreferences("content-updated", Context.MODE_PRIVATE);

                // A missing entry reads as the text "null" and becomes "", so the cache check
                // below fails unless ServerConfig.language is also empty.
                if (lang != null && !lang.equals("null")) {
                    contentLanguage = lang;
                } else {
                    contentLanguage = "";
                }
            } catch (AmazonServiceException e) {
                loadState = LOAD_FAILED;
                return null;
            } catch (AmazonClientException e) {
                loadState = LOAD_NO_CONNECTION;
                return null;
            }

            try {
                // Each content version file triggers a reload unless the cached list is current
                while (true) {
                    // Only exceptions from this version listing and from code outside the inner
                    // try blocks reach the outer catches. Failures in the label or photo listings
                    // are caught inside and move on to the next version.
                    ObjectListing objects = ServerConfig.s3Client.a(request);
                    versionLoop:
                    for (S3ObjectSummary objectSummary : objects.a) {
                        // Entries whose b() is zero or less are skipped, as in the other listings
                        // of this task.
                        if (objectSummary.b() <= 0) {
                            continue;
                        }
                        String url = String.valueOf(CloudStorageApp.createPresignedUrl(objectSummary.a()));
                        // The version is the text between the URL's last "/" and its last ".".
                        // Example: a URL ending in "contentlastupdated/v7.txt" gives "v7", which
                        // for region "AB_CD" gives the key "ab-cd-content-v7".
                        String contentVersion = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                        contentCacheKey = ServerConfig.regionName.toLowerCase().replace("_", "-") + "-content-" + contentVersion;
                        String cached = versionPrefs.getString(contentCacheKey, "null");
                        // The cached list is reused only when all three hold: this version key was
                        // stored after a complete listing of this album (its value names the
                        // album), onCreateView restored a list from the cache, and the language
                        // stored with the last load equals the current language. Any other case
                        // clears the list and loads it again.
                        if (cached != null && !cached.equals("null")
                                && cacheLoaded && cached.contains("|" + albumCacheKey + "|")
                                && contentLanguage.equals(ServerConfig.language)) {
                            // Cached list is still up to date
                            cacheHit = true;
                            continue;
                        }

                        boolean loadLanguage;
                        try {
                            // A new list to avoid duplicate items; the shown list and its banners
                            // are only replaced in onPostExecute. Each content version that is not
                            // current starts a new list before loading, so with several version
                            // files only the last full load remains.
                            loaded = new ArrayList<>();
                            // Remember the language of the content about to be loaded
                            SharedPreferences.Editor editor1lang;
                            // The stored value is "tr" or "ru" only for automatic content in that
                            // app language, and "en" otherwise; the next task compares it with
                            // ServerConfig.language to decide whether the cached list can be kept.
                            // It is written before the listing, so a listing that fails still
                            // records the new language.
                            if (autoLanguage && ServerConfig.language.equals("tr")) {
                                editor1lang = pref.edit();
                                editor1lang.remove("Content-Language");
                                editor1lang.putString("Content-Language", "tr");
                            } else if (autoLanguage && ServerConfig.language.equals("ru")) {
                                editor1lang = pref.edit();
                                editor1lang.remove("Content-Language");
                                editor1lang.putString("Content-Language", "ru");
                            } else {
                                editor1lang = pref.edit();
                                editor1lang.remove("Content-Language");
                                editor1lang.putString("Content-Language", "en");
                            }
                            editor1lang.commit();
                            // loadLanguage copies autoLanguage once the write has succeeded; a
                            // failure while writing skips this version without listing anything.
                            loadLanguage = autoLanguage;
                        } catch (Exception e) {
                            continue;
                        }

                        // Turkish tag labels
                        try {
                            // Runs only for automatic Turkish content. Each non-empty entry under
                            // "languages/tr/" has its name without extension used as the key in
                            // the content-tr-LANG preferences. A stored value becomes tagLabels
                            // without a download; otherwise the file is read, tagLabels keeps its
                            // last line, and that line replaces every entry in those preferences,
                            // so only one label file stays cached. A failed download leaves
                            // tagLabels as it was.
                            if (loadLanguage && ServerConfig.language.equals("tr")) {
                                ListObjectsRequest request3 = new ListObjectsRequest();
                                request3.e = ServerConfig.bucketName;
                                request3.f = "languages/tr/";
                                request3.h = "/";
                                while (true) {
                                    ObjectListing objects2 = ServerConfig.s3Client.a(request3);
                                    for (S3ObjectSummary objectSummary2 : objects2.a) {
                                        String key2 = objectSummary2.a();
                                        if (objectSummary2.b() <= 0) {
                                            continue;
                                        }
                                        String url2 = String.valueOf(CloudStorageApp.createPresignedUrl(key2));
                                        SharedPreferences pref5 = getActivity().getSharedPreferences("content-tr-LANG", Context.MODE_PRIVATE);
                                        currentFileKey = url2.substring(url2.lastIndexOf("/") + 1, url2.lastIndexOf("."));
                                        String cachedTag = pref5.getString(currentFileKey, "null");
                                        if (cachedTag != null && !cachedTag.equals("null")) {
                                            tagLabels = cachedTag;
                                            continue;
                                        }
                                        try {
                                            URL jsonUrl2 = new URL(url2);
                                            BufferedReader in = new BufferedReader(
                                                    new InputStreamReader(jsonUrl2.openStream()));
                                            String line2;
                                            while ((line2 = in.readLine()) != null) {
                                                tagLabels = line2;
                                            }
                                            in.close();
                                            SharedPreferences.Editor editor5 = pref5.edit();
                                            editor5.clear();
                                            editor5.putString(currentFileKey, tagLabels);
                                            editor5.commit();
                                        } catch (Exception e) {
                                            // Labels stay as they are
                                        }
                                    }
                                    // Paging works as in the version listing: objects2.d goes into
                                    // request3.g, and the loop stops when objects2.e is false.
                                    request3.g = objects2.d;
                                    if (!objects2.e) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure outside the download, such as in the label listing itself,
                            // gives up this content version.
                            continue versionLoop;
                        }

                        // Russian tag labels
                        try {
                            // The same steps as the Turkish block, for automatic Russian content,
                            // under "languages/ru/" with the content-ru-LANG preferences. When
                            // neither language applies, tagLabels keeps whatever an earlier load
                            // set, and the translation step uses it only when
                            // ServerConfig.language is not "en".
                            if (autoLanguage && ServerConfig.language.equals("ru")) {
                                ListObjectsRequest request3 = new ListObjectsRequest();
                                request3.e = ServerConfig.bucketName;
                                request3.f = "languages/ru/";
                                request3.h = "/";
                                while (true) {
                                    ObjectListing objects2 = ServerConfig.s3Client.a(request3);
                                    for (S3ObjectSummary objectSummary2 : objects2.a) {
                                        String key2 = objectSummary2.a();
                                        if (objectSummary2.b() <= 0) {
                                            continue;
                                        }
                                        String url2 = String.valueOf(CloudStorageApp.createPresignedUrl(key2));
                                        SharedPreferences pref5 = getActivity().getSharedPreferences("content-ru-LANG", Context.MODE_PRIVATE);
                                        currentFileKey = url2.substring(url2.lastIndexOf("/") + 1, url2.lastIndexOf("."));
                                        String cachedTag = pref5.getString(currentFileKey, "null");
                                        if (cachedTag != null && !cachedTag.equals("null")) {
                                            tagLabels = cachedTag;
                                            continue;
                                        }
                                        try {
                                            URL jsonUrl2 = new URL(url2);
                                            BufferedReader in = new BufferedReader(
                                                    new InputStreamReader(jsonUrl2.openStream()));
                                            String line2;
                                            while ((line2 = in.readLine()) != null) {
                                                tagLabels = line2;
                                            }
                                            in.close();
                                            SharedPreferences.Editor editor5 = pref5.edit();
                                            editor5.clear();
                                            editor5.putString(currentFileKey, tagLabels);
                                            editor5.commit();
                                        } catch (Exception e) {
                                            // Labels stay as they are
                                        }
                                    }
                                    request3.g = objects2.d;
                                    if (!objects2.e) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            continue versionLoop;
                        }

                        // Numbers the photos of this listing from 0 and becomes each item's id; it
                        // is reset for each content version along with loaded.
                        itemCounter = 0;

                        // List the photos of the album
                        try {
                            while (true) {
                                ObjectListing listing = ServerConfig.s3Client.a(photoRequest);
                                // Avoid including root dir when counting images
                                Integer count = listing.a.size() - 1;
                                if (count > 0) {
                                    // Show title bar with item count when show recent images
                                    if (searchMode) {
                                        itemCountLabel = count + " " + photosLabel;
                                    } else {
                                        itemCountLabel = "";
                                    }
                                }

                                for (S3ObjectSummary itemSummary : listing.a) {
                                    String key = itemSummary.a();
                                    // Don't include root directory in the listing
                                    if (itemSummary.b() <= 0) {
                                        continue;
                                    }
                                    Boolean isPD = false;
                                    String tags = "";
                                    // fileName is the key's last path segment without its
                                    // extension, and fileLabel is the part of that segment before
                                    // "#CC-". Example for an album key
                                    // "thumbnails/Nature/p1#sky_#CC-BY#BY-Author#TAGS-sea+sun.jpg":
                                    // fileName is "p1#sky_#CC-BY#BY-Author#TAGS-sea+sun",
                                    // fileLabel is "p1#sky_" and imageTags is "sky".
                                    String fileName = key.substring(key.lastIndexOf("/") + 1, key.lastIndexOf("."));
                                    String fileLabel = key.substring(key.lastIndexOf("/") + 1, key.indexOf("#CC-"));
                                    String imageTags;
                                    if (searchMode || (!searchMode && albumId == null && albumPos == 1)) {
                                        // The "New" list and search both read "thumbnails/", whose
                                        // labels keep one extra "#" segment, so one more segment
                                        // is skipped. Example: label
                                        // "p1#New#sky_" gives "New#sky_", then "sky" with the last
                                        // character dropped. An album label "p1#sky_" gives "sky"
                                        // directly.
                                        String subTag = fileLabel.substring(fileLabel.indexOf("#") + 1, fileLabel.length());
                                        imageTags = subTag.substring(subTag.indexOf("#") + 1, subTag.length() - 1);
                                    } else {
                                        imageTags = fileLabel.substring(fileLabel.indexOf("#") + 1, fileLabel.length() - 1);
                                    }
                                    // "+2sl+" becomes "//" and "+sl+" becomes "/", so slashes that
                                    // cannot appear in a path segment come back into the tag.
                                    String convertedTag = imageTags.replace("+2sl+", "//").replace("+sl+", "/");

                                    // Attribution parts encoded in the file name
                                    int ccIndex = fileName.indexOf("#CC-");
                                    int byIndex = fileName.indexOf("#BY-");
                                    int urlIndex = fileName.indexOf("#URL-");
                                    String licenseUrl = "";
                                    int tagsIndex = fileName.indexOf("#TAGS-");
                                    int ccEnd;
                                    if (byIndex > 0) {
                                        ccEnd = byIndex;
                                    } else if (urlIndex > 0) {
                                        ccEnd = urlIndex;
                                    } else if (tagsIndex > 0) {
                                        ccEnd = tagsIndex;
                                    } else {
                                        ccEnd = fileName.length();
                                    }
                                    String licenseCode = "";
                                    int licenseType = 0;
                                    // Each known code sets a fixed licenseType and, while the
                                    // fragment is attached, the matching string resource as
                                    // licenseUrl. This thread can still run after the fragment has
                                    // left its activity, when getString cannot be called, and
                                    // licenseUrl then stays empty. Unknown codes keep type 0 and
                                    // no URL, and only "PD" sets isPD.
                                    if (ccIndex > 0) {
                                        licenseCode = fileName.substring(ccIndex + 4, ccEnd).trim();
                                        if (licenseCode.equals("BY")) {
                                            licenseType = 4;
                                            if (activity != null && isAdded()) licenseUrl = getString(R.string.byURL);
                                        } else if (licenseCode.equals("BYSA")) {
                                            licenseType = 5;
                                            if (activity != null && isAdded()) licenseUrl = getString(R.string.bysaURL);
                                        } else if (licenseCode.equals("BYNC")) {
                                            licenseType = 2;
                                            if (activity != null && isAdded()) licenseUrl = getString(R.string.byncURL);
                                        } else if (licenseCode.equals("BYND")) {
                                            licenseType = 6;
                                            if (activity != null && isAdded()) licenseUrl = getString(R.string.byndURL);
                                        } else if (licenseCode.equals("BYNCND")) {
                                            licenseType = 3;
                                            if (activity != null && isAdded()) licenseUrl = getString(R.string.byncndURL);
                                        } else if (licenseCode.equals("BYNCSA")) {
                                            licenseType = 1;
                                            if (activity != null && isAdded()) licenseUrl = getString(R.string.byncsaURL);
                                        } else if (licenseCode.equals("PD")) {
                                            isPD = true;
                                            licenseType = 7;
                                            if (activity != null && isAdded()) licenseUrl = getString(R.string.pdURL);
                                        }
                                    }
                                    // The author text after "#BY-" ends at "#URL-", otherwise at
                                    // "#TAGS-", otherwise at the end of the name; the example
                                    // above gives aux "Author".
                                    int byEnd = urlIndex > 0 ? urlIndex : tagsIndex > 0 ? tagsIndex : fileName.length();
                                    String aux = "";
                                    if (byIndex > 0) {
                                        aux = fileName.substring(byIndex + 4, byEnd).replace("+2sl+", "//").replace("+sl+", "/");
                                    }
                                    int urlEnd = tagsIndex < 0 ? fileName.length() : tagsIndex;
                                    String website = "";
                                    if (urlIndex > 0) {
                                        website = fileName.substring(urlIndex + 5, urlEnd).replace("+cl++2sl+", "://").replace("+2sl+", "//").replace("+sl+", "/");
                                    }
                                    if (tagsIndex > 0) {
                                        // Tags run to the end of the name with "+" as separator,
                                        // so "sea+sun" becomes "sea,sun"; this reads "#TAGS-" as
                                        // the last marker.
                                        tags = fileName.substring(tagsIndex + 6, fileName.length()).replace("+", ",");
                                    }
                                    // The full-size key is the thumbnail key with every
                                    // "thumbnails" replaced by "original".
                                    String imageMeta = key.replace("thumbnails", "original");

                                    // Translate album tag and tags with the loaded labels
                                    if (!ServerConfig.language.equals("en") && tagLabels != null && !tagLabels.equals("")) {
                                        String[] params = tagLabels.split(",");
                                        for (int k = 1; k < params.length; k++) {
                                            if (params[k].substring(0, params[k].indexOf("=")).equals(convertedTag)) {
                                                convertedTag = params[k].substring(params[k].lastIndexOf("=") + 1);
                                                break;
                                            }
                                        }
                                        String[] tagKeys = tags.split(",");
                                        tags = "";
                                        for (int k = 0; k < tagKeys.length; k++) {
                                            String tagKey = tagKeys[k];
                                            for (int n = 1; n < params.length; n++) {
                                                if (params[n].substring(0, params[n].indexOf("=")).equals(tagKey)) {
                                                    String label = params[n].substring(params[n].lastIndexOf("=") + 1);
                                                    if (!tags.equals("")) {
                                                        label = tags + "," + label;
                                                    }
                                                    tags = label;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Search keeps only photos with a tag equal to searchKey,
                                    // which must therefore be non-null here; other screens keep
                                    // every photo. Example: searchKey " Sky " matches the tag
                                    // "sky".
                                    if (searchMode) {
                                        // Add items with tags containing searchkeyWord
                                        String[] tagArr = convertedTag.split(",");
                                        String[] ccTagArr = tags.split(",");
                                        List<String> allTags = new ArrayList<String>();
                                        Collections.addAll(allTags, ccTagArr);
                                        Collections.addAll(allTags, tagArr);

                                        // The Set removes a tag that appears in both the album tag
                                        // and the tag list. Matching ignores case and surrounding
                                        // spaces, and the first match adds the photo and ends the
                                        // loop, so a photo is added once even when two of its tags
                                        // differ only in those.
                                        Set<String> duplicates = new HashSet<>();
                                        duplicates.addAll(allTags);
                                        allTags.clear();
                                        allTags.addAll(duplicates);

                                        String[] uniqueTags = allTags.toArray(new String[allTags.size()]);
                                        for (int i = 0; i < uniqueTags.length; i++) {
                                            if (uniqueTags[i].toLowerCase().trim().equals(searchKey.toLowerCase().trim())) {
                                                Wallpaper item = new Wallpaper(imageMeta, key, convertedTag, itemCounter, isPD,
                                                        aux, website, licenseType, licenseCode, licenseUrl, tags, currentFileKey, 2, 0, itemSummary.c());
                                                loaded.add(item);
                                                itemCounter++;
                                                break;
                                            }
                                        }
                                    } else {
                                        Wallpaper item = new Wallpaper(imageMeta, key, convertedTag, itemCounter, isPD,
                                                aux, website, licenseType, licenseCode, licenseUrl, tags, currentFileKey, 2, 0, itemSummary.c());
                                        loaded.add(item);
                                        itemCounter++;
                                    }
                                }

                                // If there are more than maxKeys keys in the bucket, get a continuation
                                // token and list the next objects.
                                photoRequest.g = listing.d;
                                // When listing.e is false the last page is done: album screens
                                // record the version, and loadComplete tells onPostExecute to
                                // cache the list and add its extra rows. If the listing stops
                                // early, onPostExecute still shows what loaded holds but neither
                                // caches it nor adds the header, rate card or banners.
                                if (!listing.e) {
                                    // Remember the loaded content version of albums
                                    if (!searchMode && albumPos > 0) {
                                        SharedPreferences.Editor versionEditor = versionPrefs.edit();
                                        // Clearing first keeps only the latest version key in
                                        // "content-updated". Its value adds this album's cache key
                                        // between "|" to those loaded under the same version, as
                                        // in "|ab-cd--new||ab-cd--nature/|", so an album counts
                                        // as current only once it was loaded itself, and only
                                        // when cacheLoaded is true.
                                        versionEditor.clear();
                                        versionEditor.putString(contentCacheKey, versionPrefs.getString(contentCacheKey, "") + "|" + albumCacheKey + "|");
                                        versionEditor.commit();
                                    }
                                    loadComplete = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Listing stopped, continue with the next content version
                        }
                    }
                    // After each page of version entries, objects.d is copied into request.g, and
                    // the method returns once objects.e is false.
                    request.g = objects.d;
                    if (!objects.e) {
                        return null;
                    }
                }
            } catch (AmazonServiceException e) {
                loadState = LOAD_FAILED;
            } catch (AmazonClientException e) {
                loadState = LOAD_NO_CONNECTION;
            }
            // Reached only after an Amazon exception from the version listing; loadState then
            // picks the error screen.
            return null;
        }

        /**
         * Runs on the main thread. It moves the loaded rows into the shared list and shows an
         * error screen for a failed load, or the grid otherwise. For a complete load it also
         * caches the photo rows, adds the extra rows and publishes the photos.
         */
        @Override
        protected void onPostExecute(Void param) {
            // This may run after the user has left the screen and the fragment has no context any
            // more, so the strings and banners below take the context of its views.
            if (loaded != null) {
                // Cleared and refilled in place rather than replaced, so the adapter built in
                // onCreateView keeps showing this list object. When every version was current,
                // loaded is null and the restored rows stay.
                wallpapers.clear();
                wallpapers.addAll(loaded);
                adViews.clear();
            }
            // A service failure always shows the error text and a retry button. The text is
            // no_connection or msg_fetch_error, depending on the current network state.
            if (loadState == LOAD_FAILED) {
                loaderLayout.setVisibility(View.GONE);
                loaderLogo.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                if (!CloudStorageApp.isNetworkAvailable(gridView.getContext())) {
                    emptyText.setText(gridView.getContext().getString(R.string.no_connection));
                } else {
                    emptyText.setText(gridView.getContext().getString(R.string.msg_fetch_error));
                }
                emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);
                retryButton.setVisibility(View.VISIBLE);
                // A retry starts a new task, with its own loaded and loadComplete, but only while
                // a network is available. loadState is a fragment field, so it is reset first;
                // otherwise the new task's onPostExecute would still see the old failure.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // run only if network available
                        if (CloudStorageApp.isNetworkAvailable(getActivity())) {
                            // Reset load state to run
                            loadState = LOAD_INIT;
                            loaderLayout.setVisibility(View.VISIBLE);
                            loaderLogo.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);
                            gridView.setVisibility(View.GONE);
                            new WallpaperLoadTask().execute();
                        }
                    }
                });
                return;
            }
            // A client failure shows the retry only when the device is offline at this moment; if
            // a network is reported, only the loader is hidden.
            if (loadState == LOAD_NO_CONNECTION) {
                loaderLayout.setVisibility(View.GONE);
                loaderLogo.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                if (!CloudStorageApp.isNetworkAvailable(gridView.getContext())) {
                    emptyText.setText(gridView.getContext().getString(R.string.no_connection));
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);
                    gridView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // run only if network available
                            if (CloudStorageApp.isNetworkAvailable(getActivity())) {
                                // Reset load state to run
                                loadState = LOAD_INIT;
                                loaderLayout.setVisibility(View.VISIBLE);
                                loaderLogo.setVisibility(View.VISIBLE);
                                loadingBar.setVisibility(View.VISIBLE);
                                emptyText.setVisibility(View.GONE);
                                retryButton.setVisibility(View.GONE);
                                gridView.setVisibility(View.GONE);
                                new WallpaperLoadTask().execute();
                            }
                        }
                    });
                }
                return;
            }

            loaderLayout.setVisibility(View.GONE);
            loaderLogo.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // Only freshly listed rows are sorted, newest createdAt first, and imageId then
            // becomes each photo's sorted position. Example: three photos created on different
            // days get imageIds 0, 1 and 2 from newest to oldest.
            if (wallpapers != null && !cacheHit) {
                // Sort loaded item by latest and assign new IDs
                Collections.sort(wallpapers, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Wallpaper p1 = (Wallpaper) o1;
                        Wallpaper p2 = (Wallpaper) o2;
                        return p2.createdAt.compareTo(p1.createdAt);
                    }
                });
                for (int j = 0; j < wallpapers.size(); j++) {
                    wallpapers.get(j).imageId = j;
                }
            }

            // Show empty text
            if (wallpapers != null && wallpapers.size() > 0) {
                gridView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }

            if (loadComplete) {

                // Store contents that can be cached as JSON
                if (!searchMode && albumPos > 0) {
                    prefsEditor = albumCache.edit();
                    prefsEditor.remove(albumCacheKey);
                    // Saving list to preference
                    Gson gson = new Gson();
                    prefsEditor.putString(albumCacheKey, gson.toJson(wallpapers));
                    prefsEditor.commit();
                }

                // The same decoration as in onCreateView: the rate card at 0 when shown, the
                // header at i, and banners every adInterval rows starting from adInterval + 1 + i.
                int i = 0;
                // Rate us banner placer
                if (showRateCard) {
                    Wallpaper row = new Wallpaper("", "",
                            "", 0, false, "", "", 0, "", "", "", "", 0, 0, null);
                    wallpapers.add(0, row);
                    i++;
                }
                // Re-add recycler view's header
                Wallpaper row = new Wallpaper("", "",
                        "", 0, false, "", "", 0, "", "", "", "", 1, 0, null);
                wallpapers.add(i, row);
                if (bannerType == 1) {
                    adViews.clear();
                    adInterval = spanCount * 6;
                    // insert banners if list has items more than banner interval
                    if (wallpapers.size() > adInterval) {
                        int bannerPlace = adInterval + 1 + i;
                        int bannerIndex = 0;
                        // Dynamic banner placer to list
                        while (true) {
                            if (bannerPlace <= wallpapers.size()) {
                                Wallpaper bannerRow = new Wallpaper("", "",
                                        "", 0, false, "", "", 0, "", "", "", "", 3, bannerIndex, null);
                                wallpapers.add(bannerPlace, bannerRow);
                                ad = new AdView(gridView.getContext());
                                ad.setAdSize(new AdSize(adWidth, adHeight));
                                ad.setAdUnitId(gridView.getContext().getString(R.string.recycler_banner_ad_unit_id));
                                adViews.add(ad);
                                bannerIndex++;
                                bannerPlace = bannerPlace + adInterval + 1;
                            } else {
                                break;
                            }
                        }
                    }
                }

                // Renew all items' temporary id's to make Glide create new url key
                for (int j = 0; j < wallpapers.size(); j++) {
                    wallpapers.get(j).downloadCount = j;
                }
                // The adapter already holds this list object, so this call follows the in-place
                // change without a new adapter.
                adapter.a_4.b();

                // Collect the photo items of the new list
                List<Wallpaper> photos = new ArrayList<>();
                if (wallpapers != null) {
                    for (int j = 0; j <= wallpapers.size() - 1; j++) {
                        if (wallpapers.get(j).viewType == 2) {
                            photos.add(wallpapers.get(j));
                        }
                    }
                }
                if (!searchMode) {
                    if (AppController.albumPhotos != null) {
                        AppController.albumPhotos.clear();
                    }
                    AppController.albumPhotos = photos;
                } else {
                    if (AppController.recent != null) {
                        AppController.recent.clear();
                    }
                    AppController.recent = photos;
                }

                // For the "New" album the same photos are also published as popular, in a list of
                // their own, so the next list that empties albumPhotos in place leaves them.
                if (albumKey != null && albumKey.toLowerCase().equals("new")) {
                    AppController.popular = new ArrayList<>(photos);
                }
            }
            // Set whenever no error return happened above. A recreated view of this retained
            // fragment then reuses the rows, and onCreateView starts no new task.
            cacheHit = true;
        }
    }
}
