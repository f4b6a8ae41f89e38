/*
 * Drives the detail screen from the main grid. open finds a card by its title text and starts the
 * ImageDetailActivity it asks for. page locates a page through its "appbar" plus position tag,
 * texts gathers every TextView string below a view, and swipe sends a synthetic drag. sameDate
 * gives every bucket file the same timestamp, so the newest-first list falls back to key order.
 * next drains Robolectric's start queues, so later checks see only new starts.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The detail pager opened from a grid thumbnail, its pages, swipes, similar images and Back.
 */
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class DetailPagerTest extends AppTestCase {

    @Before
    public void keyOrder() {
        sameDate(bucket.root); // "New" lists newest first; equal dates keep the key order p1, p2...
    }

    @Test
    public void thumbnailOpensPagerSwipesChangePageAndBackReturnsPosition() throws Exception {
        // Seven more "New" photos, p3 to p9, make the list long enough that its fifth item lies
        // below the visible grid at this screen size.
        for (int i = 3; i <= 9; i++) {
            bucket.photo("thumbnails/p" + i + "#New#tree_#CC-BYND#BY-Eve#TAGS-leaf.jpg", Color.MAGENTA);
        }
        // Runs again so the files just added share the timestamp of the others.
        sameDate(bucket.root);
        MainActivity main = AppHost.start();
        // Closes the drawer that opens on start.
        main.onBackPressed();
        RecyclerView grid = main.findViewById(R.id.grid_view);
        ImageDetailActivity detail = open(main, grid, "sky");
        ViewPager pager = detail.findViewById(R.id.pager);

        View page = page(pager, 0);
        ImageView image = page.findViewWithTag("mImageView_0");
        // The page counts as complete once the photo is a bitmap and the share icon has its colour
        // filter.
        AppHost.waitFor("the photo and its colours",
                () -> image.getDrawable() instanceof BitmapDrawable
                        && ((ImageView) page.findViewById(R.id.shareIcon)).getColorFilter() != null);
        assertEquals("Recently added", ((Toolbar) page.findViewWithTag("mToolbar0")).getTitle());
        assertTrue(texts(page).containsAll(List.of("sky", "Some rights reserved", "Ann", "https://example.org",
                "blue", "sea", "Similar images")));
        assertEquals(R.drawable.by, shadowOf(((ImageView) page.findViewById(R.id.setLicenceIcon)).getDrawable())
                .getCreatedFromResId());
        page.findViewById(R.id.license).performClick();
        assertEquals("https://creativecommons.org/licenses/by/4.0/", next(detail).getDataString());
        page.findViewById(R.id.artistLink).performClick();
        assertEquals("https://example.org", next(detail).getDataString());
        page.findViewById(R.id.shareIcon).performClick();
        // Share uses startActivityForResult with request code 101 and wraps a send intent, which
        // is read back from EXTRA_INTENT.
        ShadowActivity.IntentForResult share = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(101, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // Four swipes to the left lead to the fifth photo, whose row lies below the visible grid.
        for (int i = 1; i <= 4; i++) {
            // Each drag runs from x 450 to x 50 at y 700 in 60 ms, which turns the pager one page
            // forward.
            swipe(detail.getWindow().getDecorView(), 450, 50);
            // The lambda needs an effectively final copy of i. Waiting for each page keeps the
            // swipes from piling up before the pager settles.
            int position = i;
            AppHost.waitFor("page " + i, () -> page(pager, position) != null);
        }
        View fifth = page(pager, 4);
        assertEquals("Recently added", ((Toolbar) fifth.findViewWithTag("mToolbar4")).getTitle());
        assertEquals(View.VISIBLE, fifth.findViewWithTag("mFab_4").getVisibility());
        assertTrue(texts(fifth).containsAll(List.of("tree", "Eve", "leaf")));

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(0, result.getIntExtra("extra_starting_item_position", -1));
        // The result carries the starting position 0 and the current position 4, which
        // MainActivity uses on reenter to scroll the grid.
        assertEquals(4, result.getIntExtra("extra_current_item_position", -1));
        assertEquals(0, grid.getScrollY());
        // The test hands the result to onActivityReenter itself. After idling, the grid must have
        // scrolled enough that the fifth photo's row ends within its visible height.
        main.onActivityReenter(Activity.RESULT_OK, result);
        shadowOf(main.getMainLooper()).idle();
        View row = grid.getChildAt(5); // the header, then photos 0..4
        assertTrue(grid.getScrollY() > 0);
        assertTrue(row.getBottom() - grid.getScrollY() <= grid.getHeight());
    }

    /**
     * Each page's similar grid renumbers the imageId of the "New" photos it picks, which are the
     * pager's own items when the pager shows "Recently added": pages must be told their pager
     * position, not the imageId.
     */
    @Test
    public void similarImageOpensItsOwnDetail() {
        MainActivity main = AppHost.start();
        main.onBackPressed();
        ImageDetailActivity detail = open(main, main.findViewById(R.id.grid_view), "city");
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.waitFor("the similar images", () -> page(pager, 1) != null);
        RecyclerView similar = page(pager, 1).findViewById(R.id.detail_grid_view);
        // The similar list is filled when there are eight cells and the eighth no longer shows the
        // empty_photo_big placeholder.
        AppHost.waitFor("the similar images", () -> similar.getChildCount() == 8
                && shadowOf(((ImageView) similar.getChildAt(7).findViewById(R.id.similar_thumbnail)).getDrawable())
                .getCreatedFromResId() != R.drawable.empty_photo_big);

        // Taps the seventh similar cell. Its intent carries the similarDetail flag and the
        // position the new pager opens at.
        similar.getChildAt(6).performClick();
        Intent intent = next(detail);
        assertTrue(intent.getBooleanExtra("similarDetail", false));
        int position = intent.getIntExtra("position", -1);
        // The expected text is the fullUrl of the featured entry at that position, which the new
        // page must show.
        String title = com.eldavan.wallpapers.app.AppController.featured.get(position).fullUrl;
        ImageDetailActivity similarDetail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        ViewPager similarPager = similarDetail.findViewById(R.id.pager);
        AppHost.waitFor("the similar photo", () -> page(similarPager, position) != null);
        View page = page(similarPager, position);
        assertTrue(texts(page).contains(title));
        assertEquals("Similar images", ((Toolbar) page.findViewWithTag("mToolbar" + position)).getTitle());
    }

    /** Taps the grid card with this title and starts the detail page it asks for. */
    static ImageDetailActivity open(MainActivity main, RecyclerView grid, String title) {
        // Matches only children currently attached to the grid, by the exact text of
        // R.id.phototitle, so a card scrolled out of view is not found.
        AppHost.waitFor("the thumbnails", () -> AppHost.thumbnailsShown(grid));
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.phototitle);
            if (text != null && text.getText().toString().equals(title)) {
                grid.getChildAt(i).findViewById(R.id.card_view).performClick();
                return AppHost.next(main, ImageDetailActivity.class);
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** The page view of a position, or null while it does not exist. */
    static View page(ViewPager pager, int position) {
        View bar = pager.findViewWithTag("appbar" + position);
        // The page is taken to be the tag's parent, which ties this lookup to how the detail
        // layout nests its app bar.
        return bar == null ? null : (View) bar.getParent();
    }

    /**
     * Walks depth first, adding a parent's text before its children's. TextView subclasses such as
     * buttons are included.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Because of the instanceof check in the loop condition, a view that is not a group runs
        // zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails when nothing was started. The loop then empties the for-result queue, so a later
        // getNextStartedActivityForResult, such as the share check, does not return these starts.
        assertNotNull(intent);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the same starts, also kept as "for result"
        }
        return intent;
    }

    static void swipe(View root, float fromX, float toX) {
        // All events share one down time. The moves come 10 ms apart at fifths of the distance, so
        // 450 to 50 gives x 370, 290, 210, 130 and 50, then UP at t+60.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 700, 0));
        for (int k = 1; k <= 5; k++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * k / 5, 700, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 700, 0));
    }

    static void sameDate(File file) {
        // Sets one fixed timestamp on every file and folder. listFiles returns null for plain
        // files, which ends the recursion.
        file.setLastModified(1_700_000_000_000L);
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            sameDate(children[i]);
        }
    }
}
