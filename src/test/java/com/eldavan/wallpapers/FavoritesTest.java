/*
 * Checks the Favorites list header. Its switch turns the auto-change alarm on and off and writes
 * pref_key_auto. With one favorite the switch refuses with a dialog instead, and an empty list
 * shows the empty text. Each test first saves favorites through store, then starts the app and
 * opens drawer entry 0 through AlbumGridTest. The alarm shadow and settings fields read the same
 * application state the app writes.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.util.WallpaperStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FavoritesTest extends AppTestCase {

    /**
     * These fields are built before each test method, on the same application the activities use.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void headerSwitchSetsAndCancelsTheAutoChangeAlarm() throws Exception {
        store("p1#New#sky_#CC-BY#BY-Ann#URL-https+cl++2sl+example.org#TAGS-blue+sea.jpg", "p2#New#city_#CC-PD#BY-Bo#TAGS-night.jpg");
        // The period is stored before start. The asserts expect period 3 to give a one-day repeat
        // interval and the timer3 summary text.
        context.getSharedPreferences("autoWallpaper", 0).edit().putInt("period", 3).commit();
        MainActivity main = AppHost.start();
        RecyclerView grid = AlbumGridTest.open(main, 0);
        // The wait ends when AlbumGridTest.color reads green for row 2, which this test takes as
        // the thumbnails being loaded.
        AppHost.waitFor("the thumbnails", () -> AlbumGridTest.color(grid, 2) == Color.GREEN);
        // Row 0 is the header; the favorites follow in the order they were saved.
        assertEquals("[H:Favorites, sky, city]", AlbumGridTest.rows(grid).toString());

        Switch autoChange = grid.getChildAt(0).findViewById(R.id.favoriteHeaderSwitch);
        assertEquals("(" + main.getString(R.string.pref_summary_auto_off) + ")", autoChange.getText());
        autoChange.performClick();
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertTrue(settings.getBoolean("pref_key_auto", false));
        assertEquals("(" + main.getString(R.string.pref_summary_auto_timer3) + ")", autoChange.getText());
        // Moving the clock a second runs work posted by the first click before the second click
        // turns the alarm off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        autoChange.performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(settings.getBoolean("pref_key_auto", true));

        // Leaving the grid screen for settings is seen as grid_view no longer being found.
        grid.getChildAt(0).findViewById(R.id.fav_auto_setting).performClick();
        AppHost.waitFor("the settings screen", () -> main.findViewById(R.id.grid_view) == null);
    }

    @Test
    public void autoChangeNeedsTwoFavoritesAndNoneShowTheEmptyText() {
        store("p2#New#city_#CC-PD#BY-Bo#TAGS-night.jpg");
        MainActivity main = AppHost.start();
        RecyclerView grid = AlbumGridTest.open(main, 0);
        Switch autoChange = grid.getChildAt(0).findViewById(R.id.favoriteHeaderSwitch);
        // With a single favorite the click is refused: a dialog shows noWallpaperInFavorites, the
        // switch stays unchecked and no alarm is scheduled.
        autoChange.performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.noWallpaperInFavorites),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(autoChange.isChecked());
        assertNull(alarms.peekNextScheduledAlarm());

        // Calling store with no names saves an empty list. Opening entry 1 and then entry 0 makes
        // the Favorites grid reload from it.
        store();
        AlbumGridTest.open(main, 1);
        AlbumGridTest.open(main, 0);
        TextView empty = main.findViewById(R.id.emptyView);
        assertTrue(empty.isShown());
        assertEquals(main.getString(R.string.empty_favorite), empty.getText().toString());
    }

    /**
     * Stores the "New" photos with these names as favorites, as the detail page's star does.
     */
    private void store(String... names) {
        // The title is cut between the last '#' before the first '_' and that '_'. For
        // "p2#New#city_#..." the '_' follows "city", the '#' before it ends "New", so the title is
        // "city". A name without '_' makes substring throw. The first argument is the key with
        // "thumbnails" swapped for "original"; the other constructor values are fixed for every
        // entry.
        List<Wallpaper> favorites = new ArrayList<>();
        for (String name : names) {
            String key = "thumbnails/" + name;
            favorites.add(new Wallpaper(key.replace("thumbnails", "original"), key, name.substring(name.lastIndexOf('#', name.indexOf('_')) + 1, name.indexOf('_')),
                    0, false, "", "", 4, "BY", "", "blue", "", 2, 0, null));
        }
        // The empty-list test relies on this save leaving no earlier favorites behind.
        new WallpaperStore(context).saveFavorites(favorites);
    }
}
