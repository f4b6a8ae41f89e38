/*
 * Hosts the wallpaper browser: drawer selections in onItemSelected swap a WallpaperListFragment or
 * SettingsFragment into the content area or launch rating and sharing, and a query typed in the
 * search view pushes a search-mode list. onActivityReenter stores the extras returned by a detail
 * screen, which the shared-element callback reads once to retarget the transition to the grid cell
 * now current, and counts returns toward showing the interstitial loaded in onStart. onBackPressed
 * needs two presses within two seconds to exit and may first show a rating prompt driven by
 * preference counters. onResume offers a restart when the saved language group differs from the
 * system locale's group.
 */
package com.eldavan.wallpapers;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.ad;
import android.support.v4.d.c;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.model.Album;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class MainActivity extends AppCompatActivity implements OnRowSelectedListener {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Index of the last handled drawer entry; onItemSelected ignores a selection equal to it, and
     * as an int field it starts at 0.
     */
    public int currentPosition;
    public NavigationDrawerFragment navigationDrawer;
    InterstitialAd interstitialAd;
    /**
     * Set by the first back press at the root and cleared by a handler 2000 ms later; only a press
     * made while it is set goes on to the rating and exit logic.
     */
    boolean backPressedOnce = false;
    /**
     * Decides whether the second back press calls super.onBackPressed; the rating dialog's buttons
     * set it from their listeners, and nothing in onBackPressed sets it back to false.
     */
    Boolean allowExit = false;
    private Toolbar toolbar;
    /**
     * isFirstNavigation stays true until the first content fragment is committed (or the activity
     * is restored), and picks the shorter transaction chain plus rotation recording in
     * onItemSelected; isSearch comes from the launching intent and sends back presses straight to
     * the default behaviour.
     */
    private Boolean isFirstNavigation = true, hasSavedState, isSearch;
    private Fragment currentFragment;
    private boolean autoLanguage;
    private List<Album> drawerItems;
    private String fragmentTag, searchQuery, languageKeyName;
    /**
     * Extras from the returning detail screen, set in onActivityReenter and cleared by the
     * shared-element callback after one use; while null the callback takes the system-bar branch.
     */
    private Bundle reenterBundle;
    private Display display;
    private boolean updateAvailable = false;
    /**
     * Passed to ActivityCompat in onCreate. With reenter extras whose starting and current
     * positions differ, it replaces the names and views with the single grid child tagged
     * "mImageView_" plus the current position, e.g. current position 5 looks up tag mImageView_5;
     * if no child has that tag the mapping is left untouched. Equal positions also leave it
     * untouched.
     */
    private final ad sharedElementCallback = new ad() {
        @Override
        public void a(List<String> names, Map<String, View> sharedElements) {
            if (reenterBundle != null) {
                int startingPosition = reenterBundle.getInt("extra_starting_item_position");
                int currentPosition = reenterBundle.getInt("extra_current_item_position");
                if (startingPosition != currentPosition) {
                    // The current item differs from the starting one, so its grid view
                    // becomes the shared element.
                    String newTransitionName = "mImageView_" + String.valueOf(currentPosition);
                    View gridView = findViewById(R.id.grid_view);
                    View newSharedElement = gridView.findViewWithTag(newTransitionName);
                    if (newSharedElement != null) {
                        names.clear();
                        names.add(newTransitionName);
                        sharedElements.clear();
                        sharedElements.put(newTransitionName, newSharedElement);
                    }
                }
                // Dropping the extras makes every later call take the system-bar branch until
                // another return sets them again.
                reenterBundle = null;
            } else {
                // Without reenter extras the navigation and status bar background views are added
                // to both the name list and the map; either may be absent, hence the separate null
                // checks.
                View navigationBar = findViewById(android.R.id.navigationBarBackground);
                View statusBar = findViewById(android.R.id.statusBarBackground);
                if (navigationBar != null) {
                    names.add(ViewCompat.o(navigationBar));
                    sharedElements.put(ViewCompat.o(navigationBar), navigationBar);
                }
                if (statusBar != null) {
                    names.add(ViewCompat.o(statusBar));
                    sharedElements.put(ViewCompat.o(statusBar), statusBar);
                }
            }
        }
    };
    /**
     * Display rotation recorded at the first fragment commit, -1 otherwise; a commit only happens
     * when the current rotation differs, and since Display rotations run 0 to 3, -1 never blocks
     * it.
     */
    private int lastRotation = -1;

    /**
     * Static, so one value is shared across instances: set in onResume, cleared in onDestroy and
     * onUserLeaveHint.
     */
    static boolean isForeground;
    static boolean wasPaused = false;

    static boolean s3ClientWasMissing;

    /**
     * Turns a drawer position into content: positions 0 and 1 build the two fixed lists, and later
     * entries are told apart by comparing the entry's coverUrl text with the localized settings,
     * rate and share labels; any other entry opens that album's list with its title and cover. The
     * drawer list's layout-manager state is handed to whichever fragment is built.
     */
    @Override
    public void onItemSelected(int position) {
        if (currentPosition != position) {
            if (!isFirstNavigation) {
                // Resetting to -1 on every selection after the first guarantees that the rotation
                // check below passes.
                lastRotation = -1;
            }

            // Albums are reloaded from the store on each selection; position must be a valid index
            // into this list or get throws before anything changes.
            drawerItems = AppController.getInstance().getWallpaperStore().getAlbums();

            Parcelable recyclerViewState = ((RecyclerView) findViewById(R.id.drawerList)).getLayoutManager().e();
            String albumName = drawerItems.get(position).title;
            String coverImage = drawerItems.get(position).coverUrl;
            Integer albumPos = position;

            // Rate and share open other apps and leave the shown fragment unchanged
            selection:
            {
                switch (position) {
                    case 0:

                        currentFragment = new WallpaperListFragment();
                        // Entries 0 and 1 differ only in the trailing index passed to newInstance;
                        // neither carries search text or album data.
                        currentFragment = WallpaperListFragment.newInstance(false, null, null, null, null, 0, recyclerViewState);
                        break;
                    case 1:

                        currentFragment = new WallpaperListFragment();
                        currentFragment = WallpaperListFragment.newInstance(false, null, null, null, null, 1, recyclerViewState);
                        break;
                    default:

                        // Both sides are trimmed before comparing, so stray spaces in the entry
                        // text or the resource still match.
                        String settingsString = getApplicationContext().getString(R.string.nav_drawer_settings);
                        String rateString = getString(R.string.nav_drawer_rate);
                        String shareString = getString(R.string.nav_drawer_share);

                        String navDrawerTitle = drawerItems.get(position).coverUrl;

                        if (navDrawerTitle.trim().equals(settingsString.trim())) {

                            currentFragment = new SettingsFragment();
                            currentFragment = SettingsFragment.newInstance(albumPos, recyclerViewState);

                        } else if (navDrawerTitle.trim().equals(rateString.trim())) {

                            // Opens the store page through a market URI; when no activity handles
                            // it, the ActivityNotFoundException branch opens the same page over
                            // https instead.
                            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                            }
                            // Leaving the labelled block skips the commit, so the shown fragment
                            // stays, yet currentPosition below still moves to this entry, so
                            // selecting it again right away does nothing.
                            break selection;

                        } else if (navDrawerTitle.trim().equals(shareString.trim())) {

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_text) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                            sendIntent.setType("text/plain");
                            // Request code 102 is one of the three that onResume finishes when it
                            // detects a language mismatch.
                            startActivityForResult(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)), 102);
                            break selection;

                        } else {

                            currentFragment = new WallpaperListFragment();
                            currentFragment = WallpaperListFragment.newInstance(false, null, null, albumName, coverImage, albumPos, recyclerViewState);

                        }

                        break;
                }

                // Commits only when a fragment exists and the rotation differs from lastRotation,
                // e.g. rotation 0 against the reset value -1 passes.
                if (currentFragment != null && lastRotation != display.getRotation()) {
                    android.support.v4.app.l supportManager = b();
                    // The first commit omits the extra transaction call used for later selections,
                    // then clears isFirstNavigation and records the rotation at that moment.
                    if (isFirstNavigation) {
                        supportManager.a().a(currentFragment).c();
                        isFirstNavigation = false;
                        lastRotation = display.getRotation();
                    } else {
                        supportManager.a().a(currentFragment).a().c();
                    }
                }
            }
            // Updated for every handled position, including rate and share, which left the block
            // early.
            currentPosition = position;
        }
    }

    /**
     * Runs when a detail screen returns here: it copies the returned extras for the shared-element
     * callback, scrolls the grid to the target, defers the remaining transition work to one
     * pre-draw pass, and advances the interstitial counter.
     */
    @Override
    public void onActivityReenter(int requestCode, Intent data) {
        super.onActivityReenter(requestCode, data);
        // Requires a non-null data intent; the copy keeps the values for the callback after this
        // method returns.
        reenterBundle = new Bundle(data.getExtras());
        int startingPosition = reenterBundle.getInt("extra_starting_item_position");

        // Static value read from WallpaperListFragment, so it holds whatever that class stored
        // last.
        int target = WallpaperListFragment.scrollTarget;
        final RecyclerView gridView = findViewById(R.id.grid_view);
        gridView.b(target);
        ActivityCompat.b(this);
        // The listener removes itself, so it runs once. It repeats the scroll after a layout
        // request in the first pre-draw pass, and starting the postponed transition must stay
        // after that scroll.
        gridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                gridView.getViewTreeObserver().removeOnPreDrawListener(this);
                gridView.requestLayout();
                gridView.b(target);
                ActivityCompat.c(MainActivity.this);
                return true;
            }
        });

        // Counter under counterValue, default 1: each return stores one more until a return reads
        // 7 or more, which resets it to 1 and shows the ad. From a fresh start, returns one to six
        // store 2 to 7 and the seventh return shows the ad, so every seventh return does.
        SharedPreferences prefs = getSharedPreferences("interstitialCount", 0);
        Integer interstitialNumber = prefs.getInt("counterValue", 1);

        if (interstitialNumber >= 7) {
            SharedPreferences.Editor resetPrefs = prefs.edit();
            resetPrefs.clear();
            resetPrefs.putInt("counterValue", 1);
            resetPrefs.commit();

            // If the ad is not loaded yet nothing is shown, and since the counter was already
            // reset the next chance is seven returns later.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

        } else {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("counterValue", ++interstitialNumber);
            editor.commit();

        }

    }


    /**
     * Back closes an open drawer first, search screens use the default behaviour, and the support
     * fragment manager is checked before the exit path. At the root the first press only shows a
     * toast and arms backPressedOnce; a second press within 2000 ms runs the rating logic and
     * exits only if allowExit is true.
     */
    @Override
    public void onBackPressed() {
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.drawerLayout.f(navigationDrawer.drawerView);
        } else {
            if (isSearch)
                super.onBackPressed();
            else {
                if (b().d() > 0)
                    b().b();
                else {
                    if (backPressedOnce) {
                        // All rating state lives in the rateSetting preferences: cValue counts
                        // double-press exits, laterValue counts exits since Later was chosen, and
                        // the flags later, donot and rated suppress the prompt.
                        final SharedPreferences prefs = getSharedPreferences("rateSetting", 0);
                        final Integer counter = prefs.getInt("cValue", 1);
                        Integer counterLater = prefs.getInt("laterValue", 1);
                        Boolean later = prefs.getBoolean("later", false);
                        Boolean donot = prefs.getBoolean("donot", false);
                        Boolean rated = prefs.getBoolean("rated", false);

                        // cValue stops rising at 10, so from then on every double press shows the
                        // prompt unless a flag is set; from a fresh start the tenth exit is the
                        // first to read 10.
                        if (counter >= 10) {

                            // With any of the three flags set the prompt is skipped and this press
                            // exits.
                            if (!donot && !rated && !later) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.a(getString(R.string.pref_title_rateapp));
                                builder.b(getString(R.string.pref_summary_rateapp));
                                builder.a(R.drawable.star_enabled);
                                // The OK button opens the store page like the drawer's rate entry,
                                // then stores rated so this check skips the prompt from then on.
                                builder.a(getString(R.string.alert_OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                        try {
                                            startActivity(goToMarket);
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                                        }

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("rated", true);
                                        editor.commit();

                                        allowExit = true;
                                    }
                                });
                                // Declining stores donot, which keeps the prompt away as long as
                                // the flag is set.
                                builder.b(getString(R.string.alert_NO), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("donot", true);
                                        editor.commit();
                                        allowExit = true;
                                    }
                                });
                                String laterText = getString(R.string.alert_LATER);
                                // Later sets the later flag and restarts laterValue at 0; the
                                // counting below clears the flag again after enough exits.
                                DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        allowExit = true;
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("later", true);
                                        editor.putInt("laterValue", 0);
                                        editor.commit();
                                    }
                                };
                                // Third dialog button, set on the builder's parameters
                                builder.a.o = laterText;
                                builder.a.q = laterListener;
                                // The buttons run afterwards from their listeners, so on this
                                // press allowExit is true only if an earlier press set it; the
                                // code below still updates laterValue before any button is tapped.
                                builder.b();
                            } else
                                allowExit = true;

                        } else if (counter < 10) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("cValue", counter + 1);
                            editor.commit();

                            allowExit = true;
                        }

                        // laterValue rises by one per double press until it reads 10, after which
                        // each press clears later. After choosing Later (value 0), ten exits store
                        // 1 to 10 and the eleventh clears the flag so the prompt can return.
                        if (counterLater < 10) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("laterValue", counterLater + 1);
                            editor.commit();
                        } else if (counterLater >= 10) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("later", false);
                            editor.commit();
                        }

                        // The press exits only when allowExit is true.
                        if (allowExit)
                            super.onBackPressed();

                    } else {

                        // First press at the root only arms the flag and warns with a toast.
                        backPressedOnce = true;
                        Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();

                        //Handler for reset for back press counter
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressedOnce = false;
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    /**
     * Order matters here: logging is silenced first, the region check is started, the layout is
     * set before any view lookup, the drawer fragment is wired before the initial selection, and
     * the drawer listener is attached only after the automatic open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the global LogManager and turns off the root logger and two client loggers by
        // name, so java.util.logging output from this process is dropped.
        java.util.logging.LogManager log = java.util.logging.LogManager.getLogManager();
        log.reset();
        Logger logger = Logger.getLogger("");
        logger.setLevel(Level.OFF);

        Logger awsLogger = Logger.getLogger("com.amazonaws");
        awsLogger.setLevel(Level.OFF);
        Logger s3ClientLogger = Logger.getLogger("AmazonS3Client");
        s3ClientLogger.setLevel(Level.OFF);

        SharedPreferences automaticLanguage = getSharedPreferences("contentLanguageAuto", 0);
        // Read once per creation; the search handler uses it to map the query to a category key.
        autoLanguage = automaticLanguage.getBoolean("auto", false);

        final SharedPreferences shRegion = getSharedPreferences("latency-updated", 0);
        final String latencyUpdate = shRegion.getString("latencyUpdate", null);

        // With no stored latencyUpdate, or the text "null", selectFastestRegion runs only if the
        // flag for the current origin is false: regionSetted_A when serverOrigin contains
        // AmazonS3, regionSetted_D otherwise.
        if (latencyUpdate == null || latencyUpdate.equals("null")) {

            final SharedPreferences sharedRegion = getSharedPreferences("sharedREGION", 0);

            Boolean regionSetted_A = sharedRegion.getBoolean("regionSetted_A", false);
            Boolean regionSetted_D = sharedRegion.getBoolean("regionSetted_D", false);

            if (ServerConfig.serverOrigin.contains("AmazonS3") ? !regionSetted_A : !regionSetted_D)
                CloudStorageApp.selectFastestRegion(getApplicationContext());

        } else {

            // Otherwise a background thread checks the remote update file: a HEAD request must
            // answer 200, then the body is read over a second connection, and any line that
            // differs from the stored value after trimming sets updateAvailable and triggers
            // selectFastestRegion. Any exception, such as no network, is swallowed so startup
            // carries on.
            new Thread(new Runnable() {
                public void run() {

                    try {

                        String updateDate;
                        URL url;

                        // The file's host depends on whether serverOrigin contains AmazonS3, the
                        // same test used for the region flags above.
                        if (ServerConfig.serverOrigin.contains("AmazonS3")) {

                            updateDate = "https://storage-east.example/latency/updateDate.txt";

                        } else {

                            updateDate = "https://storage-west.example/latency/updateDate.txt";
                        }


                        url = new URL(updateDate);
                        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                        urlConn.setRequestMethod("HEAD");
                        urlConn.connect();

                        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                            String str;

                            while ((str = in.readLine()) != null) {

                                if (!str.trim().equals(latencyUpdate.trim())) {
                                    updateAvailable = true;
                                }
                            }
                            in.close();
                        }

                        if (updateAvailable)
                            CloudStorageApp.selectFastestRegion(getApplicationContext());

                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Kept for the rotation comparisons in onItemSelected.
        display = wm.getDefaultDisplay();

        // A restored instance counts as already navigated, so its later commits skip the
        // first-commit branch and no initial selection is made below.
        if (savedInstanceState == null) {
            hasSavedState = false;
        } else {
            hasSavedState = true;
            isFirstNavigation = false;
        }

        setContentView(R.layout.activity_main);

        ActivityCompat.b(this, sharedElementCallback);

        toolbar = findViewById(R.id.toolbar_actionbar);
        a(toolbar);
        toolbar.a(this, R.style.Toolbar_TitleText);
        toolbar.setContentInsetStartWithNavigation(0);

        toolbar.a();

        // Comes from the platform fragment manager, while the content fragments go through the
        // support manager.
        navigationDrawer = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.fragment_drawer);

        // Attach the drawer fragment to the drawer layout and toolbar
        NavigationDrawerFragment navDrawer = navigationDrawer;
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer view, layout and toggle are assigned before the initial selection below and
        // before the drawer is opened or given its listener.
        navDrawer.drawerView = navDrawer.getActivity().findViewById(R.id.fragment_drawer);
        navDrawer.drawerLayout = drawerLayout;
        navDrawer.drawerToggle = new NavigationDrawerFragment.LearningDrawerToggle(navDrawer, navDrawer.getActivity(), navDrawer.drawerLayout, toolbar);

        Intent intent = getIntent();
        // A search launch needs the search and languageKeyName extras, since both are trimmed
        // without null checks.
        isSearch = intent.getBooleanExtra("isSearch", false);

        if (isSearch) {

            if (!hasSavedState) {

                searchQuery = intent.getStringExtra("search");
                // Strips leading and trailing whitespace only, e.g. "  red cars " becomes "red
                // cars".
                searchQuery = searchQuery.replaceAll("^\\s+", "").replaceAll("\\s+$", "");
                languageKeyName = intent.getStringExtra("languageKeyName");
                languageKeyName = languageKeyName.replaceAll("^\\s+", "").replaceAll("\\s+$", "");

                currentFragment = new WallpaperListFragment();
                currentFragment = WallpaperListFragment.newInstance(true, searchQuery, languageKeyName, null, null, 0, null);
                // The search list is committed directly and isFirstNavigation cleared, so later
                // commits take the non-first path.
                b().a().a(currentFragment).c();
                isFirstNavigation = false;

            }

        } else {
            if (!hasSavedState) {
                // Fresh non-search starts select drawer entry 1.
                navigationDrawer.selectItem(1);
            }

        }

        // Opened after the first selection, which closes the drawer, and before the listener is
        // set, so it opens by itself until the user has once opened it.
        if (!navDrawer.drawerLearned && !navDrawer.fromSavedState) {
            navDrawer.drawerLayout.e(navDrawer.drawerView);
        }
        // Posted, so the toggle sync runs after onCreate returns and not during it.
        navDrawer.drawerLayout.post(new NavigationDrawerFragment.SyncToggleRunnable(navDrawer));
        navDrawer.drawerLayout.setDrawerListener(navDrawer.drawerToggle);

    }

    /**
     * The search menu is built only while the drawer is closed; with the drawer open the default
     * menu is used and no search view exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!navigationDrawer.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);

            final MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            // Unlimited max width and a non-iconified state keep the text field expanded across
            // the toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);

            SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setHintTextColor(Color.parseColor("#00BCD4"));
            searchAutoComplete.setTextColor(Color.parseColor("#00BCD4"));
            searchAutoComplete.setBackgroundColor(Color.parseColor("#E0F7FA"));
            searchAutoComplete.setBackgroundResource(R.drawable.edittext_rounded_corner);

            // The magnifier icon is removed from its parent so only the styled text field shows.
            View v = searchView.findViewById(R.id.search_mag_icon);
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.removeView(v);

            // The handler trims the query and, with automatic language on and a content language
            // other than en, tries to swap it for a category key from the content-<language>-LANG
            // preferences before pushing a search list.
            searchView.setOnQueryTextListener(new SearchView.c() {
                @Override
                public boolean a(String query) {
                    searchQuery = query;
                    searchQuery = searchQuery.replaceAll("^\\s+", "").replaceAll("\\s+$", "");
                    String languageKeyName = searchQuery;

                    if (autoLanguage && !ServerConfig.language.equals("en")) {

                        SharedPreferences sp = getSharedPreferences("content-" + ServerConfig.language + "-LANG", 0);
                        // Reads whichever value the map iterator yields first; an empty file or
                        // the text "null" skips the lookup and the trimmed query stays the key.
                        String savedContent = sp.getAll().isEmpty() ? null : String.valueOf(sp.getAll().values().iterator().next());

                        if (savedContent != null && !savedContent.equals("null")) {

                            String[] spContent = savedContent.split(",");

                            // Piece 0 is skipped; in each later piece the title is the text after
                            // the last '=' and the key the text before the first '=', e.g.
                            // "12=Nature" for query "nat" gives key "12". The first
                            // case-insensitive match wins.
                            for (int c = 1; c < spContent.length; c++) {
                                int position = spContent[c].lastIndexOf("=");
                                String catTitle = spContent[c].substring(position + 1);
                                if (catTitle.toLowerCase().contains(searchQuery.toLowerCase())) {
                                    position = spContent[c].indexOf("=");
                                    languageKeyName = spContent[c].substring(0, position);
                                    break;
                                }
                            }
                        }
                    }
                    // Pushes a search-mode list the same way later drawer selections are
                    // committed, then closes the drawer and clears and collapses the search view.
                    fragmentTag = "searchFragment";
                    currentFragment = new WallpaperListFragment();
                    currentFragment = WallpaperListFragment.newInstance(true, searchQuery, languageKeyName, null, null, 0, null);
                    b().a().a(currentFragment).a().c();

                    navigationDrawer.drawerLayout.f(navigationDrawer.drawerView);

                    searchView.setQuery$609c24db("");
                    searchView.b();
                    searchItem.collapseActionView();

                    return true;
                }
            });

            // Losing focus collapses the search item, so tapping elsewhere closes the field.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        searchItem.collapseActionView();
                    }
                }
            });
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isForeground = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps the system locale to a group: ru, kk, uk, ky, be, lv, et and lt give ru, tr and az give
     * tr, anything else gives en, e.g. kk gives ru and de gives en. When the saved Language
     * preference differs from that group, activities started for request codes 100 to 102 are
     * finished and a non-cancelable dialog offers a restart.
     */
    @Override
    public void onResume() {
        super.onResume();

        isForeground = true;
        wasPaused = false;

        String appLanguage;
        String languageToLoad = "en";

        SharedPreferences preferences = getSharedPreferences("appLang", 0);
        appLanguage = preferences.getString("Language", "null");

        Locale loc;

        android.support.v4.d.a.a(Resources.getSystem().getConfiguration());
        loc = c.b();

        // When no locale comes back, the group stays en.
        if (loc != null) {
            languageToLoad = loc.getLanguage();
        }

        if (languageToLoad.equals("ru") || languageToLoad.equals("kk") || languageToLoad.equals("uk") || languageToLoad.equals("ky") || languageToLoad.equals("be") || languageToLoad.equals("lv") || languageToLoad.equals("et") || languageToLoad.equals("lt")) {
            languageToLoad = "ru";
        } else if (languageToLoad.equals("tr") || languageToLoad.equals("az")) {
            languageToLoad = "tr";
        } else {
            languageToLoad = "en";
        }

        // A missing preference reads as the string "null", so nothing is compared until a language
        // has been saved.
        if ((appLanguage != null) && !(appLanguage.equals("null"))) {
            if (!(appLanguage.equals(languageToLoad))) {

                finishActivity(100);
                finishActivity(101);
                finishActivity(102);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.b(getString(R.string.reset_app));
                builder.a(false);
                builder.a(getString(R.string.alert_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Relaunches the launch activity with CLEAR_TOP, and finishAffinity closes
                        // this task's activities, so the app starts over from its entry screen.
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                        finishAffinity();
                    }
                });
                builder.b();

            }
        }
    }

    /**
     * Each start clears bannerType and writes the type, builds a new interstitial for the detail
     * unit id, and requests an ad when the type is 1 or 2; onActivityReenter shows it only once
     * loaded.
     */
    @Override
    public void onStart() {
        SharedPreferences pref = getSharedPreferences("bannerType", 0);
        Random rand = new Random();
        rand.nextInt(2);
        Integer type = 1;

        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.putInt("type", type);
        editor.commit();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.detail_interstitial));

        if (type == 1 || type == 2) {
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(interstitialRequest);
        }

        super.onStart();
    }

    /**
     * A user-initiated leave, such as pressing Home, clears isForeground even though the activity
     * is not destroyed.
     */
    @Override
    public void onUserLeaveHint() {

        super.onUserLeaveHint();

        isForeground = false;
    }

}
