/*
 * Robolectric tests that seed "counterValue" in the "interstitialCount" preferences and drive
 * activities through their controllers. After each step they read the counter and whether the
 * activity's interstitial is still loaded. The banner test adds photos, opens the Nature album and
 * searches the view tree for a loaded banner.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Interstitials every 7th return or exit, the banner rows of the grid and the detail banner.
 */
public class AdsPacingTest extends AppTestCase {

    private final SharedPreferences counter =
            RuntimeEnvironment.getApplication().getSharedPreferences("interstitialCount", 0);

    private int count() {
        // A missing value counts as 1.
        return counter.getInt("counterValue", 1);
    }

    @Test
    public void everySeventhReturnFromTheDetailShowsTheInterstitial() {
        counter.edit().putInt("counterValue", 6).commit();
        ActivityController<MainActivity> main = AppHost.launch();
        main.get().onBackPressed(); // closes the drawer
        // From 6, the first return raises the counter to 7 with the ad still loaded; the second
        // wraps it to 1, and the ad is used up.
        for (int expected : new int[] {7, 1}) {
            ActivityController<ImageDetailActivity> detail = LanguageChangeTest.openDetail(main);
            detail.get().onBackPressed();
            main.get().onActivityReenter(Activity.RESULT_OK, shadowOf(detail.get()).getResultIntent());
            assertEquals(expected, count());
            assertEquals("the interstitial is shown (used up) on the 7th return only",
                    expected == 7, main.get().interstitialAd.isLoaded());
            // Brings the main activity back to the front before the next detail is opened.
            main.resume();
        }
    }

    @Test
    public void theSetButtonMakesTheNextFullScreenExitShowTheInterstitial() {
        counter.edit().putInt("counterValue", 4).commit();
        ActivityController<MainActivity> main = AppHost.launch();
        main.get().onBackPressed();
        ActivityController<ImageDetailActivity> detail = LanguageChangeTest.openDetail(main);

        ActivityController<FullScreenViewActivity> full = LanguageChangeTest.openFullScreen(detail);
        View set = full.get().findViewById(R.id.llSetWallpaper);
        // The set button is clicked only once it has become visible.
        AppHost.waitFor("the full image", () -> set.getVisibility() == View.VISIBLE);
        set.performClick();
        // From 4, the click leaves the counter at 7; destroying the full view then wraps it to 1
        // and uses up the ad.
        assertEquals(7, count());
        full.pause().stop().destroy();
        assertEquals(1, count());
        assertFalse(full.get().interstitialAd.isLoaded());

        // The detail must be in front again to open a second full view from it; this exit, with no
        // click, only counts 1 up to 2 and leaves the ad loaded.
        detail.resume();
        full = LanguageChangeTest.openFullScreen(detail);
        full.pause().stop().destroy();
        assertEquals(2, count());
        assertTrue(full.get().interstitialAd.isLoaded());
    }

    /** The "Ad" placeholder the ads stand-in puts into a loaded banner inside the given view. */
    private static boolean showsBanner(View view) {
        // Searches depth-first and stops descending at an AdView, whose own first child decides
        // the result.
        if (view instanceof AdView) {
            View child = ((AdView) view).getChildAt(0);
            return child instanceof TextView && ((TextView) child).getText().toString().equals("Ad");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsBanner(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aBannerFollowsTwelvePhotosAndTheDetailShowsOne() throws Exception {
        // Twelve photos, n3 to n14, go into the Nature folder of the test bucket.
        for (int i = 3; i <= 14; i++) {
            bucket.photo("thumbnails/Nature/n" + i + "#nature_#CC-PD#BY-Eve#TAGS-leaf.jpg", Color.GRAY);
        }
        ActivityController<MainActivity> main = AppHost.launch();
        // Drawer row 10 opens the Nature album; idling the main looper runs any pending
        // main-thread work.
        main.get().navigationDrawer.selectItem(10);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView grid = main.get().findViewById(R.id.grid_view);
        AppHost.waitFor("the Nature album", () -> AppHost.thumbnailsShown(grid));
        grid.b(13);
        // The banner row is only found once the grid has attached it as a child.
        AppHost.waitFor("the banner row", () -> showsBanner(grid));

        ActivityController<ImageDetailActivity> detail = LanguageChangeTest.openDetail(main);
        // Only the first pager page is searched for its adView.
        View page = ((ViewGroup) detail.get().findViewById(R.id.pager)).getChildAt(0);
        AppHost.waitFor("the detail banner", () -> showsBanner(page.findViewById(R.id.adView)));
    }
}
