/*
 * Drives the automatic wallpaper change through broadcasts under Robolectric and checks the result
 * on the shadow WallpaperManager and AlarmManager. Each test saves favorites, adjusts preferences
 * and sends an intent. It then waits through AppHost.waitFor until the bitmap for the home or lock
 * screen is replaced. Setup turns pref_key_auto on before every test. Because of that, a boot or
 * package broadcast schedules a repeating alarm. Firing that alarm, or sending the receiver's own
 * intent, runs one change.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixes the screen size and density that the scaled wallpaper height is checked against.
 */
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class WallpaperChangerTest extends AppTestCase {

    private Application app;
    private SharedPreferences settings;
    private ShadowAlarmManager alarms;

    @Before
    public void autoChangeOn() {
        app = RuntimeEnvironment.getApplication();
        settings = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // commit rather than apply, so the value is stored before any broadcast is sent.
        settings.edit().putBoolean("pref_key_auto", true).commit();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void bootSchedulesTheAlarmAndEachAlarmSetsAnotherFavorite() {
        SettingsTest.saveFavorites(SettingsTest.N1, SettingsTest.N2);
        // The period lives in a separate preferences file; without it, as in the package-replaced
        // test, the interval is an hour, and with 3 it is a day.
        app.getSharedPreferences("autoWallpaper", 0).edit().putInt("period", 3).commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Passing null as previous accepts any bitmap, since no wallpaper was set before the boot.
        Bitmap first = changed(WallpaperManager.FLAG_SYSTEM, null);
        // scaled to the screen's height (640dp at 1.5)
        assertEquals(960, first.getHeight());

        // Each fired alarm runs the receiver again; the wait ends only when a bitmap object other
        // than the previous one is set.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Bitmap second = changed(WallpaperManager.FLAG_SYSTEM, first);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Bitmap third = changed(WallpaperManager.FLAG_SYSTEM, second);
        // random order, never the last one again: with two favorites they take turns
        assertNotEquals(first.getPixel(9, 9), second.getPixel(9, 9));
        assertEquals(first.getPixel(9, 9), third.getPixel(9, 9));
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void inOrderOnTheLockScreenAFavoriteWhoseImageIsGoneIsSkipped() {
        // original/gone.jpg has no file in the bucket, so loading it fails; the order is gone, N1,
        // N2.
        SettingsTest.saveFavorites("original/gone.jpg", SettingsTest.N1, SettingsTest.N2);
        settings.edit().putBoolean("pref_key_auto_random", false).putBoolean("pref_key_auto_homescreen", false)
                .putBoolean("pref_key_auto_lockscreen", true).commit();
        // Sending the receiver's intent directly runs one change without going through an alarm.
        Intent alarm = new Intent(app, WallpaperChangerReceiver.class);
        send(alarm);
        Bitmap first = changed(WallpaperManager.FLAG_LOCK, null);
        send(alarm);
        Bitmap second = changed(WallpaperManager.FLAG_LOCK, first);
        send(alarm);
        Bitmap third = changed(WallpaperManager.FLAG_LOCK, second);
        // N1 is yellow, N2 cyan; after the last one the order starts again at "gone"
        assertTrue(Color.red(first.getPixel(9, 9)) > 0x80);
        assertTrue(Color.red(second.getPixel(9, 9)) < 0x80);
        // The third change lands on N1 again: gone fails and is skipped, so a red channel above
        // 0x80 shows yellow.
        assertTrue(Color.red(third.getPixel(9, 9)) > 0x80);
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void whenNoFavoriteCanBeLoadedTheRoundsStop() {
        // Neither key exists in the bucket, so every load fails.
        SettingsTest.saveFavorites("original/gone.jpg", "original/gone-too.jpg");
        AtomicInteger rounds = new AtomicInteger();
        // Counts how often currentNumber in the autoFavorite preferences changes, one change per
        // favorite tried.
        SharedPreferences.OnSharedPreferenceChangeListener counter = (prefs, key) -> {
            if ("currentNumber".equals(key)) {
                rounds.incrementAndGet();
            }
        };
        app.getSharedPreferences("autoFavorite", 0).registerOnSharedPreferenceChangeListener(counter);
        send(new Intent(app, WallpaperChangerReceiver.class));
        AppHost.waitFor("a round per favorite", () -> rounds.get() >= 2);
        long end = System.currentTimeMillis() + 1000;
        // A full second passes after two rounds, so a third attempt would be seen; a count of
        // exactly 2 means each favorite was tried once and then the rounds stopped.
        AppHost.waitFor("a second more", () -> System.currentTimeMillis() > end);
        assertEquals(2, rounds.get());
    }

    @Test
    public void packageReplacedReschedulesRemovedCancelsAndOneFavoriteTurnsTheChangeOff() {
        SettingsTest.saveFavorites(SettingsTest.N1, SettingsTest.N2);
        // The data Uri names this app's own package, as the system sends for its own update or
        // removal.
        Uri ours = Uri.parse("package:" + app.getPackageName());
        send(new Intent(Intent.ACTION_PACKAGE_REPLACED, ours, app, WallpaperChangerReceiver.class));
        // No period was saved, so this hour is the interval used by default.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().interval);
        changed(WallpaperManager.FLAG_SYSTEM, null);
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, ours, app, WallpaperChangerReceiver.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The wallpaper set before is passed as previous, so only a newly set bitmap ends the wait
        // after the boot.
        changed(WallpaperManager.FLAG_SYSTEM, wallpaper(WallpaperManager.FLAG_SYSTEM));
        // Down to a single favorite before the alarm fires; the asserts show the receiver then
        // turns pref_key_auto off and cancels the alarm.
        SettingsTest.saveFavorites(SettingsTest.N1);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.waitFor("the alarm", () -> true);
        // The default of true means a removed key would also fail this assert.
        assertFalse(settings.getBoolean("pref_key_auto", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        AppHost.waitFor("the broadcast", () -> true);
    }

    private Bitmap wallpaper(int which) {
        // Gives null for a screen that was never set, which the tests use to check the untouched
        // screen.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(which);
    }

    /** Waits for the wallpaper to be set anew. */
    private Bitmap changed(int which, Bitmap previous) {
        // Compares by reference: any new bitmap object counts as a change, even one with the same
        // pixels.
        AppHost.waitFor("a new wallpaper", () -> wallpaper(which) != null && wallpaper(which) != previous);
        return wallpaper(which);
    }
}
