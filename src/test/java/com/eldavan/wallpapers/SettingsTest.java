/*
 * Exercises the settings screen reached from the navigation drawer, finding each preference row by
 * its visible title and tapping it. row() walks the decor view depth-first for a shown TextView
 * with that title and climbs two parents to reach the row; summary() reads the second text in the
 * row's first child. click and press follow each tap with an AppHost.waitFor whose condition is
 * already true, named for the tap or button to be handled, before anything is checked.
 * saveFavorites writes straight into WallpaperStore, so the auto-change tests decide how many
 * favorites exist.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.model.Wallpaper;
import com.eldavan.wallpapers.util.WallpaperStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SettingsTest extends AppTestCase {

    /**
     * Favorite keys in their original/ path form; saveFavorites derives each thumbnail path from
     * them.
     */
    static final String N1 = "original/Nature/n1#nature_#CC-BYSA#BY-Cem#TAGS-forest+green.jpg";
    static final String N2 = "original/Nature/n2#nature_#CC-BYNC#BY-Dana#TAGS-sky.jpg";

    @Test
    public void theSettingsRowOpensTheScreenAndEachEntryDoesItsPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openSettings(AppHost.start());
        assertEquals("Version 1.4.5", summary(main, R.string.pref_title_version));
        assertEquals(main.getString(R.string.pref_summary_auto_timer2), summary(main, R.string.pref_title_auto_timing));
        // The timing row stays disabled while auto change is off, as it is by default here.
        assertFalse(row(main, R.string.pref_title_auto_timing).isEnabled());

        // A placeholder file in the wallpapers cache folder shows whether clearing the memory
        // really empties it.
        File cache = AppController.getCacheFile(app, "wallpapers");
        assertTrue(new File(cache, "cached").createNewFile());
        click(main, R.string.pref_title_clear_mem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.clear_cache), shadowOf(dialog).getMessage());
        press(dialog);
        assertFalse(new File(cache, "cached").exists());
        assertEquals(main.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

        // Firebase messaging keeps its subscribed topics in this preferences file, so the
        // subscription state is read from it.
        SharedPreferences topics = app.getSharedPreferences("com.google.firebase.messaging", 0);
        // The first tap turns notifications off, which drops the newphotos topic and disables the
        // light and sound rows; the second tap brings them back.
        click(main, R.string.pref_title_notification);
        assertFalse(topics.getStringSet("topics", null).contains("newphotos"));
        assertFalse(row(main, R.string.pref_title_light).isEnabled());
        assertFalse(row(main, R.string.pref_title_sound).isEnabled());
        click(main, R.string.pref_title_notification);
        assertTrue(topics.getStringSet("topics", null).contains("newphotos"));
        assertTrue(row(main, R.string.pref_title_sound).isEnabled());

        ShadowActivity shadow = shadowOf(main);
        // Rate opens the market page directly. Recommend and feedback go through choosers started
        // for result with codes 101 and 100, and sent() unwraps their inner intent.
        click(main, R.string.pref_title_rateapp);
        assertEquals("market://details?id=com.eldavan.wallpapers", shadow.getNextStartedActivity().getDataString());
        click(main, R.string.pref_title_recommend);
        ShadowActivity.IntentForResult recommend = shadow.getNextStartedActivityForResult();
        assertEquals(101, recommend.requestCode);
        assertTrue(sent(recommend).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.eldavan.wallpapers"));
        click(main, R.string.pref_title_feedback);
        ShadowActivity.IntentForResult feedback = shadow.getNextStartedActivityForResult();
        assertEquals(100, feedback.requestCode);
        assertEquals("feedback@mail.example", sent(feedback).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(main, R.string.pref_title_terms);
        assertNotNull(main.findViewById(R.id.terms8));
        // Back from the terms must return to the settings list before the privacy row can be
        // found.
        main.onBackPressed();
        AppHost.waitFor("settings again", () -> main.findViewById(R.id.terms8) == null);
        click(main, R.string.pref_title_privacy);
        assertNotNull(main.findViewById(R.id.privacy23));
    }

    @Test
    public void autoChangeNeedsTwoFavoritesThenRunsOnTheChosenPeriod() {
        Application app = RuntimeEnvironment.getApplication();
        // Only one favorite exists at first, so turning auto change on must be refused.
        saveFavorites(N1);
        MainActivity main = AppHost.start();
        tapDrawerRow(main, 0);
        // the gear in the favorites header
        AppHost.waitFor("the favorites header", () -> main.findViewById(R.id.fav_auto_setting) != null);
        main.findViewById(R.id.fav_auto_setting).performClick();
        AppHost.waitFor("settings", () -> row(main, R.string.pref_title_auto) != null);
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        // With one favorite the tap only shows the noWallpaperInFavorites dialog: pref_key_auto
        // stays false and no alarm is scheduled.
        click(main, R.string.pref_title_auto);
        assertEquals(main.getString(R.string.noWallpaperInFavorites),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(settings.getBoolean("pref_key_auto", true));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // With two favorites the same tap switches auto change on, schedules an hourly repeating
        // alarm and sets a wallpaper right away.
        saveFavorites(N1, N2);
        click(main, R.string.pref_title_auto);
        assertTrue(settings.getBoolean("pref_key_auto", false));
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).peekNextScheduledAlarm().interval);
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        AppHost.waitFor("the wallpaper set at once", () -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        // The first bitmap is kept so that a change of identity shows a new wallpaper was set
        // after the period changed.
        Bitmap first = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);

        click(main, R.string.pref_title_auto_timing);
        AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 4 must store period 4 and replace the hourly alarm with a weekly one,
        // leaving exactly one alarm.
        shadowOf((ListView) shadowOf(periods).getView()).performItemClick(4);
        press(periods);
        assertEquals(4, app.getSharedPreferences("autoWallpaper", 0).getInt("period", -1));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, shadowOf(alarms).peekNextScheduledAlarm().interval);
        assertEquals(main.getString(R.string.pref_summary_auto_timer4), summary(main, R.string.pref_title_auto_timing));
        AppHost.waitFor("the next wallpaper at once", () -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != first);

        // Turning auto change off cancels the alarm and disables the timing row again.
        click(main, R.string.pref_title_auto);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(row(main, R.string.pref_title_auto_timing).isEnabled());
    }

    @Test
    public void homeAndLockScreenCannotBothBeOff() {
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication());
        saveFavorites(N1, N2);
        MainActivity main = AppHost.start();
        // Auto change is turned on directly in preferences, which skips the favorites check a tap
        // would run.
        settings.edit().putBoolean("pref_key_auto", true).commit();
        openSettings(main);
        // Whichever of home and lock is the only target switched on has its row disabled, so the
        // last target cannot be switched off.
        click(main, R.string.pref_title_auto_homescreen);
        assertTrue(settings.getBoolean("pref_key_auto_homescreen", false));
        assertFalse(row(main, R.string.pref_title_auto_homescreen).isEnabled());
        click(main, R.string.pref_title_auto_lockscreen);
        assertTrue(row(main, R.string.pref_title_auto_homescreen).isEnabled());
        click(main, R.string.pref_title_auto_homescreen);
        // Home is now off, so lock is the only target and its row is disabled; this tap must
        // change nothing, and lock stays on.
        click(main, R.string.pref_title_auto_lockscreen);
        assertFalse(settings.getBoolean("pref_key_auto_homescreen", true));
        assertTrue(settings.getBoolean("pref_key_auto_lockscreen", false));
        assertFalse(row(main, R.string.pref_title_auto_lockscreen).isEnabled());
    }

    /**
     * Each key becomes the wallpaper's json, and its thumbnail path replaces original/ with
     * thumbnails/, so original/Nature/n1... becomes thumbnails/Nature/n1.... The whole list is
     * saved in one call.
     */
    static void saveFavorites(String... keys) {
        List<Wallpaper> favorites = new ArrayList<>();
        for (String key : keys) {
            Wallpaper wallpaper = new Wallpaper();
            wallpaper.json = key;
            wallpaper.thumbUrl = key.replace("original/", "thumbnails/");
            favorites.add(wallpaper);
        }
        new WallpaperStore(RuntimeEnvironment.getApplication()).saveFavorites(favorites);
    }

    /** Taps the drawer's Settings row (the drawer is open on a first start). */
    static MainActivity openSettings(MainActivity main) {
        // Drawer row 15 is taken as Settings; TermsPrivacyTest checks that the same row is still
        // selected after a recreate.
        tapDrawerRow(main, 15);
        AppHost.waitFor("settings", () -> row(main, R.string.pref_title_version) != null);
        return main;
    }

    private static void tapDrawerRow(MainActivity main, int position) {
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        // Row 15 exists only once more than 15 children are laid out.
        AppHost.waitFor("the drawer rows", () -> drawer.getChildCount() > 15);
        drawer.getChildAt(position).performClick();
    }

    /** The settings row with this title, or null. */
    static View row(MainActivity main, int title) {
        TextView view = find(main.getWindow().getDecorView(), main.getString(title));
        // The title TextView sits two levels inside the row view, so its grandparent is the view
        // that takes the tap.
        return view == null ? null : (View) view.getParent().getParent();
    }

    static void click(MainActivity main, int title) {
        row(main, title).performClick();
        AppHost.waitFor("the tap to be handled", () -> true);
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the button to be handled", () -> true);
    }

    private static String summary(MainActivity main, int title) {
        // The row's first child holds the title at index 0 and the summary at index 1.
        ViewGroup texts = (ViewGroup) ((ViewGroup) row(main, title)).getChildAt(0);
        return ((TextView) texts.getChildAt(1)).getText().toString();
    }

    private static Intent sent(ShadowActivity.IntentForResult chooser) {
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static TextView find(View view, String text) {
        // Only shown views count, so a matching title on a hidden screen is skipped; contentEquals
        // compares the possibly styled text character by character.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Children are searched in order and the first match wins; null comes back when no shown
        // TextView carries the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
