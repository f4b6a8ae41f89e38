/*
 * A single test runs the app in the order a user sees it: splash, then MainActivity with its
 * drawer open, then Back to reveal the grid. Each step waits on the looper until its image has
 * loaded before taking its screenshot.
 */
package com.eldavan.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazonaws.services.s3.LocalStorageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start command (README): serves the sample bucket, launches the app from SplashActivity and
 * writes a screenshot of each screen it reaches into target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The bucket path is relative to the working directory. The server is stopped in finally,
        // so a failed wait does not leave the port bound.
        LocalStorageServer server = AppHost.serve(new File("stubs/bucket"));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Taken straight after setup, before the splash has finished.
            AppHost.screenshot(splash, "1-splash");
            AppHost.waitFor("MainActivity", () -> splash.isFinishing());
            MainActivity main = AppHost.next(splash, MainActivity.class);
            View header = main.findViewById(R.id.nav_header_container);
            AppHost.waitFor("the drawer header", () -> header.getBackground() instanceof BitmapDrawable);
            AppHost.screenshot(main, "2-drawer");
            // Back closes the drawer that the app opens on start, which uncovers the grid behind
            // it.
            main.onBackPressed();
            RecyclerView grid = main.findViewById(R.id.grid_view);
            AppHost.waitFor("the thumbnails", () -> AppHost.thumbnailsShown(grid));
            AppHost.screenshot(main, "3-recently-added");
        } finally {
            server.stop();
        }
    }
}
