/*
 * Drives the main screen's toolbar search as a user would and checks the photo grid it leaves
 * behind. Every search goes through search(), which submits from the keyboard and then waits until
 * a new grid has replaced the old one and the loader is gone, so no assertion reads a stale grid.
 * The first test also reaches search from a tag chip on the detail page, which starts a second
 * MainActivity. The second test writes a Russian label file so that a Russian word finds an
 * English tag.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toolbar;

import com.eldavan.wallpapers.app.ServerConfig;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

public class SearchTest extends AppTestCase {

    @Test
    public void queryAndTagChipListTheMatchingPhotos() throws Exception {
        MainActivity main = AppHost.start();
        // Back closes the drawer that is open on a first start, which makes the toolbar reachable.
        main.onBackPressed();
        // The padded query must still match once trimmed, giving a header row for the query
        // followed by the one matching photo.
        RecyclerView grid = search(main, "  sky ");
        assertEquals("[H:sky, sky]", AlbumGridTest.rows(grid).toString());

        // With no match the grid is empty, and the empty view must be visible and quote the query.
        search(main, "zzz");
        TextView empty = main.findViewById(R.id.emptyView);
        assertTrue(empty.isShown());
        assertEquals("No photos found for 'zzz'", empty.getText().toString());

        // The detail page's tag chips search too
        main.onBackPressed();
        // Idling lets the back navigation finish before the grid is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        grid = main.findViewById(R.id.grid_view);
        grid.getChildAt(1).findViewById(R.id.card_view).performClick();
        ImageDetailActivity detail = AppHost.next(main, ImageDetailActivity.class);
        ArrayList<View> chips = new ArrayList<>();
        // Chips arrive asynchronously, so the detail window is polled; findViewsWithText appends
        // to the shared list, which stays empty until some view's text contains "sea".
        AppHost.waitFor("the tag chips", () -> {
            detail.getWindow().getDecorView().findViewsWithText(chips, "sea", View.FIND_VIEWS_WITH_TEXT);
            return !chips.isEmpty();
        });
        ((View) chips.get(0).getParent()).performClick();
        MainActivity results = AppHost.next(detail, MainActivity.class);
        AppHost.waitFor("the results", () -> results.findViewById(R.id.grid_view).isShown());
        assertEquals("[H:sea, sky]", AlbumGridTest.rows(results.findViewById(R.id.grid_view)).toString());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianQueryIsMappedThroughTheLabelFile() throws Exception {
        // Deleting the false flag and writing true.txt turns automatic content language on, so the
        // Russian label file is loaded.
        new File(bucket.root, ServerConfig.bucketName + "/languages/contentLanguageAuto/false.txt").delete();
        bucket.text("languages/contentLanguageAuto/true.txt", "1")
                .text("languages/ru/labels1.txt", "labels,sky=Небо,blue=Синий,sea=Море,city=Город,night=Ночь");
        MainActivity main = AppHost.start();
        main.onBackPressed();
        // The labels load in the background, so the search waits until content-ru-LANG holds at
        // least one entry.
        AppHost.waitFor("the labels", () -> !main.getSharedPreferences("content-ru-LANG", 0).getAll().isEmpty());
        // The lowercase word must still match the label "Небо" and resolve to the tag sky.
        RecyclerView grid = search(main, "небо");
        assertEquals("[H:sky, Небо]", AlbumGridTest.rows(grid).toString());
    }

    /**
     * Types the query into the toolbar's search field and submits it from the keyboard.
     */
    private static RecyclerView search(MainActivity main, String query) {
        // The current grid is kept so the wait below can tell when a new one has replaced it.
        View old = main.findViewById(R.id.grid_view);
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search);
        // Expanding the action view creates the search field; without it the lookup of
        // search_src_text finds nothing.
        item.expandActionView();
        TextView field = item.getActionView().findViewById(R.id.search_src_text);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Both conditions are needed: a new grid may still be loading, and a hidden loader alone
        // could still belong to the old grid.
        AppHost.waitFor("the results", () -> main.findViewById(R.id.grid_view) != old
                && main.findViewById(R.id.loaderLinear).getVisibility() == View.GONE);
        return main.findViewById(R.id.grid_view);
    }
}
