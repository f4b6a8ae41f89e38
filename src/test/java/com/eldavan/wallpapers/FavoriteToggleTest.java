/*
 * Drives the favorite star end to end in one test. It opens the detail page of "city" from the
 * main grid, clicks its star, and checks both the star's drawable and what WallpaperStore now
 * holds. Back on the grid it checks the card's marker. It then switches to the first drawer entry,
 * un-stars the same photo there, and checks that the store is empty and the empty-favorites text
 * has taken the grid's place.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.util.WallpaperStore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The detail page's star adds the photo to the stored favorites or removes it, and the grid
 * shown on return follows.
 */
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FavoriteToggleTest extends AppTestCase {

    @Test
    public void starAddsAndRemovesTheFavoriteAndTheGridFollowsOnReturn() {
        ActivityController<MainActivity> mainController = AppHost.launch();
        MainActivity main = mainController.get();
        // Closes the drawer that the launch leaves open, so the grid behind it can take clicks.
        main.onBackPressed();
        // The store is read after each click, so the asserts check what was saved and not only the
        // star's image.
        WallpaperStore store = new WallpaperStore(main);

        // "Recently added": star the photo "city"
        ImageDetailActivity detail = DetailPagerTest.open(main, main.findViewById(R.id.grid_view), "city");
        // The main screen stays paused while the detail screen is in front and is resumed after
        // back, so its resume step rebuilds the grid from the store.
        mainController.pause();
        ImageView star = star(detail);
        assertEquals(R.drawable.star_disabled, resource(star));
        star.performClick();
        assertEquals(R.drawable.star_enabled, resource(star));
        List<Wallpaper> favorites = store.getFavorites();
        assertEquals(1, favorites.size());
        // The favorite keeps the grid's thumbnail path as thumbUrl, and the same name under
        // original/ in json.
        assertEquals("thumbnails/p2#New#city_#CC-PD#BY-Bo#TAGS-night.jpg", favorites.get(0).thumbUrl);
        assertEquals("original/p2#New#city_#CC-PD#BY-Bo#TAGS-night.jpg", favorites.get(0).json);
        detail.onBackPressed();
        mainController.resume();
        // Runs the work posted by the resume, so the card is checked only after the grid has
        // redrawn.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(R.drawable.star_border_enabled, resource(card(main, "city").findViewById(R.id.fvrimg)));

        // Favorites: the starred photo is there; un-starring it empties the list on return
        ((RecyclerView) main.findViewById(R.id.drawerList)).getChildAt(0).performClick();
        shadowOf(main.getMainLooper()).idle();
        detail = DetailPagerTest.open(main, main.findViewById(R.id.grid_view), "city");
        mainController.pause();
        star = star(detail);
        assertEquals(R.drawable.star_enabled, resource(star));
        star.performClick();
        assertEquals(R.drawable.star_disabled, resource(star));
        assertEquals(0, store.getFavorites().size());
        detail.onBackPressed();
        mainController.resume();
        shadowOf(main.getMainLooper()).idle();
        // With no favorites left, the grid is GONE and the empty text is VISIBLE in its place.
        TextView empty = main.findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.empty_favorite), empty.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.grid_view).getVisibility());
    }

    /**
     * The intent's start position picks the page, and that page's star has the tag mFab_ plus the
     * position. The wait covers the pager building the page after start; with no extra, the tag
     * would be mFab_-1 and the wait would run out.
     */
    private static ImageView star(ImageDetailActivity detail) {
        ViewPager pager = detail.findViewById(R.id.pager);
        int position = detail.getIntent().getIntExtra("extra_starting_item_position", -1);
        AppHost.waitFor("the page", () -> pager.findViewWithTag("mFab_" + position) != null);
        return pager.findViewWithTag("mFab_" + position);
    }

    /**
     * Searches only the attached children, so the card must be on screen. Rows without a
     * phototitle view are skipped, and the first exact title match wins.
     */
    private static View card(MainActivity main, String title) {
        RecyclerView grid = main.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.phototitle);
            if (text != null && text.getText().toString().equals(title)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Reads the resource id that Robolectric recorded when the drawable was created, so stars
     * compare by id rather than by bitmap.
     */
    private static int resource(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
