/*
 * Runs the app's startup: a one-time reset of stored preferences, mapping of the device language
 * to one of three server languages ("tr", "ru" or "en"), a network check and a remote-config
 * version check before any data is loaded. When the device is online and no forced update blocks
 * startup, onCreate starts ServerOriginTask, and that task's onPostExecute starts MenuSyncTask, so
 * the server origin is refreshed before any S3 listing runs. MenuSyncTask lists three S3 folders
 * and stores the menu language, the header URL and the content-language flag in SharedPreferences.
 * On success it may write a JSON menu and then opens MainActivity; on an S3 error it shows a
 * dialog that kills the process. The activity's fields are shared state: the tasks write them in
 * doInBackground and read them back in onPostExecute on the main thread.
 */
package com.eldavan.wallpapers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.firebase_remote_config.zzep;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.model.Album;
import com.eldavan.wallpapers.model.Tag;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Startup screen that ends in one of three ways: a dialog that kills the process, a dialog that
 * sends the user to the store or closes the screen, or a jump to MainActivity.
 */
public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    private WallpaperStore cacheManager;
    private ProgressBar loader;
    private ProgressBar loaderNumber;
    private TextView statusText;
    /**
     * Stays 0 on success; MenuSyncTask sets 1 for an AmazonServiceException and 2 for an
     * AmazonClientException, and its onPostExecute picks the dialog from this value.
     */
    private int errorCode;
    /**
     * Message of the AmazonServiceException caught in MenuSyncTask, kept alongside errorCode 1.
     */
    private String errorMessage;
    /**
     * Language that onCreate mapped for this launch; compared with menuLanguage to decide whether
     * the menu must be rebuilt.
     */
    private String currentMenuLanguage;
    /**
     * Menu language saved on an earlier launch under "Menu-Language", or an empty string when none
     * is stored, so on a first run it never equals currentMenuLanguage and the menu is rebuilt.
     */
    private String menuLanguage;
    /**
     * Set from the last header object with b() > 0 on the final page; if none is found it stays
     * null and the string "null" is stored instead.
     */
    private String navigationHeaderUrl;
    /**
     * Preference key built per update object as the lower-cased region with '_' turned into '-',
     * then "-menu-", then the object's name.
     */
    private String menuKey;
    private String contentLanguage;
    private boolean notificationSubscribed;
    /**
     * Set true only after a menu rebuild finishes without an exception; when false, onPostExecute
     * skips writing the header URL and the albums JSON and opens MainActivity with whatever was
     * stored before.
     */
    private boolean menuReady = false;
    /**
     * Filled only in MenuSyncTask.onPostExecute and serialized as a whole under "albums".
     */
    private List<Album> menuItems = new ArrayList<Album>();

    //Content based language
    private boolean autoLanguage = false;
    private ArrayList<Tag> categories = new ArrayList<Tag>();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // disable logging for Amazon S3 SDK
        java.util.logging.LogManager.getLogManager().reset();
        // reset() drops all java.util.logging handlers first; setting the root level to OFF then
        // also silences any other java.util.logging user in the process, not only the AWS loggers.
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        rootLogger.setLevel(java.util.logging.Level.OFF);
        java.util.logging.Logger.getLogger("com.amazonaws").setLevel(java.util.logging.Level.OFF);
        java.util.logging.Logger.getLogger("AmazonS3Client").setLevel(java.util.logging.Level.OFF);
        cacheManager = new WallpaperStore(getApplicationContext());

        // While "renewed" is false, favourites, the CoolPapers and contentAlbumList preference
        // files and the auto-changer alarm are cleared; "renewed" is then set to true, so this
        // block runs once per set of app data.
        SharedPreferences appPrefs = getSharedPreferences("Eldavan_Wallpapers", Context.MODE_PRIVATE);
        if (!appPrefs.getBoolean("renewed", false)) {
            SharedPreferences.Editor clearPreUserUsage = appPrefs.edit();
            if (appPrefs.contains("Favorites")) {
                clearPreUserUsage.remove("Favorites");
                // Commits only when "Favorites" exists; otherwise the removal is never queued and
                // the first commit of this editor happens below with "renewed".
                clearPreUserUsage.commit();
            }

            //Clear cool wallpapers list
            SharedPreferences coolWallPapers = getSharedPreferences("CoolPapers", Context.MODE_PRIVATE);
            SharedPreferences.Editor coolWallpapersEditor = coolWallPapers.edit();
            coolWallpapersEditor.clear();
            coolWallpapersEditor.commit();

            //Clear contentAlbumList preference
            SharedPreferences contentList = getSharedPreferences("contentAlbumList", Context.MODE_PRIVATE);
            SharedPreferences.Editor contentListEditor = contentList.edit();
            contentListEditor.clear();
            contentListEditor.commit();

            //Set renewed true
            clearPreUserUsage.putBoolean("renewed", true);
            // Same editor as the "Favorites" removal; once "renewed" is stored as true, later
            // launches skip this whole block.
            clearPreUserUsage.commit();

            //Set pref_key_auto default value as false
            SharedPreferences setPref = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Stores pref_key_auto as false; together with the alarm cancel below this leaves the
            // automatic wallpaper changer switched off.
            setPref.edit().putBoolean("pref_key_auto", false).apply();
            setPref.edit().commit();

            //Unregister wallpaper changer setting
            Intent intent = new Intent(getApplicationContext(), WallpaperChangerReceiver.class);

            // AlarmManager.cancel removes any alarm whose PendingIntent matches this one (same
            // receiver component, request code 0); the later pendingIntent.cancel() then discards
            // this PendingIntent itself.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            // getSystemService may return null, so cancel runs only when an AlarmManager exists;
            // pendingIntent.cancel() below still runs either way.
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }

        // Initializes the Mobile Ads SDK with the app id from resources before any ad can load.
        MobileAds.initialize(this, getString(R.string.ad_app_id));

        loader = (ProgressBar) findViewById(R.id.aLoader);
        loaderNumber = (ProgressBar) findViewById(R.id.aLoader_number);

        statusText = (TextView) findViewById(R.id.textStatus);

        String currentLanguage;
        // Reads the system configuration rather than this app's resources, so the device setting
        // decides the language.
        Configuration config = Resources.getSystem().getConfiguration();
        android.support.v4.d.a.a(config);
        Locale locale = android.support.v4.d.c.b();
        // Used when the locale call yields null.
        currentLanguage = "en"; //default value

        if (locale != null) {
            currentLanguage = locale.getLanguage();
        }

        // "ru", "kk", "uk", "ky", "be", "lv", "et" and "lt" map to "ru"; "tr" and "az" map to
        // "tr"; every other code maps to "en". For example "kk" fails the first test and becomes
        // "ru", "az" passes it and becomes "tr", and "de" becomes "en".
        if (
                (!currentLanguage.equals("ru")) &&
                        (!currentLanguage.equals("kk")) &&
                        (!currentLanguage.equals("uk")) &&
                        (!currentLanguage.equals("ky")) &&
                        (!currentLanguage.equals("be")) &&
                        (!currentLanguage.equals("lv")) &&
                        (!currentLanguage.equals("et")) &&
                        (!currentLanguage.equals("lt"))) {

            if (currentLanguage.equals("tr") || currentLanguage.equals("az")) {
                ServerConfig.language = "tr";
            } else {
                ServerConfig.language = "en";
            }

        } else {
            ServerConfig.language = "ru";
        }

        // Overwrites "Language" in appLang with the mapped language on every launch, whatever was
        // stored before.
        SharedPreferences currentLanguageSp = getSharedPreferences("appLang", Context.MODE_PRIVATE);
        currentLanguageSp.getString("Language", "null");
        SharedPreferences.Editor appLangEditor = currentLanguageSp.edit();
        appLangEditor.remove("Language");
        appLangEditor.putString("Language", ServerConfig.language);
        appLangEditor.commit();

        // Without a network connection, no task starts; the loader is hidden and an uncancellable
        // dialog appears whose only button kills the process.
        if (!CloudStorageApp.isNetworkAvailable(SplashActivity.this)) {
            loader.setVisibility(View.GONE);
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.connection_error));
            alertDialog.setMessage(getString(R.string.no_connection));
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_OK),
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Ends the whole process rather than just this activity, so nothing
                            // else continues after the dialog.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
            alertDialog.show();

        } else {

            //Check is this -new install- first execute for setting notifications
            SharedPreferences prefNotification = getSharedPreferences("notif_first_set", Context.MODE_PRIVATE);
            // The "notification_subscribed" flag in notif_first_set defaults to false, so only on
            // the first online launch are the three notification preferences switched on and the
            // "newphotos" topic subscribed; storing the flag afterwards stops it repeating.
            notificationSubscribed = prefNotification.getBoolean("notification_subscribed", false);
            if (!notificationSubscribed) {
                //New execute state
                notificationSubscribed = true;
                //Turn on notification sets
                SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
                sp.edit().putBoolean("pref_key_notification", true).apply();
                sp.edit().putBoolean("pref_key_light", true).apply();
                sp.edit().putBoolean("pref_key_sound", true).apply();
                sp.edit().commit();
                //Subscribed to new photos notification.
                FirebaseMessaging.getInstance().subscribeToTopic("newphotos");
                //Remember the subscription in preferences
                SharedPreferences.Editor notificationSubscribedEditor = prefNotification.edit();
                // The remove before put is redundant for a boolean key but harmless; the commit
                // writes the flag synchronously.
                notificationSubscribedEditor.remove("notification_subscribed");
                notificationSubscribedEditor.putBoolean("notification_subscribed", true);
                notificationSubscribedEditor.commit();
            }

            // With no stored value the default 46 equals myVersionOnInCStorage, so nothing
            // changes; only a stored value below 46, for example 45, resets inContentRated to
            // false.
            SharedPreferences versionOnInRating = getSharedPreferences("rateSetting", Context.MODE_PRIVATE);
            int currentVersionOnInCStorage = Integer.valueOf(versionOnInRating.getInt("inContentRatingVersion", 46));
            int myVersionOnInCStorage = 46;

            if (myVersionOnInCStorage > currentVersionOnInCStorage) {
                SharedPreferences.Editor rateEditor = versionOnInRating.edit();
                rateEditor.putBoolean("inContentRated", false);
                rateEditor.commit();
            }

            //Firebase remote config variables
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

            // Set in-App defaults
            Map<String, Object> remoteConfigDefaults = new HashMap<String, Object>();
            // In-app defaults are used when no fetched value is active: force_update_required
            // false means that, by default, no update dialog appears.
            remoteConfigDefaults.put("force_update_required", false);
            remoteConfigDefaults.put("force_update_current_version", "46");

            remoteConfig.a(remoteConfigDefaults);
            // Fetch from Firebase Remote Config
            Task fetchTask = remoteConfig.g.zza(remoteConfig.i.isDeveloperModeEnabled());

            fetchTask.addOnCompleteListener(remoteConfig.c, new com.google.firebase.remoteconfig.j(remoteConfig));
            // Because this listener is delivered on the main thread, it cannot run before onCreate
            // returns, so the force-update check below reads the values that were active before
            // this fetch.
            fetchTask.onSuccessTask(com.google.firebase.remoteconfig.k.a).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Activate the fetched config when it differs from the active one
                        zzep fetchedConfig = remoteConfig.d.zzco();
                        if (fetchedConfig != null) {
                            zzep activeConfig = remoteConfig.e.zzco();
                            // changed is true when no config is active yet or when the fetched
                            // zzcr() value differs from the active one; only then is the fetched
                            // config handed on.
                            boolean changed = activeConfig == null || !fetchedConfig.zzcr().equals(activeConfig.zzcr());

                            if (changed) {
                                remoteConfig.e.zzb(fetchedConfig).addOnSuccessListener(remoteConfig.c, new com.google.firebase.remoteconfig.i(remoteConfig));
                            }
                        }
                    }
                }
            });

            //Version control
            Boolean forceUpdateRequired = remoteConfig.h.getBoolean("force_update_required");

            // Startup is blocked only when the flag is true and the remote version exceeds 46; for
            // example "47" shows the update dialog, while "46" or lower starts ServerOriginTask
            // just as a false flag does.
            if (forceUpdateRequired) {

                Integer currentVersion = Integer.valueOf(remoteConfig.a("force_update_current_version"));
                Integer appVersion = 46;

                if (currentVersion > appVersion) {
                    loader.setVisibility(View.GONE);
                    new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(getString(R.string.new_version_available))
                            .setMessage(getString(R.string.update_app_to_continue))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.update_app), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the store app through a market: URI; the catch below
                                    // falls back to the web store page when no activity handles
                                    // that URI.
                                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    // These flags launch the store as a separate document task
                                    // that is not kept in history, apart from this splash task.
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                                    }
                                    // The splash closes after sending the user to the store, so no
                                    // data is loaded in this run.
                                    finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.alert_CANCEL), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling also just closes the splash; no task is started.
                                    finish();
                                }
                            })
                            .create()
                            .show();
                } else {
                    // The remote version is not newer than 46, so loading goes on as if no update
                    // were required.
                    new SplashActivity.ServerOriginTask().execute();
                }
            } else {
                new SplashActivity.ServerOriginTask().execute();

            }
        }
    }

    /**
     * Runs first in the loading chain; its onPostExecute starts MenuSyncTask whether or not the
     * fetch succeeded, so MenuSyncTask uses either the fetched origin or the previous
     * ServerConfig.serverOrigin.
     */
    final class ServerOriginTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Starts from the current origin, so an empty response leaves the old value in
                // place.
                String fetchedServerOrigin = ServerConfig.serverOrigin;
                URL url = new URL("https://wallpapers-server.example/appServer/serverOrigin.txt");

                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                String strTemp = "";
                // Each line overwrites the previous one, so the trimmed last line wins; for
                // example the lines "a" and " b " give "b".
                while (null != (strTemp = br.readLine())) {
                    fetchedServerOrigin = strTemp.trim();
                }
                br.close();
                // fetchedServerOrigin can be null here only if ServerConfig.serverOrigin was
                // already null and the file had no lines.
                if (fetchedServerOrigin != null) {
                    ServerConfig.serverOrigin = fetchedServerOrigin;
                }

                // clear() before put leaves "serverOrigin" as the only key in the appServer file.
                SharedPreferences serverOriginPreference = getSharedPreferences("appServer", Context.MODE_PRIVATE);
                SharedPreferences.Editor serverOriginEditor = serverOriginPreference.edit();
                serverOriginEditor.clear();
                serverOriginEditor.putString("serverOrigin", fetchedServerOrigin);
                serverOriginEditor.commit();
                // Runs only after the origin is stored, and is skipped if any earlier step in the
                // try throws.
                CloudStorageApp.configureRegion(SplashActivity.this.getApplicationContext());

            } catch (Exception e) {
            }

            // Any exception in the try skips the steps after it and leaves earlier values in
            // place; the task still completes, so onPostExecute runs.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Started from onPostExecute on the main thread, which is where AsyncTask.execute has
            // to be called.
            new MenuSyncTask().execute();
        }
    }

    /**
     * The MenuSyncTask class is responsible for fetching the menu parts from AWS
     * and fetch contentLanguage from AWS for content based language.
     */
    final class MenuSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * In doInBackground function we fetch menu parts and contentLanguage
         * photos from AWS Folder. Menu parts fetching according to each language.
         * There are three language sets for the menu:
         * turkish, russian and english (global).
         * We check preference to with lang. value and check
         * previous state.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                //Get menu photos from aws navigationphotolastupdated folder.
                ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
                // The three requests are built the same way and differ only in their folder
                // string; each is paged later by copying the listing's d into the request's g.
                listObjectsRequest.e = ServerConfig.bucketName;
                listObjectsRequest.f = "navigationphotolastupdated/";
                listObjectsRequest.h = "/";

                //Get header photos from aws navigationheaderphoto folder.
                ListObjectsRequest listObjectsRequestHeader = new ListObjectsRequest();
                listObjectsRequestHeader.e = ServerConfig.bucketName;
                listObjectsRequestHeader.f = "navigationheaderphoto/";
                listObjectsRequestHeader.h = "/";
                //Get content language availability from aws languages/contentLanguageAuto folder.
                ListObjectsRequest listObjectsRequestContentLang = new ListObjectsRequest();
                listObjectsRequestContentLang.e = ServerConfig.bucketName;
                listObjectsRequestContentLang.f = "languages/contentLanguageAuto/";
                listObjectsRequestContentLang.h = "/";

                //Read saved menu language
                SharedPreferences appLang = getSharedPreferences("appLang", Context.MODE_PRIVATE);
                // The default "null" string stands for "nothing stored" and is handled the same as
                // a real null below.
                String storedMenuLanguage = appLang.getString("Menu-Language", "null");

                if (storedMenuLanguage == null || storedMenuLanguage.equals("null")) {
                    menuLanguage = "";
                } else {
                    //Set saved menu language
                    menuLanguage = storedMenuLanguage;
                }
                //The menu language of this start, as onCreate mapped it
                currentMenuLanguage = ServerConfig.language;

                ObjectListing objectListing;
                // Pages through the update-marker listing while its e flag is true; every object
                // with b() > 0 on every page is checked.
                do {
                    objectListing = ServerConfig.s3Client.a(listObjectsRequest);
                    for (S3ObjectSummary objectSummary : objectListing.a) {

                        if (objectSummary.b() > 0) {
                            // update is the text between the last '/' and the last '.' of the URL
                            // string; for a string ending in "/v7.jpg", update is "v7".
                            URL url = CloudStorageApp.createPresignedUrl(objectSummary.a());
                            String keyValue = String.valueOf(url);

                            SharedPreferences lastUpdated = getSharedPreferences("menu-updated", Context.MODE_PRIVATE);
                            String update = keyValue.substring(keyValue.lastIndexOf("/") + 1, keyValue.lastIndexOf("."));

                            // For example, a region name "EU_CENTRAL_1" and update "v7" give
                            // "eu-central-1-menu-v7".
                            menuKey = ServerConfig.regionName.toLowerCase().replace("_", "-") + "-menu-" + update;

                            String savedLastUpdated = lastUpdated.getString(menuKey, "null");

                            //If saved date and lang. were not equal refresh menu parts.
                            if (savedLastUpdated != null && !savedLastUpdated.equals("null")
                                    && menuLanguage.equals(currentMenuLanguage)) {
                                continue;
                            } else {
                                // An exception in here leaves menuReady as it was and moves on to
                                // the next object.
                                try {
                                    // Saves the language this menu is built for; since onCreate
                                    // only sets "tr", "ru" or "en", the stored value matches
                                    // currentMenuLanguage, so the next launch with the same
                                    // language can skip the rebuild.
                                    if (ServerConfig.language.equals("tr")) {
                                        //If language is turkish and you are in turkish version menu
                                        SharedPreferences.Editor languageEditor = appLang.edit();
                                        languageEditor.remove("Menu-Language");
                                        languageEditor.putString("Menu-Language", "tr");
                                        languageEditor.commit();

                                    } else if (ServerConfig.language.equals("ru")) {
                                        SharedPreferences.Editor languageEditor = appLang.edit();
                                        languageEditor.remove("Menu-Language");
                                        languageEditor.putString("Menu-Language", "ru");
                                        languageEditor.commit();

                                    } else {
                                        SharedPreferences.Editor languageEditor = appLang.edit();
                                        languageEditor.remove("Menu-Language");
                                        languageEditor.putString("Menu-Language", "en");
                                        languageEditor.commit();
                                    }

                                    ObjectListing objectListingHeader;
                                    // Pages through the header listing; navigationHeaderUrl ends
                                    // as the a() of the last object with b() > 0 seen across all
                                    // pages.
                                    do {
                                        objectListingHeader = ServerConfig.s3Client.a(listObjectsRequestHeader);
                                        for (S3ObjectSummary objectSummaryHeader : objectListingHeader.a) {
                                            if (objectSummaryHeader.b() > 0) {
                                                //Find header photo url and set the navigationHeaderUrl
                                                navigationHeaderUrl = objectSummaryHeader.a();
                                            }
                                        }
                                        listObjectsRequestHeader.g = objectListingHeader.d;
                                    } while (objectListingHeader.e);

                                    // clear() drops the keys of older markers, so menu-updated
                                    // holds only the current key; an old key can therefore never
                                    // cause a later skip.
                                    SharedPreferences.Editor editor = lastUpdated.edit();
                                    editor.clear();
                                    editor.putString(menuKey, update);
                                    editor.commit();
                                    // Set per rebuilt marker; once true it stays true for the rest
                                    // of this task.
                                    menuReady = true;
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                    // Copies the listing's d into the request's g so the next call continues from
                    // there.
                    listObjectsRequest.g = objectListing.d;
                } while (objectListing.e);

                //Get Content based language
                //Set availability
                ObjectListing objectListingContentaLang;
                // contentLanguage ends as the a() of the last object on each page.
                do {
                    objectListingContentaLang = ServerConfig.s3Client.a(listObjectsRequestContentLang);
                    for (S3ObjectSummary objectSummaryHeader : objectListingContentaLang.a) {
                        contentLanguage = String.valueOf(objectSummaryHeader.a());
                    }
                    //clear and format string to get availability true or false; a page with no
                    //objects keeps the name read so far, and with none at all the flag is false
                    if (!objectListingContentaLang.a.isEmpty()) {
                        // For example "languages/contentLanguageAuto/true.txt" becomes "true.txt"
                        // and then "true".
                        contentLanguage = contentLanguage.substring(contentLanguage.lastIndexOf("/") + 1, contentLanguage.length());
                        contentLanguage = contentLanguage.substring(0, contentLanguage.lastIndexOf("."));
                    }
                    // Boolean.valueOf is true only for "true" in any letter case; "false", "yes"
                    // or null all give false.
                    autoLanguage = Boolean.valueOf(contentLanguage);

                    //put availability to sharedPreferences
                    SharedPreferences settings = getSharedPreferences("contentLanguageAuto", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editorA = settings.edit();
                    editorA.clear();
                    editorA.putBoolean("auto", autoLanguage);
                    editorA.commit();
                    listObjectsRequestContentLang.g = objectListingContentaLang.d;

                } while (objectListingContentaLang.e);
            } catch (AmazonServiceException ase) {
                // AmazonServiceException is a subclass of AmazonClientException, so it has to be
                // caught first or this branch could not be reached.
                errorCode = 1;
                errorMessage = ase.getMessage();
            } catch (AmazonClientException ace) {
                // Any other client-side S3 failure lands here; no message is kept for this case.
                errorCode = 2;
            }
            // On either S3 error, the content-language step and any remaining pages are skipped.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            // The error code decides the dialog; only when errorCode is still 0 does the app
            // continue to MainActivity.
            if (errorCode == 1) {
                AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
                alertDialog.setTitle(getString(R.string.connection_error));
                alertDialog.setMessage(getString(R.string.msg_fetch_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_OK),
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The process ends here, so startup is not retried from this
                                // screen.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                alertDialog.show();

            } else if (errorCode == 2) {
                AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
                alertDialog.setTitle(getString(R.string.connection_error));
                alertDialog.setMessage(getString(R.string.splash_error));
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_OK),
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Same handling as the service error, but with the general splash
                                // error message.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                alertDialog.show();

            } else {
                // When no rebuild happened, the header URL and the "albums" JSON from an earlier
                // launch stay untouched.
                if (menuReady) {
                    //Set header url
                    SharedPreferences headerUrl = getSharedPreferences("navigationHeaderUrl", Context.MODE_PRIVATE);
                    SharedPreferences.Editor headerUrlEditor = headerUrl.edit();
                    headerUrlEditor.clear();
                    String url = "null";

                    if (navigationHeaderUrl != null) {
                        url = navigationHeaderUrl;
                    }
                    headerUrlEditor.putString("url", url);
                    headerUrlEditor.commit();

                    // Builds 18 entries in display order: favourites, recently added, twelve
                    // category entries whose title is a "thumbnails/<Name>/" folder, then four
                    // further entries; coverUrl holds each entry's label string from resources.
                    Album menuPartOne = new Album();
                    menuPartOne.title = null;
                    menuPartOne.coverUrl = getString(R.string.nav_drawer_favorites);
                    menuItems.add(menuPartOne);

                    Album menuPartTwo = new Album();
                    menuPartTwo.title = null;
                    menuPartTwo.coverUrl = getString(R.string.nav_drawer_recently_added);
                    // This entry has a description tag but no folder title, unlike the category
                    // entries below.
                    menuPartTwo.description = "menu_new";
                    menuItems.add(menuPartTwo);

                    Album menuPartThree = new Album();
                    menuPartThree.title = "thumbnails/Abstract/";
                    menuPartThree.coverUrl = getString(R.string.nav_drawer_Abstract);
                    menuPartThree.description = "menu_abstract";
                    menuItems.add(menuPartThree);

                    Album menuPartFour = new Album();
                    menuPartFour.title = "thumbnails/Animals/";
                    menuPartFour.coverUrl = getString(R.string.nav_drawer_Animals);
                    menuPartFour.description = "menu_animals";
                    menuItems.add(menuPartFour);

                    Album menuPartFive = new Album();
                    menuPartFive.title = "thumbnails/Art/";
                    menuPartFive.coverUrl = getString(R.string.nav_drawer_Art);
                    menuPartFive.description = "menu_art";
                    menuItems.add(menuPartFive);

                    Album menuPartSix = new Album();
                    menuPartSix.title = "thumbnails/Celebrations/";
                    menuPartSix.coverUrl = getString(R.string.nav_drawer_Celebrations);
                    menuPartSix.description = "menu_celebrations";
                    menuItems.add(menuPartSix);

                    Album menuPartSeven = new Album();
                    menuPartSeven.title = "thumbnails/Cities/";
                    menuPartSeven.coverUrl = getString(R.string.nav_drawer_Cities);
                    menuPartSeven.description = "menu_cities";
                    menuItems.add(menuPartSeven);

                    Album menuPartEight = new Album();
                    menuPartEight.title = "thumbnails/Flowers/";
                    menuPartEight.coverUrl = getString(R.string.nav_drawer_Flowers);
                    menuPartEight.description = "menu_flowers";
                    menuItems.add(menuPartEight);

                    Album menuPartNine = new Album();
                    // The folder string keeps the space and the ampersand exactly as written.
                    menuPartNine.title = "thumbnails/Food & Drink/";
                    menuPartNine.coverUrl = getString(R.string.nav_drawer_FoodDrink);
                    menuPartNine.description = "menu_fooddrink";
                    menuItems.add(menuPartNine);

                    Album menuPartTen = new Album();
                    menuPartTen.title = "thumbnails/Love/";
                    menuPartTen.coverUrl = getString(R.string.nav_drawer_Love);
                    menuPartTen.description = "menu_love";
                    menuItems.add(menuPartTen);

                    Album menuPartEleven = new Album();
                    menuPartEleven.title = "thumbnails/Nature/";
                    menuPartEleven.coverUrl = getString(R.string.nav_drawer_Nature);
                    menuPartEleven.description = "menu_nature";
                    menuItems.add(menuPartEleven);

                    Album menuPartTwelve = new Album();
                    menuPartTwelve.title = "thumbnails/Objects/";
                    menuPartTwelve.coverUrl = getString(R.string.nav_drawer_Objects);
                    menuPartTwelve.description = "menu_objects";
                    menuItems.add(menuPartTwelve);

                    Album menuPartThirteen = new Album();
                    menuPartThirteen.title = "thumbnails/Sport/";
                    menuPartThirteen.coverUrl = getString(R.string.nav_drawer_Sport);
                    menuPartThirteen.description = "menu_sport";
                    menuItems.add(menuPartThirteen);

                    Album menuPartFourteen = new Album();
                    menuPartFourteen.title = "thumbnails/Universe/";
                    menuPartFourteen.coverUrl = getString(R.string.nav_drawer_Universe);
                    menuPartFourteen.description = "menu_universe";
                    menuItems.add(menuPartFourteen);

                    // The last four entries carry neither a folder title nor a description, only
                    // their label.
                    Album menuPartFifteen = new Album();
                    menuPartFifteen.title = null;
                    menuPartFifteen.coverUrl = getString(R.string.nav_drawer_beforelastletter);
                    menuItems.add(menuPartFifteen);

                    Album menuPartSixteen = new Album();
                    menuPartSixteen.title = null;
                    menuPartSixteen.coverUrl = getString(R.string.nav_drawer_settings);
                    menuItems.add(menuPartSixteen);

                    Album menuPartSeventeen = new Album();
                    menuPartSeventeen.title = null;
                    menuPartSeventeen.coverUrl = getString(R.string.nav_drawer_rate);
                    menuItems.add(menuPartSeventeen);

                    Album menuPartEighteen = new Album();
                    menuPartEighteen.title = null;
                    menuPartEighteen.coverUrl = getString(R.string.nav_drawer_share);
                    menuItems.add(menuPartEighteen);


                    // Store the menu as JSON under "albums"
                    WallpaperStore wallpaperStore = AppController.getInstance().getWallpaperStore();
                    // A fresh editor from the store's preferences; the JSON of all 18 entries
                    // replaces any earlier "albums" value.
                    wallpaperStore.editor = wallpaperStore.preferences.edit();
                    Gson gson = new Gson();
                    wallpaperStore.editor.putString("albums", gson.toJson(menuItems));
                    wallpaperStore.editor.commit();
                }
                // Reached on both menuReady paths; finish() takes the splash out of the back stack
                // so Back does not return to it.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

}
