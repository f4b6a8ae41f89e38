/*
 * Shows a swipeable pager of wallpaper detail pages backed by one of the static lists in
 * AppController. The list is chosen in onCreate from the similarDetail and isSearch extras and
 * chosen again in onResume. onCreate reads the intent extras, builds ImagePagerAdapter over that
 * list and restores the current page. It also attaches a layout listener and a page listener that
 * keep currentPosition, WallpaperListFragment.scrollTarget, the toolbar title and the floating
 * button in step with the visible page. Network loss or a 403 error code swaps the pager for an
 * empty view with a retry button, and onBackPressed returns the starting and current positions as
 * the result.
 */
package com.eldavan.wallpapers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.ad;
import android.support.v4.app.l;
import android.support.v4.app.q;
import android.support.v4.d.c;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Detail pager over one of the shared AppController lists: featured when opened with
 * similarDetail, otherwise albumPhotos, or recent when isSearch is set. On back it returns both the
 * starting and the current position to the caller.
 */
public class ImageDetailActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * When true, the featured list is shown and the shared-element callback, toolbar title,
     * floating button and scroll-target updates are all skipped.
     */
    private boolean isSimilarDetail = false;
    private LinearLayout retryButton;
    public List<Wallpaper> allImages = new ArrayList<>();
    /**
     * Holds the AppController list reference itself, not a copy, and is reassigned in onResume.
     */
    public List<Wallpaper> images = new ArrayList<>();
    private ImagePagerAdapter pagerAdapter;
    private WallpaperStore localStore;
    private ViewPager pager;
    /**
     * Page the activity opened on; the enter callback compares it with currentPosition and
     * onBackPressed returns it.
     */
    private int startingPosition;
    /**
     * Set only in onBackPressed; until then the enter callback leaves the names and views it is
     * given untouched.
     */
    private boolean isExiting;

    private FloatingActionButton fab;
    /**
     * Page now shown; the page listener updates it, onSaveInstanceState stores it and onCreate
     * restores it.
     */
    private int currentPosition;
    /**
     * The last object passed to the adapter's three-argument a override; the enter callback
     * dereferences it, so a page must have gone through that override before back is pressed.
     */
    private ImageDetailFragment currentFragment;
    private String albumName;
    private String albumId;
    public int albumPosition;
    private String imgJson;
    private int lastPosition;
    private TextView emptyView;
    private static final String TAG = "ImageDetailActivity";
    private String searchKey;
    private Boolean isSearch;
    private String fragmentTitle;

    @SuppressLint("NewApi")
    private final ad exitSharedElementCallback = new ad() {
        @Override
        public void a(List<String> names, Map<String, View> sharedElements) {
            names.clear();
            sharedElements.clear();
        }
    };

    @SuppressLint("NewApi")
    private final ad enterSharedElementCallback = new ad() {
        @Override
        public void a(List<String> names, Map<String, View> sharedElements) {
            if (isExiting) {
                ImageView sharedView = null;
                ImageDetailFragment fragment = currentFragment;
                // The current page's image counts only if it is visible inside this window's decor
                // view; otherwise both collections are cleared and nothing is mapped.
                if (ImageDetailFragment.isViewVisibleIn(fragment.slideImageView,
                        fragment.getActivity().getWindow().getDecorView())) {
                    sharedView = fragment.slideImageView;
                }

                if (sharedView == null) {
                    names.clear();
                    sharedElements.clear();
                } else if (startingPosition != currentPosition) {
                    names.clear();
                    names.add(ViewCompat.o(sharedView));
                    sharedElements.clear();
                    sharedElements.put(ViewCompat.o(sharedView), sharedView);
                }
            }
        }
    };

    /**
     * Acts only when the static ImageDetailFragment.errorCode is 403; any other value leaves the
     * views unchanged.
     */
    public final void showErrorState(){
        if (ImageDetailFragment.errorCode == 403){
            emptyView.setText(getString(R.string.msg_fetch_error));
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);
            pager.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Restores the views, then starts a fresh copy of this activity with the same
                    // extras; extra_image, position and extra_starting_item_position all carry
                    // currentPosition, so a failure on page 4 reopens on page 4 rather than the
                    // original start.
                    pager.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);

                    Intent intent = new Intent(getApplicationContext(), ImageDetailActivity.class);
                    intent.putExtra("extra_image", currentPosition);
                    intent.putExtra("albumName", albumName);
                    intent.putExtra("isSearch", isSearch);
                    intent.putExtra("searchKey", searchKey);
                    intent.putExtra("Album_Id", albumId);
                    intent.putExtra("img_Json", imgJson);
                    intent.putExtra("Album_Pos", albumPosition);
                    intent.putExtra("position", currentPosition);
                    intent.putExtra("similarDetail", isSimilarDetail);
                    intent.putExtra("extra_starting_item_position", currentPosition);
                    // This instance finishes before the copy starts, so back from the copy does
                    // not return to the failed screen.
                    finish();
                    startActivity(intent);
                }
            });
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_pager);
        Intent gotIntent = getIntent();

        albumName = gotIntent.getStringExtra("albumName");
        isSearch = gotIntent.getBooleanExtra("isSearch", false);
        searchKey = gotIntent.getStringExtra("searchKey");
        albumId = gotIntent.getStringExtra("Album_Id");
        imgJson = gotIntent.getStringExtra("img_Json");
        albumPosition = gotIntent.getIntExtra("Album_Pos", 0);
        int position = gotIntent.getIntExtra("position", 0);
        isSimilarDetail = gotIntent.getBooleanExtra("similarDetail",false);

        // Resetting the LogManager drops its handlers, and setting the root logger and the two
        // named loggers to OFF silences java.util.logging output in this process.
        LogManager.getLogManager().reset();
        Logger.getLogger("").setLevel(Level.OFF);

        Logger.getLogger("com.amazonaws").setLevel(Level.OFF);
        Logger.getLogger("AmazonS3Client").setLevel(Level.OFF);

        // When ServerConfig.s3Client is unset, the region is configured and
        // MainActivity.s3ClientWasMissing is set. onBackPressed reads that flag to choose finish()
        // over finishAfterTransition().
        if (ServerConfig.s3Client == null) {
            MainActivity.s3ClientWasMissing = true;
            CloudStorageApp.configureRegion(getApplicationContext());
        }

        // similarDetail wins over isSearch: similarDetail false with isSearch true gives recent,
        // both false give albumPhotos.
        images = isSimilarDetail ? AppController.featured : !isSearch ? AppController.albumPhotos: AppController.recent;

        // With no list to page over, the app's launch intent is started with CLEAR_TOP and the
        // task is finished; the return skips all view setup below.
        if (images == null){
            // Relaunch the app when the image list is gone
            Context context = getBaseContext();
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finishAffinity();
            return;
        }


        pager = (ViewPager) findViewById(R.id.pager);
        emptyView = (TextView) findViewById(R.id.d_emptyView);
        retryButton = (LinearLayout) findViewById(R.id.d_retryButton);

        localStore = new WallpaperStore(getApplicationContext());


        // Only the non-similar path calls ActivityCompat.b and registers the enter callback.
        if (!isSimilarDetail) {
            ActivityCompat.b(this);
            ActivityCompat.a(this, enterSharedElementCallback);

        }

        // Similar detail takes its start from the position extra; the other paths use
        // extra_starting_item_position.
        if (!isSimilarDetail) {
            startingPosition = getIntent().getIntExtra("extra_starting_item_position", 0);
        }else{
            startingPosition = position;
        }
        // On recreation the saved page wins over the intent.
        currentPosition =
                savedInstanceState == null ? startingPosition
                        : savedInstanceState.getInt("state_current_page_position");

        if (ImageDetailFragment.errorCode == 403) showErrorState();

        // Publishes the current item's downloadCount as WallpaperListFragment.scrollTarget and
        // raises scrollPending.
        if (!isSimilarDetail){
            WallpaperListFragment.scrollTarget = images.get(currentPosition).downloadCount;
            WallpaperListFragment.scrollPending = true;
        }



        fragmentTitle = getString(R.string.fragment_photos);

        // The adapter keeps the list reference held now; reassigning images later does not change
        // what it pages over.
        pagerAdapter = new ImagePagerAdapter(b(), images);

        pager.setAdapter(pagerAdapter);

        // A position of -1 skips setCurrentItem and leaves the pager on its default page.
        if (currentPosition != -1) {
            pager.setCurrentItem(currentPosition);
            lastPosition = currentPosition;
        }


        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isSimilarDetail) {
                    // The lookup runs after layout so the page views exist; the tag for page 3 is
                    // "mFab_3", and a missing button is skipped.
                    fab = (FloatingActionButton) pager.findViewWithTag("mFab_" + String.valueOf(currentPosition));
                    if (fab != null) {
                        fab.b();
                    }
                }
                // Only needed for the first layout pass
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // removeOnGlobalLayoutListener arrived in API 16, so older releases use the
                    // older name.
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        // a receives a page position and b a scroll state; the listener is appended to pager.d
        // below.
        ViewPager.i pageListener = new ViewPager.i() {
            @Override
            public void a(final int position) {
                // While offline the pager is hidden and currentPosition is not updated; retry taps
                // do nothing until the network returns, then the views are restored and a reruns
                // with the same position.
                if(!CloudStorageApp.isNetworkAvailable(getApplicationContext())) {
                    emptyView.setText(getString(R.string.no_connection));
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);
                    pager.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (CloudStorageApp.isNetworkAvailable(getApplicationContext())) {

                                pager.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                retryButton.setVisibility(View.GONE);

                                a(position);
                            }
                        }
                    });
                }else{
                    // Online, showErrorState runs first and does nothing unless the code is 403;
                    // then the position, scroll target and tagged views follow the new page.
                    showErrorState();
                    currentPosition = position;
                    if (!isSimilarDetail){
                        WallpaperListFragment.scrollTarget = images.get(currentPosition).downloadCount;
                    }
                    lastPosition = position;
                    if (!isSimilarDetail) {
                        // The toolbar tag has no underscore, e.g. "mToolbar3", unlike "mFab_3";
                        // either view may be absent.
                        Toolbar mToolbar = (Toolbar) pager.findViewWithTag("mToolbar" + String.valueOf(position));
                        if (mToolbar != null) {
                            mToolbar.setTitle(albumName);
                        }
                        fab = (FloatingActionButton) pager.findViewWithTag("mFab_" + String.valueOf(position));
                        if (fab != null) {
                            fab.b();
                        }
                    }
                }
            }

            @Override
            public void b(int state) {
                // parent_artist is hidden on every scroll-state change, similar detail included;
                // the button calls depend on state: b(null, true) while dragging, a(null, true)
                // when idle or settling.
                View artistLayout = pager.findViewById(R.id.parent_artist);
                artistLayout.setVisibility(View.GONE);
                if (state == ViewPager.SCROLL_STATE_DRAGGING && !isSimilarDetail) {
                    if (fab != null) {
                        fab.b(null, true);
                    }
                } else if ((state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) && !isSimilarDetail) {
                    if (fab != null) {
                        fab.a(null, true);
                    }
                }
            }
        };
        // pager.d is created on first use so the listener can be appended.
        if (pager.d == null) {
            pager.d = new ArrayList<>();
        }
        pager.d.add(pageListener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The list is read again from AppController so this activity follows whatever list is
        // stored there now, and the scroll target is republished for currentPosition.
        if (!isSimilarDetail) {
            images = !isSearch ? AppController.albumPhotos : AppController.recent;
            WallpaperListFragment.scrollTarget = images.get(currentPosition).downloadCount;
        }else{
            images = AppController.featured;
        }

        // Cleared again in onUserLeaveHint.
        MainActivity.isForeground = true;
        if (fab != null) fab.a(null, true);

        // The "null" default means no stored language; that case never raises the reset dialog.
        String previousLanguage = getSharedPreferences("appLang", Context.MODE_PRIVATE).getString("Language", "null");
        String currentLanguage = "en";

        android.support.v4.d.a.a(Resources.getSystem().getConfiguration());
        Locale current = c.b();
        if (current != null) {
            currentLanguage = current.getLanguage();
        }

        // The device language is folded to one of three values: "kk" gives "ru", "az" gives "tr",
        // and "de" gives "en".
        if (!currentLanguage.equals("ru") && !currentLanguage.equals("kk") && !currentLanguage.equals("uk")
                && !currentLanguage.equals("ky") && !currentLanguage.equals("be") && !currentLanguage.equals("lv")
                && !currentLanguage.equals("et") && !currentLanguage.equals("lt")){
            if (currentLanguage.equals("tr") || currentLanguage.equals("az")) {
                currentLanguage = "tr";
            } else {
                currentLanguage = "en";
            }
        }else{
            currentLanguage = "ru";
        }

        boolean changeDefaultLang = false;
        // For example, a stored "en" with a device now in Kazakh folds to "ru", differs, and
        // raises the dialog.
        if (previousLanguage != null && !previousLanguage.equals("null") && !previousLanguage.equals(currentLanguage)) {
            changeDefaultLang = true;
        }

        if (changeDefaultLang) {
            // Closes any activities this one started with request codes 101 and 102 before the
            // dialog appears.
            finishActivity(101);
            finishActivity(102);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.b(getString(R.string.reset_app));
            builder.a(false);
            builder.a(getString(R.string.alert_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK relaunches the app from its launch intent with CLEAR_TOP and ends the
                    // task, as the null-list path in onCreate does.
                    Context context = getBaseContext();
                    Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finishAffinity();
                    return;
                }
            });
            AlertDialog alert = builder.a();
            // show the alert message
            alert.show();
            alert.a_5.o.setTextColor(getResources().getColor(R.color.myPrimaryColor));
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("state_current_page_position", currentPosition);
    }

    @SuppressLint("NewApi")
    @Override
    public void onStart() {
        // load content-json asyncronous
        Thread imListThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The cache key is built from the region and content language: a regionName of
                    // "EU_WEST_1" with preLang "ru" gives "eu-west-1-ru-new", and an empty preLang
                    // gives "eu-west-1--new".
                    android.content.SharedPreferences prefs = getSharedPreferences("contentLanguageAuto", Context.MODE_PRIVATE);
                    boolean isLangAuto = prefs.getBoolean("auto", false);
                    String preLang = "";
                    // preLang is "tr" or "ru" only when automatic content language is on and
                    // ServerConfig.language matches; otherwise it stays empty.
                    if (isLangAuto && ServerConfig.language.equals("tr")) {
                        preLang = "tr";
                    }
                    if (isLangAuto && ServerConfig.language.equals("ru")) {
                        preLang = "ru";
                    }

                    String contentUuid = ServerConfig.regionName.toLowerCase().replace("_", "-");
                    android.content.SharedPreferences contentPrefs = getSharedPreferences("contentAlbumList", Context.MODE_PRIVATE);
                    String json = contentPrefs.getString(contentUuid + "-" + preLang + "-new", "null");

                    Gson gson = new Gson();
                    try {
                        // A missing entry returns early and a parse failure is caught, so in both
                        // cases AppController.popular keeps its earlier value; a successful parse
                        // assigns it from this background thread.
                        if ((json == null || json.equals("null"))) return;
                        List<Wallpaper> parsed = Arrays.asList(gson.fromJson(json, Wallpaper[].class));
                        // Arrays.asList is fixed-size, so its items are copied into a growable
                        // ArrayList.
                        AppController.popular = new ArrayList<Wallpaper>(parsed);
                    } catch (Exception e) {
                        //Do nothing, safe fail
                    }

                } catch (Exception e) {
                    //Do nothing, safe fail
                }
            }
        });
        imListThread.start();

        // Hide the FAB while the shared element enter transition runs
        if (!isSimilarDetail && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getSharedElementEnterTransition().addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionStart(Transition transition) {
                    if (fab != null) fab.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (fab != null) fab.a(null, true);
                }
            });
        }
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Set first so the enter callback sees it when the return transition asks for shared
        // elements.
        isExiting = true;
        if (!isSimilarDetail) {
            Toolbar mToolbar = (Toolbar) pager.findViewWithTag("mToolbar" + String.valueOf(currentPosition));
            if (mToolbar != null) {
                // The title is cleared before leaving the page.
                mToolbar.setTitle("");
            }
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
            // The caller receives both positions to work out which item the return transition
            // should land on.
            Intent intent = new Intent();
            intent.putExtra("extra_starting_item_position", startingPosition);
            intent.putExtra("extra_current_item_position", currentPosition);
            setResult(RESULT_OK, intent);
            // s3ClientWasMissing is raised in onCreate when the client was unset; then, or before
            // API 21, where finishAfterTransition does not exist, the plain finish path runs with
            // the exit callback.
            if (MainActivity.s3ClientWasMissing || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                ActivityCompat.a(this, exitSharedElementCallback);
                finish();
            } else {
                finishAfterTransition();
            }

        }
        // For similar detail no result is set, and this call is the only step that ends the
        // activity.
        super.onBackPressed();
    }

    @Override
    public void onUserLeaveHint() {
        MainActivity.isForeground = false;
        super.onUserLeaveHint();
    }

    @Override
    public void onClick(View v) {
        Intent fullScreenIntent = new Intent(getApplicationContext(), FullScreenViewActivity.class);

        // The clicked view's id serves as the index into images, so it must be a valid page
        // position.
        Wallpaper thumbImage = images.get(v.getId());

        // Extensions are stripped wherever they occur: "a/b.jpg" becomes "a/b", and ".png" and
        // ".PNG" are removed the same way.
        String imageTitle = thumbImage.fullUrl.replace(".jpg", "");
        imageTitle = imageTitle.replace(".JPG", "");

        imageTitle = imageTitle.replace(".png", "");
        imageTitle = imageTitle.replace(".PNG", "");

        fullScreenIntent.putExtra("imageTitle", imageTitle);
        // The full-screen screen gets the thumbnail URL as imageUrl, with the stripped full URL as
        // its title.
        fullScreenIntent.putExtra("imageUrl", thumbImage.thumbUrl);
        fullScreenIntent.putExtra("imageJson", thumbImage.json);

        startActivity(fullScreenIntent);
    }

    /**
     * Pages over a fixed list reference and records the last page object passed to its
     * three-argument a override in currentFragment.
     */
    final class ImagePagerAdapter extends q {

        private List<Wallpaper> items;

        public ImagePagerAdapter(l fm, List<Wallpaper> wallpapers) {
            super(fm);
            // Stores the passed list reference.
            this.items = wallpapers;
        }

        @Override
        public int c() {
            // Returns items.size(); an empty list yields no pages.
            return items.size();
        }

        @Override
        public Fragment a(int position) {

            // Builds one ImageDetailFragment per position from that item's fields, along with the
            // list size as a String and the starting position.
            Wallpaper item = items.get(position);

            return ImageDetailFragment.newInstance(isSimilarDetail, albumId, albumName, albumPosition, isSearch, searchKey,
                    String.valueOf(items.size()), item.json, item.thumbUrl, item.fullUrl, position
                    , item.downloadCount, startingPosition, item.isFeatured, item.title, item.description, item.categoryId, item.author, item.license, item.website, item.tags);
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            super.a(container, position, object);

            // Recorded after the superclass call so the enter callback always reads the latest
            // object passed here.
            currentFragment = (ImageDetailFragment) object;
        }
    }

}
