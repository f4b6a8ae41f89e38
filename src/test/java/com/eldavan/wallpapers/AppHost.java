/*
 * Helpers that drive the whole app under Robolectric. serve starts the storage server on a free
 * port and writes its address into the storage.endpoint system property, which proxy reads later,
 * so serve must come first. reset clears static app state, start and launch go from SplashActivity
 * into MainActivity, and waitFor, next and thumbnailsShown step the main looper and poll until
 * background loads arrive. screenshot draws the decor view into a PNG file.
 */
package com.eldavan.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.amazonaws.services.s3.LocalStorageServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.ServerConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part: serves a bucket folder on loopback, starts the activities the app asks for,
 * lets background work and the main looper run, and saves screenshots.
 */
final class AppHost {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppHost() {
    }

    static LocalStorageServer serve(File root) throws IOException {
        // Port 0 lets the server take any free port. The real port then goes into
        // storage.endpoint, so an app started later reaches this server. A second call replaces
        // the property with the newer server's address.
        LocalStorageServer server = LocalStorageServer.start(root, 0);
        System.setProperty("storage.endpoint", "http://localhost:" + server.port());
        return server;
    }

    /**
     * A server on loopback in front of the storage server now serving: answer may answer a request
     * itself (returning true); every other request goes on to the storage server. The caller points
     * the app at it.
     */
    static HttpServer proxy(Answer answer) throws IOException {
        // The upstream address is read once, when the proxy is built. serve must have run before
        // this, and a later serve call does not retarget an existing proxy.
        String target = System.getProperty("storage.endpoint");
        // Binds to loopback on a free port with the default backlog (0). Callers read the chosen
        // port from getAddress().
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            if (!answer.answered(exchange)) {
                // Only requests the Answer left alone reach this point. The request path and query
                // are appended to the captured endpoint, and HttpURLConnection sends the request
                // as a GET by default.
                HttpURLConnection upstream = (HttpURLConnection) new URL(target + exchange.getRequestURI()).openConnection();
                int status = upstream.getResponseCode();
                byte[] body;
                // A status of 400 or more is read from the error stream, which can be null when
                // there is no body. That case becomes an empty array.
                try (InputStream in = status < 400 ? upstream.getInputStream() : upstream.getErrorStream()) {
                    body = in == null ? new byte[0] : in.readAllBytes();
                }
                // For HttpServer, -1 means no body and 0 means chunked encoding, so an empty
                // upstream body must map to -1. For example, a 404 with no body is sent as status
                // 404 with length -1.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing here ends the exchange on both paths, so an Answer only has to send its
            // headers and body.
            exchange.close();
        });
        // A cached pool lets slow or held requests run side by side. Without it they would queue
        // on the single dispatcher thread.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.start();
        return proxy;
    }

    /**
     * answered returns true once it has sent a response itself; false passes the request on to the
     * storage server.
     */
    interface Answer {
        boolean answered(HttpExchange exchange) throws IOException;
    }

    /**
     * Clears what the app keeps in static fields, as a new process would.
     */
    static void reset() {
        // All tests share one JVM. Without this, these statics would carry lists and flags from
        // the previous test into the next app start.
        AppController.featured = null;
        AppController.albumPhotos = null;
        AppController.recent = null;
        AppController.popular = null;
        ServerConfig.language = "en";
        ServerConfig.serverOrigin = "AmazonS3";
        MainActivity.isForeground = false;
        MainActivity.wasPaused = false;
        MainActivity.s3ClientWasMissing = false;
        WallpaperListFragment.refreshPending = false;
        WallpaperListFragment.scrollPending = false;
        ImageDetailFragment.errorCode = 0;
    }

    /**
     * Launches the app from SplashActivity and returns the MainActivity it opens.
     */
    static MainActivity start() {
        return launch().get();
    }

    /**
     * The same, keeping the MainActivity's lifecycle in hand.
     */
    static ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume and makes the splash visible. The splash then
        // works on its own, and waitFor idles the looper until it finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash screen to finish", splash::isFinishing);
        // Robolectric only records the started intent. The test checks that it names MainActivity
        // and builds that activity from it, so any extras the splash set reach MainActivity.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds, giving background threads time meanwhile.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // There are at most 1000 rounds with a 10 ms sleep each, so a condition that never holds
        // fails after roughly 10 s plus the time spent idling.
        for (int i = 0; i < 1000; i++) {
            // Idling runs posted main-thread work first, such as results handed back by background
            // threads, and only then checks the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Starts the activity that the given one asked for.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call takes the oldest start not yet taken, so calls must follow the order in which
        // the activities were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * True when the grid has photos and every thumbnail shows a loaded image.
     */
    static boolean thumbnailsShown(RecyclerView grid) {
        // Only children that hold an R.id.thumbnail count as photos, so a header row is skipped.
        // photos > 0 keeps an empty grid from counting as shown. Any thumbnail whose drawable is
        // not a BitmapDrawable, or is missing, makes the result false.
        int photos = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            if (thumbnail != null) {
                photos++;
                if (!(thumbnail.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
        }
        return photos > 0;
    }

    static void screenshot(Activity activity, String name) throws IOException {
        // The decor view must already be laid out, because its width and height size the bitmap; a
        // zero size would make createBitmap throw.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Missing folders are created and an
        // existing file with the same name is overwritten. PNG is lossless, so the quality value
        // 100 has no effect.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
