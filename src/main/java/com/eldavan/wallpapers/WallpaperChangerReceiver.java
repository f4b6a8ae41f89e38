/*
 * Sets the wallpaper to one of the user's favorites on a schedule. onReceive stops auto mode when
 * it is on with at most one favorite. Otherwise it reschedules the repeating alarm after boot or
 * an update of this package, cancels it when this package is removed, and runs one change round
 * for any other broadcast, such as the alarm itself. A round picks a favorite index and saves it
 * in preferences. It then loads the image, retrying a 403 through a signed URL, and passes the
 * bitmap to ApplyBitmapTask, which scales it and sets the chosen screens.
 */
package com.eldavan.wallpapers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;
import com.eldavan.wallpapers.util.ColumnCounter;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class WallpaperChangerReceiver extends BroadcastReceiver {

    private PendingIntent alarmIntent;
    private Intent alarmBroadcastIntent;
    private AlarmManager alarmManager;

    /**
     * Scales sourceBitmap off the main thread and sets it as the wallpaper. onPostExecute then
     * drops the bitmap references and may start another round for the lock screen.
     */
    @SuppressLint("NewApi")
    final class ApplyBitmapTask extends AsyncTask {

        private Context context;

        public ApplyBitmapTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Returns at once when either requested size is 0. The sizes come from imageWidth and
         * imageHeight, the dimensions asked of the loader, not from the bitmap. Any exception is
         * swallowed, and the applied flags keep whatever values they had reached; onPostExecute
         * reads them.
         */
        private Void applyBitmap() {

            try {

                LinearLayout.LayoutParams resizedLayoutParams = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                if (imageWidth == 0 || imageHeight == 0) {
                    return null;
                }

                int screenHeight;
                int screenWidth;
                WindowManager windowManager = (WindowManager)
                        context.getSystemService(Context.WINDOW_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Display display = windowManager.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    screenHeight = size.y;
                    screenWidth = size.x;
                } else {
                    Display display = windowManager.getDefaultDisplay();
                    screenHeight = display.getHeight();
                    screenWidth = display.getWidth();
                }

                // Portrait fits the screen height and scales the width by the same ratio. With
                // imageWidth 1000, imageHeight 2000 and a 1080x2340 screen, width is
                // floor(1000*2340/2000) = 1170 and height is 2340. The double cast keeps the
                // product from overflowing int.
                resizedLayoutParams.width = (int) Math.floor
                        ((double) imageWidth * screenHeight / imageHeight);
                resizedLayoutParams.height = screenHeight;

                // In landscape, scale to the screen width instead.
                if (screenWidth > screenHeight) {
                    // With the same sizes on a 2340x1080 screen, width is 2340 and height is
                    // floor(2000*2340/1000) = 4680.
                    int resizedHeight = (int) Math.floor((double) imageHeight * screenWidth
                            / imageWidth);
                    resizedLayoutParams.width = screenWidth;
                    resizedLayoutParams.height = resizedHeight;
                }

                scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
                        resizedLayoutParams.width,
                        resizedLayoutParams.height, true);

                final WallpaperManager myWallpaperManager = WallpaperManager
                        .getInstance(context);
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Unless the user set these preferences, the home screen defaults to on and the
                // lock screen to off.
                Boolean isHomeScreen = sharedPrefs
                        .getBoolean("pref_key_auto_homescreen", true);
                Boolean isLockScreen = sharedPrefs
                        .getBoolean("pref_key_auto_lockscreen", false);
                if (isHomeScreen) {
                    // The applied flags let each screen be set at most once per broadcast, even
                    // when onPostExecute starts more rounds. Before API 24, setBitmap takes no
                    // screen flag and the lock screen is not set.
                    if (!homescreenApplied) {
                        homescreenApplied = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            myWallpaperManager.setBitmap(scaledBitmap, null, true,
                                    WallpaperManager.FLAG_SYSTEM);
                        } else {
                            myWallpaperManager.setBitmap(scaledBitmap);
                        }
                    }
                }
                if (!lockscreenApplied && isLockScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The flag is set before the call, so a setBitmap that throws here still
                    // counts as applied.
                    lockscreenApplied = true;
                    myWallpaperManager.setBitmap(scaledBitmap, null, true,
                            WallpaperManager.FLAG_LOCK);
                }

            } catch (IOException e) {
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return applyBitmap();
        }

        /**
         * Runs on the main thread after applyBitmap. If the lock screen is wanted on API 24+ but
         * lockscreenApplied is still false, a new round picks another favorite; that happens when
         * applyBitmap returned early or threw before that step. In that round the home screen is
         * not set again if homescreenApplied is already true.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (sourceBitmap != null) {
                sourceBitmap = null;
            }
            if (scaledBitmap != null) {
                scaledBitmap = null;
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean isLockScreen = sharedPrefs
                    .getBoolean("pref_key_auto_lockscreen", false);
            if (!lockscreenApplied && isLockScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                applyRandomWallpaper(context);
            }
        }
    }

    private int selectedIndex;
    private String currentUrl;
    private ColumnCounter screenSizer;
    /**
     * Set by the loader callback, read by ApplyBitmapTask, and cleared in onPostExecute.
     */
    Bitmap sourceBitmap;
    private WallpaperStore wallpaperStore;
    /**
     * Both get the same value, the larger of the column width and the screen height; it serves as
     * the loader's requested size and as the scaling base.
     */
    private int imageWidth;
    private int imageHeight;
    private Bitmap scaledBitmap;
    /**
     * Every favorite index except the one used last time, rebuilt for each random pick.
     */
    private ArrayList<Integer> randomNonIndices = new ArrayList<>();
    /**
     * Reset by onReceive before each broadcast's work; the two flags stop repeat rounds from
     * setting a screen twice, and failedRounds limits the retries.
     */
    private boolean homescreenApplied = false;
    private boolean lockscreenApplied = false;
    private int failedRounds = 0;

    /**
     * Does nothing when offline, when auto mode is off, or when no favorites are stored.
     */
    void applyRandomWallpaper(final Context context) {
        if (!CloudStorageApp.isNetworkAvailable(context)) {
            return;
        }
        if (ServerConfig.s3Client == null) {
            CloudStorageApp.configureRegion(context);
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean isAuto = sharedPrefs.getBoolean("pref_key_auto", false);
        Boolean isAutoRandom = sharedPrefs.getBoolean("pref_key_auto_random", true);
        if (isAuto) {
            wallpaperStore = new WallpaperStore(context);
            screenSizer = new ColumnCounter(context);
            if (wallpaperStore.getFavorites() != null && wallpaperStore.getFavorites().size() > 0) {
                imageWidth = Math.max(screenSizer.getColumnWidth(), screenSizer
                        .getScreenHeight());
                imageHeight = Math.max(screenSizer.getColumnWidth(), screenSizer
                        .getScreenHeight());

                ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                SharedPreferences favoritePrefs = context.getSharedPreferences("autoFavorite", Context.MODE_PRIVATE);
                int currentNumber = favoritePrefs.getInt("currentNumber", 0);
                int favoriteCounter = favoritePrefs.getInt("favoriteCounter", 0);
                // Random mode skips the index used last time. With 4 favorites and currentNumber
                // 2, the candidates are 0, 1 and 3, and nextInt(3) picks one. With a single
                // favorite the list is empty, and onReceive turns auto mode off in that case
                // before any round starts.
                if (isAutoRandom) {

                    Random random = new Random();
                    int randomNumber = 0;

                    randomNonIndices.clear();

                    for (int i = 0; i < wallpaperStore.getFavorites().size(); i++) {
                        if (i != currentNumber) {
                            randomNonIndices.add(i);
                        }
                    }

                    randomNumber = random.nextInt(randomNonIndices.size());
                    selectedIndex = randomNonIndices.get(randomNumber);

                } else {

                    // Sequential mode walks the favorites in order and wraps to 0 once
                    // favoriteCounter passes the last index. With 4 favorites and favoriteCounter
                    // 4, index 0 is chosen and the counter becomes 1.
                    if ((wallpaperStore.getFavorites().size() - 1) >= favoriteCounter) {
                        selectedIndex = favoriteCounter;
                    } else {
                        selectedIndex = 0;
                    }

                }

                // Clears the autoFavorite file and stores the new pick before loading starts, so
                // the rotation advances even when the download fails.
                SharedPreferences.Editor prefEditor = favoritePrefs.edit();
                prefEditor.clear();
                prefEditor.putInt("currentNumber", selectedIndex);
                prefEditor.putInt("favoriteCounter", selectedIndex + 1);
                prefEditor.commit();

                // The favorite's json field serves as the image URL.
                currentUrl = wallpaperStore.getFavorites().get(selectedIndex).json;

                imageLoader.get(currentUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse
                            (ImageLoader.ImageContainer response) {
                        if (response.bitmap != null) {
                            sourceBitmap = response.bitmap;
                            new ApplyBitmapTask(context).execute();
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorInfo error) {
                        // Only a 403 that has a network response triggers the signed-URL retry;
                        // any other load error ends the round with no further attempt.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            // Access denied: retry once with a signed URL
                            String signedUrl = String.valueOf(CloudStorageApp.createPresignedUrl(currentUrl));
                            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                            imageLoader.get(signedUrl, new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse
                                        (ImageLoader.ImageContainer response) {
                                    if (response.bitmap != null) {
                                        sourceBitmap = response.bitmap;
                                        new ApplyBitmapTask(context).execute();
                                    }
                                }

                                @Override
                                public void onErrorResponse(ErrorInfo error) {
                                    // If the signed URL fails too, start over with a newly chosen
                                    // favorite, at most one round per favorite for this broadcast.
                                    if (++failedRounds < wallpaperStore.getFavorites().size()) {
                                        applyRandomWallpaper(context);
                                    }
                                }

                            }, imageWidth, imageHeight);
                        }
                    }

                }, imageWidth, imageHeight);
            }
        }
    }

    /**
     * Cancels any pending alarm for this receiver, then leaves a fresh PendingIntent in
     * alarmIntent and the AlarmManager in alarmManager for scheduleAutoChange. The intent names
     * this class and carries no action, so the alarm's broadcasts reach the last branch of
     * onReceive.
     */
    private void resetAlarm(Context context) {
        Intent intent = new Intent(context, WallpaperChangerReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmBroadcastIntent = intent;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
        alarmIntent.cancel();
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Needs auto mode and at least one favorite. The alarm is reset first because setRepeating
     * below uses the alarmManager and alarmIntent fields it fills. The wallpaper is then changed
     * once right away.
     */
    private void scheduleAutoChange(Context context) {
        Boolean isAuto = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_auto", false);
        WallpaperStore wallpaperStore = new WallpaperStore(context);
        if (isAuto
                && wallpaperStore.getFavorites() != null
                && wallpaperStore.getFavorites().size() > 0) {
            resetAlarm(context);
            SharedPreferences sharedPrefs = context.getSharedPreferences("autoWallpaper", Context.MODE_PRIVATE);
            // period sets the interval: 0 is 15 minutes, 1 half an hour, 2 (the default) an hour,
            // 3 a day and 4 a week; any other value schedules no alarm. The first alarm fires one
            // interval from now and wakes the device.
            int frequency_value = sharedPrefs.getInt("period", 2);
            applyRandomWallpaper(context);
            if (frequency_value == 0) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
            } else if (frequency_value == 1) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                        AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
            } else if (frequency_value == 2) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                        AlarmManager.INTERVAL_HOUR, alarmIntent);
            } else if (frequency_value == 3) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                        AlarmManager.INTERVAL_DAY, alarmIntent);
            } else if (frequency_value == 4) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + AlarmManager.INTERVAL_DAY * 7,
                        (AlarmManager.INTERVAL_DAY * 7), alarmIntent);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean isAuto = sharedPrefs.getBoolean("pref_key_auto", false);
        WallpaperStore wallpaperStore = new WallpaperStore(context);
        // With auto mode on and at most one favorite, automatic changes stop: the alarm is
        // cancelled and pref_key_auto is switched off.
        if (isAuto
                && wallpaperStore.getFavorites() != null
                && wallpaperStore.getFavorites().size() <= 1) {
            resetAlarm(context);
            sharedPrefs.edit().putBoolean("pref_key_auto", false).apply();
            sharedPrefs.edit().commit();
        } else {
            homescreenApplied = false;
            lockscreenApplied = false;
            failedRounds = 0;
            // Alarms do not survive a reboot, so the boot-style actions schedule them again.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                    "android.intent.action.REBOOT".equals(action) ||
                    "android.intent.action.QUICKBOOT_POWERON".equals(action) ||
                    "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {
                scheduleAutoChange(context);
            } else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
                // Package broadcasts are handled only when their data names this app's own
                // package.
                if (context.getPackageName()
                        .equals(intent.getData().getSchemeSpecificPart())) {
                    scheduleAutoChange(context);
                }
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                if (context.getPackageName()
                        .equals(intent.getData().getSchemeSpecificPart())) {
                    resetAlarm(context);
                }
            } else {
                // Every other broadcast, including the alarm set by scheduleAutoChange, runs a
                // single change round.
                applyRandomWallpaper(context);
            }
        }
    }

}
