/*
 * Shows one wallpaper full screen, lets the user hand it to the system's set-as chooser, and
 * counts exits to pace interstitial ads. onCreate picks a scroll direction from the screen shape,
 * builds a scroll view holding a stretched image view, reads three intent strings and calls
 * loadWallpaper, which requests a dim preview and then the full image. When the full image arrives
 * the view is sized square to the longer screen side and a chain of autoscroll timers starts. The
 * timer classes and RetryImageListener read and write this activity's package-private fields,
 * above all scrollTimer, which a touch, the set-as click, a language change and onDestroy all
 * cancel.
 */
package com.eldavan.wallpapers;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.CloudStorageApp;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.net.ErrorInfo;
import com.eldavan.wallpapers.net.image.ImageLoader;
import com.eldavan.wallpapers.util.ColumnCounter;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class FullScreenViewActivity extends AppCompatActivity implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "FullScreenViewActivity";
    /**
     * Intent extras: imageTitle goes to the toolbar and must be non-empty for anything to load,
     * imageUrl is the preview request, and imageJson is the full-image request and the key that is
     * signed again after a 403.
     */
    private String imageTitle, imageUrl, imageJson;

    private Toolbar toolbar;
    /**
     * Set true at the start of each onResume check and false once the chooser has been launched.
     */
    private Boolean tempFilePending = false;

    private RelativeLayout scrollLayout;
    /**
     * The two scroll views are package-private so the autoscroll timers can scroll them and test
     * them for null.
     */
    ScrollView verticalScroll;
    HorizontalScrollView horizontalScroll;
    /**
     * The running autoscroll timer; each timer's onFinish overwrites it with the next leg, so
     * cancelling this field stops whichever leg is live and, because the next leg only starts from
     * onFinish, ends the chain.
     */
    CountDownTimer scrollTimer;
    private LinearLayout scrollContent;

    /**
     * Created in onCreate rather than inflated; fitWallpaperToScreen replaces its layout params
     * and onClick reads its drawable back as a BitmapDrawable.
     */
    ImageView wallpaperView;
    /**
     * Hidden while the full image loads and shown once it arrives; the preview listener reads its
     * visibility to learn whether the full image has already been set.
     */
    FrameLayout setWallpaperButton;

    /**
     * Gives the screen size for the request targets and the autoscroll maths; it is created in
     * onCreate before loadWallpaper first runs.
     */
    ColumnCounter screenSize;

    /**
     * Its preferences supply the gallery_name folder that onResume cleans.
     */
    private WallpaperStore wallpaperStore;

    /**
     * Loading overlay shown between the two requests; package-private so RetryImageListener can
     * hide it.
     */
    LinearLayout loaderLayout;
    private ImageView loaderLogo;
    private ProgressBar loaderProgress;
    // Error state
    TextView emptyView;
    LinearLayout retryButton;

    /**
     * Both targets hold the longer screen side, so the image is requested as a square: a 1080x1920
     * screen asks for 1920x1920.
     */
    int targetWidth;
    int targetHeight;

    /**
     * A new ad object is made in each onStart; onDestroy shows it only if it has loaded.
     */
    InterstitialAd interstitialAd;

    // Resize the image view so the wallpaper fills the screen
    static void fitWallpaperToScreen(FullScreenViewActivity activity, int wallpaperWidth, int wallpaperHeight) {
        // The new params are applied only when both sizes are non-zero; with a zero side the view
        // keeps its current params and no division by zero happens.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (wallpaperWidth != 0 && wallpaperHeight != 0) {
            int screenHeight;
            int screenWidth;
            // Display.getSize exists from API 13; older devices use the deprecated getWidth and
            // getHeight. The same split recurs wherever this file reads the screen size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                screenHeight = size.y;
                screenWidth = size.x;
            } else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                screenHeight = display.getHeight();
                screenWidth = display.getWidth();
            }
            // Portrait mode
            params.width = (int) Math.floor((double) screenHeight * wallpaperWidth / wallpaperHeight);
            // Callers pass the square target size, so the width equals the screen height: on
            // 1080x1920 the view becomes 1920x1920, leaving 840 px to scroll sideways.
            params.height = screenHeight;
            // Landscape mode
            if (screenWidth > screenHeight) {
                // In landscape the width is pinned to the screen and the height scaled; with
                // square input a 1920x1080 screen gives 1920x1920, 840 px of vertical scroll. A
                // square screen keeps the first result.
                int scaledHeight = (int) Math.floor((double) wallpaperHeight * screenWidth / wallpaperWidth);
                params.width = screenWidth;
                params.height = scaledHeight;
            }
            activity.wallpaperView.setLayoutParams(params);
        }
    }

    // Load the wallpaper again from a freshly generated address
    static void loadSignedWallpaper(FullScreenViewActivity activity, String url) {
        // Spaces are replaced with %20 before the request, which uses the same square target size;
        // the result goes to RetryImageListener in its activity mode instead of back to
        // loadWallpaper's listener.
        AppController.getInstance().getImageLoader().get(url.replace(" ", "%20"), new RetryImageListener(activity),
                activity.targetWidth, activity.targetHeight);
    }

    /**
     * Both requests go through the shared ImageLoader and both listeners write to wallpaperView;
     * the full-image listener alone hides the loader, shows the button and starts autoscroll.
     */
    final void loadWallpaper() {
        // The storage region is configured only when none is set yet.
        if (ServerConfig.region == null) {
            CloudStorageApp.configureRegion(getApplicationContext());
        }
        targetWidth = Math.max(screenSize.getScreenWidth(), screenSize.getScreenHeight());
        targetHeight = Math.max(screenSize.getScreenWidth(), screenSize.getScreenHeight());
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // Dimmed to 30% while loading; only a successful full image sets alpha back to 1.
        wallpaperView.setAlpha(0.3f);
        // Preview image
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public final void onResponse(ImageLoader.ImageContainer container) {
                // The preview never touches the loader or the button; a missing or failed preview
                // just leaves the grid background colour. Once the full image shows (its button is
                // visible) a late preview is dropped, so the button's bitmap stays.
                if (setWallpaperButton.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (container.bitmap != null) {
                    wallpaperView.setImageBitmap(container.bitmap);
                    fitWallpaperToScreen(FullScreenViewActivity.this, targetWidth, targetHeight);
                    return;
                }
                wallpaperView.setImageResource(R.color.grid_bg);
            }

            @Override
            public final void onErrorResponse(ErrorInfo error) {
                if (setWallpaperButton.getVisibility() != View.VISIBLE) {
                    wallpaperView.setImageResource(R.color.grid_bg);
                }
            }
        }, targetWidth, targetHeight);
        // The button is hidden before the full request starts so the preview listener can tell
        // that the full image has not arrived yet.
        loaderLayout.setVisibility(View.VISIBLE);
        setWallpaperButton.setVisibility(View.GONE);
        // Full image
        imageLoader.get(imageJson, new ImageLoader.ImageListener() {
            @Override
            public final void onResponse(ImageLoader.ImageContainer container) {
                // A null bitmap changes nothing, so the loader stays up and the button stays
                // hidden.
                if (container.bitmap != null) {
                    wallpaperView.setImageBitmap(container.bitmap);
                    fitWallpaperToScreen(FullScreenViewActivity.this, targetWidth, targetHeight);
                    wallpaperView.setAlpha(1.0f);
                    loaderLayout.setVisibility(View.GONE);
                    setWallpaperButton.setVisibility(View.VISIBLE);
                    int screenHeight;
                    int screenWidth;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        screenHeight = size.y;
                        screenWidth = size.x;
                    } else {
                        Display display = getWindowManager().getDefaultDisplay();
                        screenHeight = display.getHeight();
                        screenWidth = display.getWidth();
                    }
                    // Auto scroll image on screen start
                    if (screenWidth < screenHeight) {
                        startHorizontalAutoscroll(FullScreenViewActivity.this);
                    }
                    if (screenWidth > screenHeight) {
                        startVerticalAutoscroll(FullScreenViewActivity.this);
                    }
                }
            }

            @Override
            public final void onErrorResponse(ErrorInfo error) {
                // Access denied: retry with a new address
                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    // The same imageJson key is signed again and fetched through
                    // loadSignedWallpaper, whose listener has no path back into this 403 branch.
                    String url = String.valueOf(CloudStorageApp.createPresignedUrl(imageJson));
                    loadSignedWallpaper(FullScreenViewActivity.this, url);
                    return;
                }
                // The message separates a missing connection from a server error by checking the
                // network when the failure arrives.
                if (!CloudStorageApp.isNetworkAvailable(getApplicationContext())) {
                    emptyView.setText(getString(R.string.no_connection));
                } else {
                    emptyView.setText(getString(R.string.msg_fetch_error));
                }
                // The info icon is drawn above the text, and the error view and retry button take
                // the place of the image and loader.
                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_about, 0, 0);
                loaderLayout.setVisibility(View.GONE);
                wallpaperView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // A tap does nothing while offline; once online it restores the image
                        // view, configures the region again and reruns the whole load, preview
                        // included.
                        if (CloudStorageApp.isNetworkAvailable(getApplicationContext())) {
                            emptyView.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);
                            wallpaperView.setVisibility(View.VISIBLE);
                            CloudStorageApp.configureRegion(getApplicationContext());
                            loadWallpaper();
                        }
                    }
                });
            }
        }, targetWidth, targetHeight);
    }

    /**
     * Works out the sideways scroll distance and starts the first rightward leg; the duration is
     * the distance times 100 ms, one pixel per tick.
     */
    static void startHorizontalAutoscroll(FullScreenViewActivity activity) {
        int screenHeight;
        int screenWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        }
        double wallpaperSize = Math.max(activity.screenSize.getScreenWidth(), activity.screenSize.getScreenHeight());
        double dispHeight = screenHeight;
        // wallpaperSize divides out, so scaledWidth is the screen height, which is the side of the
        // fitted square: a 720x1280 screen gives (1280 - 720) * 100 = 56,000 ms.
        int scaledWidth = (int) Math.floor(dispHeight * wallpaperSize / wallpaperSize);
        // horizontalScroll exists only when onCreate saw a portrait or square screen.
        if (activity.horizontalScroll != null) {
            activity.scrollTimer = new HorizontalAutoscrollTimer(activity, (scaledWidth - screenWidth) * 100).start();
        }
    }

    /**
     * Vertical counterpart of startHorizontalAutoscroll, starting the first downward leg.
     */
    static void startVerticalAutoscroll(FullScreenViewActivity activity) {
        int screenHeight;
        int screenWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        }
        double wallpaperSize = Math.max(activity.screenSize.getScreenWidth(), activity.screenSize.getScreenHeight());
        double dispWidth = screenWidth;
        // Here scaledHeight is the screen width, so a 1280x720 screen gives (1280 - 720) * 100 =
        // 56,000 ms of downward scroll.
        int scaledHeight = (int) Math.floor(dispWidth * wallpaperSize / wallpaperSize);
        if (activity.verticalScroll != null) {
            activity.scrollTimer = new VerticalAutoscrollTimer(activity, (scaledHeight - screenHeight) * 100).start();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        // An empty builder installs a VM policy with no checks enabled, replacing the one in
        // place.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Resets java.util.logging and turns off the root logger and two named loggers, so none of
        // them prints.
        LogManager.getLogManager().reset();
        Logger globalLogger = Logger.getLogger("");
        globalLogger.setLevel(Level.OFF);
        Logger awsLogger = Logger.getLogger("com.amazonaws");
        awsLogger.setLevel(Level.OFF);
        Logger s3Logger = Logger.getLogger("AmazonS3Client");
        s3Logger.setLevel(Level.OFF);

        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar_overlaybar);
        a(toolbar);
        d().a().a(true);
        d().a().a();
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.a();
        // Set listener for button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Get screen bounds
        int screenHeight = 0;
        // The screen shape at creation decides which scroll view is built; only that one is
        // non-null, which the autoscroll starters check. A square screen gets the sideways one.
        int screenWidth = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        }
        // Portrait and square screens scroll sideways: a HorizontalScrollView wraps a LinearLayout
        // that wraps the image view.
        if (screenWidth <= screenHeight) {
            scrollLayout = findViewById(R.id.scrollLayout);
            horizontalScroll = new HorizontalScrollView(this.getApplicationContext());
            horizontalScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            horizontalScroll.setVerticalScrollBarEnabled(false);
            horizontalScroll.setHorizontalScrollBarEnabled(false);
            scrollLayout.addView(horizontalScroll);

            scrollContent = new LinearLayout(this.getApplicationContext());
            scrollContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            horizontalScroll.addView(scrollContent);

            wallpaperView = new ImageView(this.getApplicationContext());
            wallpaperView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // FIT_XY stretches the bitmap to whatever size fitWallpaperToScreen later gives the
            // view.
            wallpaperView.setScaleType(ImageView.ScaleType.FIT_XY);
            scrollContent.addView(wallpaperView);

            // Cancel autoscroll on touch
            horizontalScroll.setOnTouchListener((new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (scrollTimer != null) {
                        scrollTimer.cancel();
                    }
                    return false;
                }
            }));

        }
        // Landscape screens get a vertical ScrollView built the same way.
        if (screenWidth > screenHeight) {
            scrollLayout = findViewById(R.id.scrollLayout);
            verticalScroll = new ScrollView(this.getApplicationContext());
            verticalScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            verticalScroll.setVerticalScrollBarEnabled(false);
            verticalScroll.setHorizontalScrollBarEnabled(false);
            scrollLayout.addView(verticalScroll);

            scrollContent = new LinearLayout(this.getApplicationContext());
            scrollContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            verticalScroll.addView(scrollContent);

            wallpaperView = new ImageView(this.getApplicationContext());
            wallpaperView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            wallpaperView.setScaleType(ImageView.ScaleType.FIT_XY);
            scrollContent.addView(wallpaperView);

            // Cancel autoscroll on touch
            verticalScroll.setOnTouchListener((new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (scrollTimer != null) {
                        scrollTimer.cancel();
                    }
                    return false;
                }
            }));

        }

        setWallpaperButton = findViewById(R.id.llSetWallpaper);

        // Loader layout
        loaderLayout = findViewById(R.id.fullloaderLinear);
        loaderLogo = findViewById(R.id.fullloaderegologo);
        // Greys the logo and the spinner with the disabled colour.
        loaderLogo.setColorFilter(getResources().getColor(R.color.disabled), PorterDuff.Mode.SRC_ATOP);

        loaderProgress = findViewById(R.id.fullpbLoader);
        loaderProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.disabled),
                PorterDuff.Mode.SRC_ATOP);
        // Error state
        emptyView = findViewById(R.id.f_emptyView);
        retryButton = findViewById(R.id.f_retryButton);

        wallpaperStore = new WallpaperStore(this);
        screenSize = new ColumnCounter(getApplicationContext());

        // Listen for button clicks and make the ripple effect on Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWallpaperButton.setOnTouchListener(new View.OnTouchListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    setWallpaperButton.drawableHotspotChanged(event.getX(), event.getY());
                    return false;
                }
            });
        }
        setWallpaperButton.setOnClickListener(this);
        // Alpha 70 of 255 keeps the button's background translucent over the image.
        setWallpaperButton.getBackground().setAlpha(70);

        // Get our images url from intent
        Intent intent = getIntent();
        imageTitle = intent.getStringExtra("imageTitle");
        imageUrl = intent.getStringExtra("imageUrl");
        imageJson = intent.getStringExtra("imageJson");

        // Check before all is well and set details
        if (imageTitle != null && !imageTitle.equals("")) {
            d().a().a(imageTitle);
            loadWallpaper();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Stops autoscroll so no timer keeps scrolling a destroyed view, and drops the bitmap from
        // the image view.
        if (scrollTimer != null) {
            scrollTimer.cancel();
        }
        if (wallpaperView != null) {
            wallpaperView.setImageDrawable(null);
        }

        // Show an interstitial once the counter reaches 7
        SharedPreferences numOfClick = this.getSharedPreferences("interstitialCount", 0);
        // The counter starts at 1 and rises by one per exit, so from a fresh start the seventh
        // exit reads 7, resets it to 1 and shows the ad.
        Integer valueCount = numOfClick.getInt("counterValue", 1);
        if (valueCount >= 7) {
            // Reset the counter
            SharedPreferences.Editor reCount = numOfClick.edit();
            reCount.clear();
            reCount.putInt("counterValue", 1);
            reCount.commit();
            // Display ad
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        } else {
            // Countdown to next ad display
            SharedPreferences.Editor reCount = numOfClick.edit();
            reCount.putInt("counterValue", valueCount + 1);
            reCount.commit();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Set wallpaper button click
    @Override
    public void onClick(View view) {
        // This cast runs before the id check; the button is shown only after the full image set a
        // bitmap, so the drawable is a BitmapDrawable when the button is tapped.
        final Bitmap bitmap = ((BitmapDrawable) wallpaperView.getDrawable()).getBitmap();

        if (view.getId() == R.id.llSetWallpaper) {
            if (scrollTimer != null) {
                scrollTimer.cancel();
            }
            // Define intent parameters
            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setType("image/jpg");

            // The cache subfolder is created if missing and any earlier temp file deleted, so each
            // click writes a fresh JPEG at quality 100.
            File cache = AppController.getCacheFile(this.getApplicationContext(), "temp");
            cache.mkdirs();
            final File tempFile = new File(cache, "tmp-wallpaper.jpg");

            if (tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            // Write the current image to the temporary file
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                // No chooser without the file
                Toast.makeText(getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
                return;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.parse("file://" + tempFile.toString()), "image/jpg");
            intent.putExtra("mimeType", "image/jpg");

            startActivityForResult((Intent.createChooser(intent, getString(R.string.set_as))), 103);
            tempFilePending = false;

            // Make the next exit show an ad
            SharedPreferences numOfClick = this.getSharedPreferences("interstitialCount", 0);
            Integer valueCount = numOfClick.getInt("counterValue", 1);
            // Only a counter above 3 is raised to 7: after four exits it reads 5, so the next
            // onDestroy shows the ad and resets it to 1.
            if (valueCount > 3) {
                SharedPreferences.Editor reCount = numOfClick.edit();
                reCount.clear();
                reCount.putInt("counterValue", 7);
                reCount.commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set true here and false in onUserLeaveHint.
        MainActivity.isForeground = true;
        tempFilePending = true;

        // tempFilePending was set true just above, so this runs on every resume: it deletes
        // tmp-wallpaper.jpg from the gallery folder under the public Pictures directory, named by
        // the gallery_name preference.
        if (tempFilePending) {
            // Get the directory
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    wallpaperStore.preferences.getString("gallery_name", "Saved Backgrounds"));
            // Create the storage directory if it does not exist
            mediaStorageDir.mkdirs();
            final File tempFile = new File(mediaStorageDir, "tmp-wallpaper.jpg");
            if (tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }

        // Language
        SharedPreferences appLang = getSharedPreferences("appLang", 0);
        // The default is the text "null", which the check below treats as no language saved yet.
        String langStored = appLang.getString("Language", "null");
        // Detect language
        String localeName = "en";
        android.support.v4.d.a.a(Resources.getSystem().getConfiguration());
        Locale locale = android.support.v4.d.c.b();
        if (locale != null) {
            localeName = locale.getLanguage();
        }
        // Detected languages fold into three app languages: the listed ones to ru, tr and az to
        // tr, all others and a null locale to en; be gives ru and de gives en.
        if (localeName.equals("ru") || localeName.equals("kk") || localeName.equals("uk") || localeName.equals("ky") || localeName.equals("be") ||
                localeName.equals("lv") || localeName.equals("et") || localeName.equals("lt")) {
            localeName = "ru";
        } else if (localeName.equals("tr") || localeName.equals("az")) {
            localeName = "tr";
        } else {
            localeName = "en";
        }
        // Check for language change
        if (langStored != null && !langStored.equals("null") && !langStored.equals(localeName)) {
            finishActivity(103);
            if (scrollTimer != null) {
                scrollTimer.cancel();
            }
            // Display dialog and restart the app
            AlertDialog.Builder alert = new AlertDialog.Builder(FullScreenViewActivity.this);
            alert.b(getString(R.string.reset_app));
            alert.a(false);
            alert.a(getString(R.string.alert_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Relaunches the app's launch activity with CLEAR_TOP and finishes every
                    // activity of this affinity in the task.
                    Intent mStartActivity = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);
                    finishAffinity();
                }
            });
            alert.b();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_interstitial));
        SharedPreferences showHideAds = getSharedPreferences("bannerType", 0);
        Integer storedValue = showHideAds.getInt("type", 1);

        if (storedValue == 1 || storedValue == 2) {
            AdRequest request = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(request);

        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Clears the foreground flag when the user leaves the screen, for example with Home.
        MainActivity.isForeground = false;
    }

}
