/*
 * Each test sets up one start-up condition and then starts the splash screen. The conditions are
 * no active network, a missing bucket or a stopped server, a system language, a missing flag file,
 * a changed menu stamp, a remote config that demands an update, or preferences left by an older
 * version. The test then checks the dialog the splash shows or the stores it writes. splashDialog
 * is the shared check for the fatal path: a dialog titled connection_error that cannot be
 * cancelled, no activity started, and OK ending the process. click idles the main looper after a
 * button, so the button's handler has run before any assertion.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import com.eldavan.wallpapers.app.ServerConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/**
 * Start-up branches beyond the first run: no network, storage errors, the language mapping, a forced
 * update and an upgrade from an older version.
 */
public class StartupBranchesTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Idling after the click lets the posted click work run before the caller checks its effects.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the splash screen and waits for the dialog it ends with. */
    private void splashDialog(String message) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.connection_error), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so OK is the only way out of it.
        assertFalse(shadowOf(dialog).isCancelable());
        // The splash must start nothing while the error dialog is up.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue("OK ends the app", ShadowProcess.wasKilled(Process.myPid()));
    }

    private void networkOff() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how ConnectivityManager reports that there is no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void noNetworkShowsTheConnectionDialogAndOkEndsTheApp() {
        networkOff();
        splashDialog(context.getString(R.string.no_connection));
    }

    @Test
    public void storageErrorsShowTheirDialogAndOkEndsTheApp() throws Exception {
        // No bucket folder: the storage service answers NoSuchBucket
        Files.walk(new File(bucket.root, ServerConfig.bucketName).toPath())
                .sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        splashDialog(context.getString(R.string.msg_fetch_error));

        // Clearing the shadow state makes the second splashDialog wait for a new dialog and check
        // for a fresh kill.
        ShadowAlertDialog.reset();
        ShadowProcess.clearKilledProcesses();
        // With the server stopped no answer comes back at all, which gives splash_error instead of
        // msg_fetch_error.
        server.stop();
        splashDialog(context.getString(R.string.splash_error));
    }

    @Test
    public void systemLanguageMapsToEnRuOrTr() {
        // The network is off, yet the language must still be chosen and stored on every start.
        networkOff();
        // Each pair holds the system language and the expected app language: kk maps to ru, az
        // maps to tr, and de falls back to en.
        String[][] cases = {{"ru", "ru"}, {"kk", "ru"}, {"tr", "tr"}, {"az", "tr"}, {"de", "en"}};
        for (String[] c : cases) {
            // The "+" adds the locale to the current qualifiers instead of replacing them; c[0] is
            // used as the assertion message, which names a failing case.
            RuntimeEnvironment.setQualifiers("+" + c[0]);
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertEquals(c[0], c[1], ServerConfig.language);
            assertEquals(c[0], c[1], context.getSharedPreferences("appLang", 0).getString("Language", null));
        }
    }

    @Test
    public void noContentLanguageFlagFileStartsWithAutoLanguageOff() {
        File flags = new File(bucket.root, ServerConfig.bucketName + "/languages/contentLanguageAuto");
        // The folder can be deleted only when empty, so both deletes succeeding means no flag file
        // is left.
        assertTrue(new File(flags, "false.txt").delete() && flags.delete());
        AppHost.start();
        assertFalse(context.getSharedPreferences("contentLanguageAuto", 0).getBoolean("auto", true));
    }

    @Test
    public void theStoredMenuIsKeptUntilANewStampOrLanguage() throws Exception {
        // The region was measured on an earlier run: no probe moves the menu key to another region
        context.getSharedPreferences("sharedREGION", 0).edit().putBoolean("regionSetted_A", true).commit();
        // The header preferences hold the chosen header image path under "url".
        SharedPreferences header = context.getSharedPreferences("navigationHeaderUrl", 0);
        AppHost.start();
        assertEquals("navigationheaderphoto/header.jpg", header.getString("url", null));

        // Same stamp and language: the new header image (listed last) is not taken
        bucket.image("navigationheaderphoto/header2.jpg", Color.RED);
        AppHost.start();
        assertEquals("navigationheaderphoto/header.jpg", header.getString("url", null));

        // Replacing v1.txt with v2.txt changes the stamp, so the menu is refreshed and picks up
        // header2.
        assertTrue(new File(bucket.root, ServerConfig.bucketName + "/navigationphotolastupdated/v1.txt").delete());
        bucket.text("navigationphotolastupdated/v2.txt", "2");
        AppHost.start();
        assertEquals("navigationheaderphoto/header2.jpg", header.getString("url", null));

        bucket.image("navigationheaderphoto/header3.jpg", Color.RED);
        // A language change alone also refreshes the menu: header3 is taken and Menu-Language
        // records tr.
        RuntimeEnvironment.setQualifiers("+tr");
        AppHost.start();
        assertEquals("navigationheaderphoto/header3.jpg", header.getString("url", null));
        assertEquals("tr", context.getSharedPreferences("appLang", 0).getString("Menu-Language", null));
    }

    @Test
    public void forcedUpdateFromTheActivatedConfigAsksForTheUpdate() throws Exception {
        File source = folder.newFile("remote.properties");
        Files.write(source.toPath(), "force_update_required=true\nforce_update_current_version=47\n".getBytes());
        // The config source is a system property; the finally block clears it so later tests read
        // the default config.
        System.setProperty("remoteconfig.source", source.getPath());
        try {
            AppHost.start();
            // The first start fetches and activates the config; each loop pass then starts a new
            // splash that reads the activated values.
            AppHost.waitFor("the config to be activated",
                    () -> FirebaseRemoteConfig.getInstance().getString("force_update_current_version").equals("47"));

            for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                // The reset makes getLatestAlertDialog return only this splash's dialog.
                ShadowAlertDialog.reset();
                SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(context.getString(R.string.new_version_available), shadowOf(dialog).getTitle().toString());
                click(dialog, button);
                assertTrue(splash.isFinishing());
                Intent started = shadowOf(splash).getNextStartedActivity();
                // Both buttons finish the splash, but only the positive one opens the market page.
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    assertEquals("market://details?id=com.eldavan.wallpapers", started.getDataString());
                } else {
                    assertEquals(null, started);
                }
            }
        } finally {
            System.clearProperty("remoteconfig.source");
        }
    }

    @Test
    public void anUpgradeClearsTheOldStoresKeepsTheUsersNotificationChoiceAndResetsTheRating() {
        // These stores are left as an older version would have left them; each is expected to be
        // cleared on start.
        context.getSharedPreferences("Eldavan_Wallpapers", 0).edit().putString("Favorites", "[old]").commit();
        context.getSharedPreferences("CoolPapers", 0).edit().putString("old", "[]").commit();
        context.getSharedPreferences("contentAlbumList", 0).edit().putString("old", "[]").commit();
        context.getSharedPreferences("notif_first_set", 0).edit().putBoolean("notification_subscribed", true).commit();
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // pref_key_notification false is the user's choice and must survive the upgrade, while
        // pref_key_auto must be reset.
        settings.edit().putBoolean("pref_key_notification", false).putBoolean("pref_key_auto", true).commit();
        SharedPreferences rate = context.getSharedPreferences("rateSetting", 0);
        // The rating is stamped with version 45 and marked rated; the upgrade must clear the rated
        // flag.
        rate.edit().putInt("inContentRatingVersion", 45).putBoolean("inContentRated", true).commit();

        AppHost.start();
        assertFalse(context.getSharedPreferences("Eldavan_Wallpapers", 0).contains("Favorites"));
        assertFalse(context.getSharedPreferences("CoolPapers", 0).contains("old"));
        assertFalse(context.getSharedPreferences("contentAlbumList", 0).contains("old"));
        assertFalse(settings.getBoolean("pref_key_auto", true));
        assertFalse("notification defaults are set once", settings.getBoolean("pref_key_notification", true));
        assertFalse(rate.getBoolean("inContentRated", true));
    }
}
