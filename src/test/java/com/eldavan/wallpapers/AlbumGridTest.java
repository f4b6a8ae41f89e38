/*
 * Robolectric tests that fill the test bucket, open albums by tapping drawer rows and check the
 * grid's rows, cached lists, loader and error states. open waits until a new grid has replaced the
 * old one and settled. rows reads the attached rows as text, color samples a thumbnail, and
 * assertMessage checks the empty-state view. age backdates a bucket file to control the
 * newest-first order.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.model.Wallpaper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbumGridTest extends AppTestCase {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @After
    public void defaultPaging() {
        // Clears the property the first test sets, so it does not carry into the other tests.
        System.clearProperty("storage.maxKeys");
    }

    @Test
    public void albumIsListedNewestFirstWithHeaderAdRowAndIsCached() throws Exception {
        System.setProperty("storage.maxKeys", "2");
        long now = System.currentTimeMillis();
        // Photo i is 20 - i days old: x01 is 19 days old and x13 is 7, so t13 lists first.
        for (int i = 1; i <= 13; i++) {
            String key = String.format("thumbnails/Nature/x%02d#t%02d_#CC-BY#TAGS-sky.jpg", i, i);
            age(bucket.photo(key, Color.BLACK), key, now - (20 - i) * DAY);
        }
        // The credited photo is 30 days old, the oldest of all, and the two nature photos at 25
        // days fall between t01 and it.
        String credited = "thumbnails/Nature/x00#t00_#CC-BYNC#BY-Eda#URL-https+cl++2sl+example.org+sl+eda#TAGS-red+lines.jpg";
        age(bucket.photo(credited, Color.BLACK), credited, now - 30 * DAY);
        age(bucket, "thumbnails/Nature/n1#nature_#CC-BYSA#BY-Cem#TAGS-forest+green.jpg", now - 25 * DAY);
        age(bucket, "thumbnails/Nature/n2#nature_#CC-BYNC#BY-Dana#TAGS-sky.jpg", now - 25 * DAY);
        // The region was measured on an earlier run: no probe moves the cache keys to another region
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedREGION", 0).edit()
                .putBoolean("regionSetted_A", true).commit();
        MainActivity main = AppHost.start();

        RecyclerView grid = open(main, 10);
        AppHost.waitFor("the thumbnails", () -> color(grid, 1) == Color.BLACK);
        // The header, twelve photos, the AD row, then the remaining four photos.
        String nature = "[H:Nature, t13, t12, t11, t10, t09, t08, t07, t06, t05, t04, t03, t02, AD, t01, nature, nature, t00]";
        assertEquals(nature, rows(grid).toString());
        grid.b(14);
        // albumPhotos holds photos only: t13 to t01 at 0 to 12 and the nature photos at 13 and 14,
        // so index 15 is the credited photo.
        Wallpaper photo = AppController.albumPhotos.get(15);
        assertEquals(credited, photo.thumbUrl);
        // These assertions fix which Wallpaper field receives each part of the key, whatever the
        // field names suggest.
        assertEquals(credited.replace("thumbnails", "original"), photo.json);
        assertEquals("Eda", photo.title);
        assertEquals("https://example.org/eda", photo.description);
        assertEquals(2, photo.categoryId);
        assertEquals("BYNC", photo.author);
        assertEquals(main.getString(R.string.byncURL), photo.license);
        assertEquals("red,lines", photo.website);

        // The next open restores the cached list while the content version stays the same
        assertTrue(new File(bucket.root, ServerConfig.bucketName + "/thumbnails/Nature/x13#t13_#CC-BY#TAGS-sky.jpg").delete());
        // Opening row 0 first makes the return to row 10 a fresh open; t13 still being listed
        // after its file was deleted shows the list did not come from the bucket.
        open(main, 0);
        assertEquals(nature, rows(open(main, 10)).toString());
        // A new content version lists the album again
        new File(bucket.root, ServerConfig.bucketName + "/contentlastupdated/c1.txt").delete();
        bucket.text("contentlastupdated/c2.txt", "2");
        open(main, 0);
        // With t13 gone, twelve photos from t12 to t01 precede the banner, so AD moves after t01.
        assertEquals(nature.replace("t13, ", "").replace("AD, t01", "t01, AD"), rows(open(main, 10)).toString());
    }

    @Test
    public void aNewContentVersionLoadedByOneAlbumStillReloadsAnother() throws Exception {
        // No region probe moves the cache keys to another region
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedREGION", 0).edit()
                .putBoolean("regionSetted_A", true).commit();
        MainActivity main = AppHost.start();
        open(main, 10);
        assertTrue(new File(bucket.root, ServerConfig.bucketName + "/contentlastupdated/c1.txt").delete());
        // Animals, at row 3, is opened while the new version is present, yet Nature must still
        // reload and list the lake photo, the newest, first.
        bucket.text("contentlastupdated/c2.txt", "2").photo("thumbnails/Nature/n3#lake_#CC-BY#TAGS-lake.jpg", Color.BLACK);
        open(main, 3);
        assertEquals("[H:Nature, lake, nature, nature]", rows(open(main, 10)).toString());
    }

    @Test
    public void anAlbumStillLoadingWhenTheScreenTurnsShowsItsNewListOnce() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedREGION", 0).edit()
                .putBoolean("regionSetted_A", true).commit();
        ActivityController<MainActivity> main = AppHost.launch();
        open(main.get(), 10);
        open(main.get(), 0);
        assertTrue(new File(bucket.root, ServerConfig.bucketName + "/contentlastupdated/c1.txt").delete());
        bucket.text("contentlastupdated/c2.txt", "2").photo("thumbnails/Nature/n3#lake_#CC-BY#TAGS-lake.jpg", Color.BLACK);
        // The Nature listing waits until the screen has turned
        CountDownLatch listing = new CountDownLatch(1);
        CountDownLatch turned = new CountDownLatch(1);
        // The swapped client serves every later listing. Only the request for the Nature prefix is
        // held: it counts down listing, then waits until turned is released.
        ServerConfig.s3Client = new AmazonS3Client(ServerConfig.region) {
            @Override
            public ObjectListing a(ListObjectsRequest request) {
                if ("thumbnails/Nature/".equals(request.f)) {
                    listing.countDown();
                    try {
                        turned.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.a(request);
            }
        };
        ((RecyclerView) main.get().findViewById(R.id.drawerList)).getChildAt(10).performClick();
        AppHost.waitFor("the Nature listing", () -> listing.getCount() == 0);
        // The activity is recreated while the listing is held, so the result arrives after the
        // turn.
        main.recreate();
        turned.countDown();
        AppHost.waitFor("the Nature list", () -> main.get().findViewById(R.id.grid_view).isShown()
                && !main.get().findViewById(R.id.grid_view).isLayoutRequested());
        // The whole list must match, so the lake row appears exactly once.
        assertEquals("[H:Nature, lake, nature, nature]", rows(main.get().findViewById(R.id.grid_view)).toString());
    }

    @Test
    public void backToALoadedListShowsItsGridWithoutTheLoader() {
        MainActivity main = AppHost.start();
        open(main, 10);
        // The Animals listing is held back until the new screen has been looked at
        List<Runnable> held = new ArrayList<>();
        // Collects AsyncTask runnables instead of running them, so the loader can be checked while
        // the load is pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((RecyclerView) main.findViewById(R.id.drawerList)).getChildAt(3).performClick();
        AppHost.waitFor("the Animals screen", () -> !held.isEmpty());
        assertEquals("a new load shows the loader", View.VISIBLE, main.findViewById(R.id.loaderLinear).getVisibility());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The normal executor is restored first; then the held tasks run on the thread pool.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Animals has no photos, so it ends on the empty view.
        AppHost.waitFor("the Animals album", () -> main.findViewById(R.id.emptyView).isShown());

        main.onBackPressed();
        AppHost.waitFor("the Nature album", () -> "Nature".equals(DrawerTest.gridHeader(main)));
        assertTrue(main.findViewById(R.id.grid_view).isShown());
        // Returning to a loaded list skips the loader.
        assertEquals(View.GONE, main.findViewById(R.id.loaderLinear).getVisibility());
    }

    @Test
    public void anAlbumWithBannersLoadedAfterTheAppIsLeftIsStillCached() throws Exception {
        // With the two nature photos the album holds 13, more than the 12 that come before a
        // banner row.
        for (int i = 1; i <= 11; i++) {
            bucket.photo("thumbnails/Nature/x" + i + "#t" + i + "_#CC-BY#TAGS-sky.jpg", Color.BLACK);
        }
        ActivityController<MainActivity> main = AppHost.launch();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((RecyclerView) main.get().findViewById(R.id.drawerList)).getChildAt(10).performClick();
        AppHost.waitFor("the Nature screen", () -> !held.isEmpty());
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The activity is destroyed before the held listing runs on this thread; the idle below
        // then runs its main-thread work.
        main.pause().stop().destroy();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The cached album list must contain the last photo's title part.
        assertTrue(main.get().getSharedPreferences("contentAlbumList", 0).getAll().toString().contains("t11_"));
    }

    @Test
    public void recentlyAddedListsTheNewPhotosUnderTheRateCard() throws Exception {
        // p1 is backdated to 1000 ms after the epoch, so the newer p2 (city) lists first.
        age(bucket, "thumbnails/p1#New#sky_#CC-BY#BY-Ann#URL-https+cl++2sl+example.org#TAGS-blue+sea.jpg", 1000);
        Context context = RuntimeEnvironment.getApplication();
        // With these two entries the grid starts with the CARD row.
        context.getSharedPreferences("rateSetting", 0).edit().putBoolean("donot", true).putInt("inContentImpr", 10).commit();
        MainActivity main = AppHost.start();
        // The first back press closes the drawer.
        main.onBackPressed();
        RecyclerView grid = main.findViewById(R.id.grid_view);
        // Row 3 holds the sky thumbnail.
        AppHost.waitFor("the thumbnails", () -> color(grid, 3) == Color.RED);

        assertEquals("[CARD, H:Recently added, city, sky]", rows(grid).toString());
        assertEquals(2, AppController.popular.size());
        assertEquals("thumbnails/p2#New#city_#CC-PD#BY-Bo#TAGS-night.jpg", AppController.popular.get(0).thumbUrl);

        grid.getChildAt(0).findViewById(R.id.update_card_view).performClick();
        assertEquals("market://details?id=com.eldavan.wallpapers", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(context.getSharedPreferences("rateSetting", 0).getBoolean("inContentRated", false));
    }

    @Test
    public void loadFailuresShowTheirStateAndRetryLoadsAgain() throws Exception {
        MainActivity main = AppHost.start();
        open(main, 3);
        // Animals is empty, which shows the empty message without a retry button.
        assertMessage(main, R.string.empty_photo, false);

        // A storage service error
        File bucketDir = new File(bucket.root, ServerConfig.bucketName);
        File moved = new File(bucket.root, "moved");
        // Moving the bucket folder makes the listing fail until the folder is moved back.
        assertTrue(bucketDir.renameTo(moved));
        open(main, 10);
        assertMessage(main, R.string.msg_fetch_error, true);
        assertTrue(moved.renameTo(bucketDir));
        main.findViewById(R.id.retryButton).performClick();
        // Retry shows the loader at once, before the listing finishes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loaderLinear).getVisibility());
        AppHost.waitFor("the album", () -> main.findViewById(R.id.grid_view).isShown());
        assertEquals("[H:Nature, nature, nature]", rows(main.findViewById(R.id.grid_view)).toString());

        // No connection
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With the server stopped and no active network, opening shows the no-connection state,
        // and a retry while still offline stays in it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(main, 1);
        assertMessage(main, R.string.no_connection, true);
        main.findViewById(R.id.retryButton).performClick();
        assertMessage(main, R.string.no_connection, true);
        // A new server on the same root replaces the stopped one before the network comes back.
        server = AppHost.serve(bucket.root);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.findViewById(R.id.retryButton).performClick();
        AppHost.waitFor("the album", () -> main.findViewById(R.id.grid_view).isShown());
        assertEquals(3, rows(main.findViewById(R.id.grid_view)).size());
    }

    @Test
    public void thirtyFailedThumbnailRetriesShowTheErrorViewWithRetry() throws Exception {
        // Storage that answers 403 to every object request, presigned or not
        AtomicInteger objectRequests = new AtomicInteger();
        HttpServer denying = AppHost.proxy(exchange -> {
            // Splitting an object path such as "/bucket/thumbnails/x.jpg" on "/" gives four parts;
            // bucket listings give fewer, and the handler returns false for them.
            boolean object = exchange.getRequestURI().getRawPath().split("/").length > 3;
            if (object) {
                objectRequests.incrementAndGet();
                exchange.sendResponseHeaders(403, -1);
            }
            return object;
        });
        System.setProperty("storage.endpoint", "http://localhost:" + denying.getAddress().getPort());
        try {
            MainActivity main = AppHost.start();
            main.onBackPressed();
            assertMessage(main, R.string.msg_fetch_error, true);
            // At least 60 requests, each answered 403: thirty attempts, each asked unsigned and
            // then presigned.
            assertTrue(objectRequests.get() >= 60);

            int before = objectRequests.get();
            main.findViewById(R.id.retryButton).performClick();
            // Retry shows the grid at once and hides the empty view; the thumbnails are then
            // requested again.
            assertTrue(main.findViewById(R.id.grid_view).isShown());
            assertEquals(View.GONE, main.findViewById(R.id.emptyView).getVisibility());
            AppHost.waitFor("the thumbnails to be asked again", () -> objectRequests.get() > before);
        } finally {
            denying.stop(0);
        }
    }

    private static void assertMessage(MainActivity main, int message, boolean retry) {
        TextView text = main.findViewById(R.id.emptyView);
        // Waits for the view to show exactly this string, then checks the state of the other three
        // views.
        AppHost.waitFor("the message", () -> text.isShown() && text.getText().toString().equals(main.getString(message)));
        assertEquals(retry, main.findViewById(R.id.retryButton).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.grid_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loaderLinear).getVisibility());
    }

    private static TestBucket age(TestBucket bucket, String key, long time) {
        // Sets the last-modified time of the file under the bucket folder; returning the bucket
        // allows chained calls.
        new File(bucket.root, ServerConfig.bucketName + "/" + key).setLastModified(time);
        return bucket;
    }

    /**
     * Taps the drawer row and returns the grid of the screen it opens, once loaded.
     */
    static RecyclerView open(MainActivity main, int row) {
        // The old grid is kept so that the wait ends only on a different grid instance.
        View old = main.findViewById(R.id.grid_view);
        ((RecyclerView) main.findViewById(R.id.drawerList)).getChildAt(row).performClick();
        AppHost.waitFor("the new screen", () -> {
            View grid = main.findViewById(R.id.grid_view);
            // Also waits until the loader is hidden and, if the grid is shown, its layout has
            // finished.
            return grid != null && grid != old && main.findViewById(R.id.loaderLinear).getVisibility() == View.GONE
                    && !(grid.isShown() && grid.isLayoutRequested());
        });
        return main.findViewById(R.id.grid_view);
    }

    /**
     * The rows on screen: H:header, a photo's title, AD or CARD.
     */
    static List<String> rows(RecyclerView grid) {
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are missing.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView header = row.findViewById(R.id.gridHeaderText);
            TextView title = row.findViewById(R.id.phototitle);
            // Checks for a header, then a title, then an adView; any other row counts as CARD.
            rows.add(header != null ? "H:" + header.getText() : title != null ? title.getText().toString()
                    : row.findViewById(R.id.adView) != null ? "AD" : "CARD");
        }
        return rows;
    }

    /**
     * The centre colour of the thumbnail in the row, each channel rounded to 0 or 255; 0 when it
     * shows no loaded image.
     */
    static int color(RecyclerView grid, int row) {
        if (grid.getChildCount() <= row) {
            return 0;
        }
        ImageView thumbnail = grid.getChildAt(row).findViewById(R.id.thumbnail);
        if (!(thumbnail.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel becomes 0 below 128 and 255 from 128 up; for example 100, 200, 50 gives 0,
        // 255, 0.
        return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
    }
}
