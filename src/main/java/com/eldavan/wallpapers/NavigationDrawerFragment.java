/*
 * Builds the navigation drawer's row list from the albums in AppController's wallpaper store and
 * loads an optional header background from a URL kept in shared preferences. It reports row taps
 * to the hosting activity. A tap flows from NavDrawerAdapter to this fragment as its
 * OnRowSelectedListener, then to selectItem, which records the position, forwards it to the
 * activity and highlights the row. The selected position survives recreation through the
 * saved-state bundle. A "drawer learned" preference is read in onCreate and written by
 * LearningDrawerToggle.
 */
package com.eldavan.wallpapers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.b;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;
import com.eldavan.wallpapers.model.Album;
import com.eldavan.wallpapers.util.ColumnCounter;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements OnRowSelectedListener {

    private static final String TAG = "NavigationDrawerFragment";
    /**
     * The last selected row index. onCreate restores it from the bundle and onSaveInstanceState
     * writes it back.
     */
    private int selectedPosition;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    b drawerToggle;

    DrawerLayout drawerLayout;
    RecyclerView drawerList;
    View drawerView;

    /**
     * The hosting activity, set in onAttach and cleared in onDetach, so selectItem forwards
     * positions only while attached.
     */
    private OnRowSelectedListener callbacks;

    private ColumnCounter columnCounter;
    private WallpaperStore wallpaperStore;
    /**
     * One entry per album, in album order, so a row position is also an index into albums.
     */
    private ArrayList<NavigationItem> navigationItems;
    private List<Album> albums;

    RelativeLayout headerContainer;

    public NavigationDrawerFragment() {
    }

    /**
     * Updates the drawer to remove any highlight.
     */
    public final void clearHighlight() {
        // Needs onCreateView to have run first, because drawerList and its adapter are set up
        // there.
        NavDrawerAdapter adapter = (NavDrawerAdapter) drawerList.getAdapter();
        adapter.clearSelection();
    }

    /**
     * Updates the drawer to highlight the given position.
     *
     * @param position The position to highlight.
     */
    public final void highlightItem(int position) {
        NavDrawerAdapter adapter = (NavDrawerAdapter) drawerList.getAdapter();
        adapter.setSelectedPosition(position);
    }

    /**
     * The activity is told about the position before the row highlight changes, so its handler
     * still sees the old highlight.
     */
    public final void selectItem(int position) {
        selectedPosition = position;
        if (drawerLayout != null) {
            drawerLayout.f(drawerView);
        }
        if (callbacks != null) {
            callbacks.onItemSelected(position);
        }

        NavDrawerAdapter adapter = (NavDrawerAdapter) drawerList.getAdapter();
        adapter.setSelectedPosition(position);
    }

    public final boolean isDrawerOpen() {
        // A null drawerLayout makes this false without consulting the drawer view.
        return drawerLayout != null && DrawerLayout.g(drawerView);
    }

    /**
     * The adapter's listener, set in onCreateView, lands here. Routing through selectItem means
     * taps and code-driven selections take the same steps.
     */
    @Override
    public final void onItemSelected(int position) {
        selectItem(position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnRowSelectedListener. Otherwise the failed cast
            // is rethrown with a plain message and the fragment cannot attach.
            callbacks = (OnRowSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the configuration change to the drawer toggle.
        if (!drawerToggle.d) {
            drawerToggle.b = drawerToggle.b();
        }
        drawerToggle.a();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wallpaperStore = new WallpaperStore(getActivity());
        // Used in onCreateView to size the drawer list's layout manager.
        columnCounter = new ColumnCounter(getActivity());
        // This flag is set to true and saved the first time the drawer opens, in
        // LearningDrawerToggle.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("navigation_drawer_learned", false);

        // Only a recreated fragment has a bundle, so fromSavedState is true only in that case. A
        // fresh start keeps position 0.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        navigationItems = new ArrayList<NavigationItem>();
        // Albums come from the app-wide store held by AppController, not from the wallpaperStore
        // field.
        albums = AppController.getInstance().getWallpaperStore().getAlbums();
        for (Album album : albums) {
            // The short title is derived from coverUrl, which must be non-null. The checks run one
            // after another on the shrinking string, so "AA-ZZ-Cats" becomes "ZZ-Cats" and then
            // "Cats". "AAA-X" is not caught by the "AA-" check, because its third character is not
            // a dash.
            String shortTitle = album.coverUrl;

            if (shortTitle.startsWith("AA-")) shortTitle = shortTitle.substring(3);
            if (shortTitle.startsWith("AAA-")) shortTitle = shortTitle.substring(4);
            if (shortTitle.startsWith("ZZ-")) shortTitle = shortTitle.substring(3);
            if (shortTitle.startsWith("ZZZ-")) shortTitle = shortTitle.substring(4);
            if (shortTitle.startsWith("ZZZZ-")) shortTitle = shortTitle.substring(5);
            if (shortTitle.startsWith("\u0410\u0410-")) shortTitle = shortTitle.substring(3);
            if (shortTitle.startsWith("\u0410\u0410\u0410-")) shortTitle = shortTitle.substring(4);
            if (shortTitle.startsWith("\u042f\u042f-")) shortTitle = shortTitle.substring(3);
            if (shortTitle.startsWith("\u042f\u042f\u042f-")) shortTitle = shortTitle.substring(4);
            if (shortTitle.startsWith("\u042f\u042f\u042f\u042f-")) shortTitle = shortTitle.substring(5);

            this.navigationItems.add(new NavigationItem(
                    album.title, shortTitle, album.description));
        }

        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        //Get Label Header
        headerContainer = (RelativeLayout) view.findViewById(R.id.nav_header_container);
        // A missing key and a stored literal "null" both give "null" here, and either one skips
        // the header download.
        final SharedPreferences navHeader = getActivity().getSharedPreferences("navigationHeaderUrl", Context.MODE_PRIVATE);
        final String url = navHeader.getString("url", "null");
        if (url != null && !url.equals("null")) {

            AppController.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response) {
                    // Only a non-null bitmap replaces the background. The header's own resources
                    // are used, so the callback does not depend on the fragment's context.
                    if (response.bitmap != null) {
                        // The header's own resources, as the fragment may be detached by the time
                        // the image arrives. setBackground exists only from API 16, so older
                        // devices use the deprecated setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            headerContainer.setBackgroundDrawable(new BitmapDrawable(headerContainer.getResources(), response.bitmap));
                        } else {
                            headerContainer.setBackground(new BitmapDrawable(headerContainer.getResources(), response.bitmap));
                        }
                    }
                }

                @Override
                public void onErrorResponse(ErrorInfo error) {
                    // On 403 retry with a presigned URL.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                        // Only one retry is made. Its own error handler does nothing, so on a
                        // second failure, or on any error other than 403, the header keeps its
                        // layout background.
                        String presignedUrl = String.valueOf(CloudStorageApp.createPresignedUrl(url));
                        // Spaces are percent-encoded before the retry, so "my header.jpg" becomes
                        // "my%20header.jpg".
                        presignedUrl = presignedUrl.replace(" ", "%20");

                        AppController.getInstance().getImageLoader().get(presignedUrl, new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response) {
                                if (response.bitmap != null) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        headerContainer.setBackgroundDrawable(new BitmapDrawable(headerContainer.getResources(), response.bitmap));
                                    } else {
                                        headerContainer.setBackground(new BitmapDrawable(headerContainer.getResources(), response.bitmap));
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(ErrorInfo error) {

                            }
                        });
                    }
                }
            });
        }

        drawerList = (RecyclerView) view.findViewById(R.id.drawerList);
        int numberOfColumns = columnCounter.getColumnCount();
        // The column count is passed as the extra layout space. For example, 2 columns make
        // PreCachingLayoutManager.b return 2 for every state, while a count of 0 or less falls
        // back to the superclass.
        LinearLayoutManager drawerListLayout = new PreCachingLayoutManager(numberOfColumns);
        drawerListLayout.a(LinearLayoutManager.VERTICAL);
        drawerList.setLayoutManager(drawerListLayout);
        drawerList.setHasFixedSize(true);
        NavDrawerAdapter navDrawerAdapter = new NavDrawerAdapter(navigationItems);
        // Wiring the adapter back to this fragment routes row taps to onItemSelected and then to
        // selectItem.
        navDrawerAdapter.listener = this;
        drawerList.setAdapter(navDrawerAdapter);
        return view;
    }

    /**
     * Set in onCreate, and only when a saved-state bundle exists.
     */
    boolean fromSavedState;
    /**
     * Mirrors the "navigation_drawer_learned" preference. It is read in onCreate and flipped once
     * by LearningDrawerToggle.
     */
    boolean drawerLearned;

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference stops selectItem from calling a detached activity.
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Save the selected item position.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so the two must stay in step.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    /**
     * Drawer toggle that refreshes the options menu on open and close, and remembers in the
     * preferences that the user has seen the drawer.
     */
    static final class LearningDrawerToggle extends b {

        final NavigationDrawerFragment fragment;


        /**
         * Keeps the fragment so the handlers can reach its activity and its drawerLearned flag.
         */
        LearningDrawerToggle(NavigationDrawerFragment fragment,
                Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
            super(activity, drawerLayout, toolbar);
            this.fragment = fragment;
        }

        // Drawer closed.
        @Override
        public final void a(View view) {
            super.a(view);
            // Without this guard, getActivity could return null once the fragment is no longer
            // added.
            if (!fragment.isAdded())
                return;
            fragment.getActivity().invalidateOptionsMenu();
        }

        // Drawer opened; remembers that the user has seen the drawer.
        @Override
        public final void b(View view) {
            super.b(view);
            if (!fragment.isAdded())
                return;
            // The preference is written only the first time. apply() saves it in the background
            // without blocking the drawer callback.
            if (!fragment.drawerLearned) {
                fragment.drawerLearned = true;
                PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
                        .putBoolean("navigation_drawer_learned", true).apply();
            }
            fragment.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Syncs the drawer toggle's indicator with the drawer state.
     */
    static final class SyncToggleRunnable implements Runnable {

        final NavigationDrawerFragment fragment;


        /**
         * Keeps the fragment so its drawerToggle can be read when the runnable runs.
         */
        SyncToggleRunnable(NavigationDrawerFragment fragment) {
            this.fragment = fragment;

        }

        @Override
        public final void run() {
            // Repeats, as a Runnable, the drawerToggle.a() call that ends onConfigurationChanged.
            fragment.drawerToggle.a();
        }
    }

}
