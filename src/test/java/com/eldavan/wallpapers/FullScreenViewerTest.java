/*
 * Covers the full-screen viewer reached by tapping the detail image of "sky": the fitted size of
 * the full image, the autoscroll that runs one way and then back and stops on touch, and the set
 * button that writes a temp file and starts a chooser. It also covers the error and retry views
 * when images fail to load. Every viewer test goes through openViewer, which starts the app, opens
 * the detail page, runs an optional hook just before the tap and returns the viewer. Scrolling
 * follows virtual time moved with the main looper's idleFor. Failing or slow servers are swapped
 * in by pointing the storage.endpoint property at a local HttpServer.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.eldavan.wallpapers.app.AppController;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The full-screen viewer opened from the detail image (full image fitted to the screen,
 * autoscroll ping-pong, set button) and RetryImageListener's error views.
 */
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FullScreenViewerTest extends AppTestCase {

    /**
     * Object key of the full "sky" image; missingFullImageShowsTheRetryView deletes it and writes
     * it back.
     */
    private static final String ORIGINAL = "original/p1#New#sky_#CC-BY#BY-Ann#URL-https+cl++2sl+example.org#TAGS-blue+sea.jpg";

    @Test
    public void detailImageOpensTheViewerWhichScrollsAndSets() {
        FullScreenViewActivity viewer = openViewer();
        AppHost.waitFor("the full image", () -> viewer.setWallpaperButton.getVisibility() == View.VISIBLE);
        assertEquals("sky", ((Toolbar) viewer.findViewById(R.id.toolbar_overlaybar)).getTitle());
        assertEquals(1f, viewer.wallpaperView.getAlpha(), 0f);
        assertEquals(View.GONE, viewer.loaderLayout.getVisibility());
        ViewGroup.LayoutParams fitted = viewer.wallpaperView.getLayoutParams();
        // At hdpi, 360x640 dp becomes 540x960 px. The square image is sized to the 960 px height,
        // which leaves 960 - 540 = 420 px to scroll sideways.
        assertEquals(960, fitted.width); // the screen height (540 x 960), square
        assertEquals(960, fitted.height);

        // One pixel each 100 ms to the end (420 px in 42 s), then back
        idle(Duration.ofSeconds(10));
        // After 10 s about 100 one-pixel steps have run; the range allows for a little timer
        // drift.
        int scrolled = viewer.horizontalScroll.getScrollX();
        assertTrue(scrolled >= 99 && scrolled <= 102);
        // The forward run ends at 420 px after 42 s. By 50 s the back timer has run about 8 s,
        // which puts it near 420 - 80 = 340.
        idle(Duration.ofSeconds(40));
        assertTrue(viewer.scrollTimer instanceof HorizontalAutoscrollBackTimer);
        scrolled = viewer.horizontalScroll.getScrollX();
        assertTrue(scrolled >= 335 && scrolled <= 345);
        long t = SystemClock.uptimeMillis();
        // A touch down stops the autoscroll, so ten more seconds must leave the position
        // unchanged.
        viewer.horizontalScroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(Duration.ofSeconds(10));
        assertEquals(scrolled, viewer.horizontalScroll.getScrollX());

        // The chooser is started for result with code 103 and wraps an ATTACH_DATA intent. Its
        // data is the temp file, which must already hold bytes when the start is recorded.
        viewer.setWallpaperButton.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(103, chooser.requestCode);
        Intent attach = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        File file = new File(AppController.getCacheFile(viewer, "temp"), "tmp-wallpaper.jpg");
        assertEquals(file.getPath(), attach.getData().getPath());
        assertTrue(file.length() > 0);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-hdpi")
    public void landscapeScrollsVertically() {
        FullScreenViewActivity viewer = openViewer();
        AppHost.waitFor("the full image", () -> viewer.setWallpaperButton.getVisibility() == View.VISIBLE);
        // In landscape (960x540 px) the square image takes the 960 px width, so the same 420 px
        // run goes vertically and is near 340 after 50 s.
        idle(Duration.ofSeconds(50));
        assertTrue(viewer.scrollTimer instanceof VerticalAutoscrollBackTimer);
        int scrolled = viewer.verticalScroll.getScrollY();
        assertTrue(scrolled >= 335 && scrolled <= 345);
        // Turned to portrait: nothing is left to scroll vertically, so the chain ends
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-hdpi");
        idle(Duration.ofSeconds(60));
        // Still the back timer: no new stage was started after the turn.
        assertTrue(viewer.scrollTimer instanceof VerticalAutoscrollBackTimer);
    }

    @Test
    public void turnedToLandscapeTheSidewaysScrollEnds() {
        FullScreenViewActivity viewer = openViewer();
        AppHost.waitFor("the full image", () -> viewer.setWallpaperButton.getVisibility() == View.VISIBLE);
        // Turning before the forward run ends leaves nothing to scroll sideways, so the forward
        // timer remains the last one set.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-hdpi");
        idle(Duration.ofSeconds(50));
        assertTrue(viewer.scrollTimer instanceof HorizontalAutoscrollTimer);
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp-hdpi")
    public void aSquareScreenShowsTheImageWithoutScrolling() {
        FullScreenViewActivity viewer = openViewer();
        AppHost.waitFor("the full image", () -> viewer.setWallpaperButton.getVisibility() == View.VISIBLE);
        // At 540x540 px the square image is exactly the screen's width, so no scroll timer is ever
        // created.
        assertEquals(540, viewer.wallpaperView.getLayoutParams().width);
        assertNull(viewer.scrollTimer);
    }

    /** The preview's late failure leaves the full image shown, which the set button writes. */
    @Test
    public void aPreviewFailingAfterTheFullImageLeavesIt() throws Exception {
        // The proxy holds every thumbnail request until the full image is shown and then answers
        // 403, so the preview fails only after the full image is in place. Requests for other
        // paths return false and are not answered by this handler.
        CountDownLatch fullShown = new CountDownLatch(1);
        AtomicBoolean previewRefused = new AtomicBoolean();
        HttpServer holding = AppHost.proxy(exchange -> {
            if (!exchange.getRequestURI().getPath().contains("/thumbnails/")) {
                return false;
            }
            try {
                fullShown.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(403, -1);
            previewRefused.set(true);
            return true;
        });
        try {
            FullScreenViewActivity viewer = openViewer(() -> {
                // Pointing storage at the proxy and emptying the wallpapers cache right before the
                // tap makes the viewer fetch both images through it, not from disk.
                System.setProperty("storage.endpoint", "http://localhost:" + holding.getAddress().getPort());
                for (File cached : AppController.getCacheFile(RuntimeEnvironment.getApplication(), "wallpapers").listFiles()) {
                    cached.delete();
                }
            });
            AppHost.waitFor("the full image", () -> viewer.setWallpaperButton.getVisibility() == View.VISIBLE);
            // Released only once the full image is visible, so the 403 is the last answer the
            // viewer gets.
            fullShown.countDown();
            AppHost.waitFor("the preview's refusal", previewRefused::get);
            // Gives the refused response time to reach the app before the drawable is checked.
            Thread.sleep(300);
            AppHost.waitFor("its answer", () -> true);
            assertTrue(viewer.wallpaperView.getDrawable() instanceof BitmapDrawable);
            viewer.setWallpaperButton.performClick();
            assertEquals(103, shadowOf(viewer).getNextStartedActivityForResult().requestCode);
        } finally {
            // Counting down again frees a handler thread still blocked if the test failed early,
            // so the server can stop.
            fullShown.countDown();
            holding.stop(0);
        }
    }

    @Test
    public void missingFullImageShowsTheRetryView() throws Exception {
        // Removing the full image from the bucket makes its fetch fail. The test then writes a red
        // image back under the same key and presses retry.
        new File(bucket.root, com.eldavan.wallpapers.app.ServerConfig.bucketName + "/" + ORIGINAL).delete();
        FullScreenViewActivity viewer = openViewer();
        AppHost.waitFor("the error view", () -> viewer.retryButton.getVisibility() == View.VISIBLE);
        assertEquals(viewer.getString(R.string.msg_fetch_error), viewer.emptyView.getText().toString());
        assertEquals(View.GONE, viewer.wallpaperView.getVisibility());

        bucket.image(ORIGINAL, Color.RED);
        viewer.retryButton.performClick();
        AppHost.waitFor("the full image", () -> viewer.setWallpaperButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, viewer.wallpaperView.getVisibility());
        assertEquals(View.GONE, viewer.emptyView.getVisibility());
    }

    /** Every request is refused: the detail image and, after 30 retries, the similar grid show errors. */
    @Test
    public void refusedImagesShowTheDetailAndSimilarGridErrorViews() throws Exception {
        DetailPagerTest.sameDate(bucket.root);
        MainActivity main = AppHost.start();
        main.onBackPressed();
        RecyclerView grid = main.findViewById(R.id.grid_view);
        AppHost.waitFor("the thumbnails", () -> AppHost.thumbnailsShown(grid));
        // Port 0 lets the system pick a free port. The server is swapped in only after the main
        // grid has loaded, so only the detail screen's requests are refused.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        refusing.start();
        try {
            System.setProperty("storage.endpoint", "http://localhost:" + refusing.getAddress().getPort());
            ImageDetailActivity detail = DetailPagerTest.open(main, grid, "sky");
            ViewPager pager = detail.findViewById(R.id.pager);
            TextView detailError = detail.findViewById(R.id.d_emptyView);
            AppHost.waitFor("the detail error", () -> detailError.getVisibility() == View.VISIBLE);
            assertEquals(detail.getString(R.string.msg_fetch_error), detailError.getText().toString());
            // While the error shows, the pager is INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, pager.getVisibility());
            assertEquals(View.VISIBLE, detail.findViewById(R.id.d_retryButton).getVisibility());

            View page = DetailPagerTest.page(pager, 0);
            View similar = page.findViewById(R.id.detail_grid_view);
            TextView similarError = page.findViewById(R.id.emptyView);
            // The similar grid inside page 0 gives up later than the detail image, so it needs its
            // own wait, and both views must change together.
            AppHost.waitFor("the similar grid's error", () -> similar.getVisibility() == View.GONE
                    && similarError.getVisibility() == View.VISIBLE);
            assertEquals(detail.getString(R.string.msg_fetch_error), similarError.getText().toString());
            assertEquals(View.VISIBLE, page.findViewById(R.id.retryButton).getVisibility());
        } finally {
            refusing.stop(0);
        }
    }

    private FullScreenViewActivity openViewer() {
        return openViewer(() -> { });
    }

    /**
     * The hook runs after the detail page has been built but before the tap, so its changes affect
     * only the viewer's own loading.
     */
    private FullScreenViewActivity openViewer(Runnable beforeTheTap) {
        DetailPagerTest.sameDate(bucket.root);
        MainActivity main = AppHost.start();
        main.onBackPressed();
        ImageDetailActivity detail = DetailPagerTest.open(main, main.findViewById(R.id.grid_view), "sky");
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.waitFor("the page", () -> pager.findViewWithTag("mImageView_0") != null);
        View image = pager.findViewWithTag("mImageView_0");
        beforeTheTap.run();
        ((ViewGroup) image.getParent()).getChildAt(1).performClick(); // the layer over the image
        // The loop below drains every start recorded so far, so a later
        // getNextStartedActivityForResult returns only what the viewer itself starts.
        FullScreenViewActivity viewer = AppHost.next(detail, FullScreenViewActivity.class);
        while (shadowOf(viewer).getNextStartedActivityForResult() != null) {
            // the starts so far, also kept as "for result"
        }
        return viewer;
    }

    /**
     * Runs every main-looper task due within the duration and moves the virtual clock by it.
     */
    private static void idle(Duration duration) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(duration);
    }
}
